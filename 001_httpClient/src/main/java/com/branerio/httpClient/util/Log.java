package com.branerio.httpClient.util;

import com.branerio.httpClient.comm.client.BIHttpCommClient;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * Logging and auditing helpers that prefix messages with their source.
 */
public final class Log
{
  private Log()
  {

  }
  private static final String LOGGER_PREFIX = "httpClient";
  private static final String DEFAULT_AUDIT_USERNAME = "httpClient";
  
  /**
   * Builds a sub logger based off the parent.
   * 
   * @param name name to add onto the parent logger
   * @return the appended logger
   */
  public static Logger child(String name)
  {
    // Children share the "httpClient" prefix, so they inherit the main logger's level and
    // handlers.
    return Logger.getLogger(LOGGER_PREFIX + '.' + name);
  }
  /**
   * Main logger for user interaction.
   */
  public static final Logger MAIN_LOGGER = Logger.getLogger("httpClient");

  public static void logFinest(Logger log, String message, Object origin)
  {
    logWithPrefix(Level.FINEST, log, () -> message, origin);
  }

  /**
   * Conditional log at {@link Level#FINEST} with lazy message supplier.
   * Use when logging messages is expensive (like concatenation or resourceful method calls) and should be
   * avoided whenever possible.
   */
  public static void logFinest(Logger log, Supplier<String> messageSupplier, Object origin)
  {
    logWithPrefix(Level.FINEST, log, messageSupplier, origin);
  }

  public static void logFine(Logger log, String message, Object origin)
  {
    logWithPrefix(Level.FINE, log, () -> message, origin);
  }

  /**
   * Conditional log at {@link Level#FINE} with lazy message supplier.
   * Use when logging messages is expensive (like concatenation or resourceful method calls) and should be
   * avoided whenever possible.
   */
  public static void logFine(Logger log, Supplier<String> messageSupplier, Object origin)
  {
    logWithPrefix(Level.FINE, log, messageSupplier, origin);
  }

  public static void logWarning(Logger log, String message, Object origin)
  {
    logWithPrefix(Level.WARNING, log, () -> message, origin);
  }

  public static void logWarning(Logger log, Supplier<String> messageSupplier, Object origin)
  {
    logWithPrefix(Level.WARNING, log, messageSupplier, origin);
  }

  public static void logInfo(Logger log, String message, Object origin)
  {
    logWithPrefix(Level.INFO, log, () -> message, origin);
  }

  public static void logInfo(Logger log, Supplier<String> messageSupplier, Object origin)
  {
    logWithPrefix(Level.INFO, log, messageSupplier, origin);
  }

  public static void logStack(Level level, Logger log, String message, Throwable e, Object origin)
  {
    if (log.isLoggable(level))
    {
      log.log(level, prefix(origin) + message, e);
    }
  }

  private static void logWithPrefix(Level level, Logger log, Supplier<String> messageSupplier, Object origin)
  {
    // The level check runs before the supplier, so expensive messages are never built when the
    // level is off.
    if (log.isLoggable(level))
    {
      log.log(level, String.format("%s%s", prefix(origin), messageSupplier.get()));
    }
  }

  /**
   * Creates the prefix for the log to identify the precise source of the log.
   * @param origin the source of the log
   * @return the prefix.
   */
  public static String prefix(Object origin)
  {
    StringBuilder builder = new StringBuilder("@");
    ILoggable loggable = findLoggable(origin);
    if(loggable != null) 
    {
      builder.append(loggable.identifierForLogs());
    }
    else
    {
      builder.append('?');
    }
    //add the request method if it is available
    if(loggable instanceof BIHttpCommClient) 
    {
      BIHttpCommClient client = (BIHttpCommClient)loggable;
      builder.append(':').append(client.getMethod().getTag());
    }
    return builder.append(" | ").toString();
  }
  
  private static ILoggable findLoggable(Object origin)
  {
    if (origin instanceof BObject)
    {
      BObject originObj = (BObject) origin;
      // Objects that identify themselves win; otherwise the nearest comm client ancestor is
      // preferred over any other loggable ancestor.
      if (origin instanceof ILoggable)
      {
        return (ILoggable) originObj;
      }
      else
      {
        if(originObj.isComplex()) 
        {
          BIHttpCommClient parentClient = HttpClientUtils.getParent(originObj.asComplex(), BIHttpCommClient.class);
          if(parentClient != null) 
          {
            return parentClient;
          }
          ILoggable loggable = HttpClientUtils.getParent(originObj.asComplex(), ILoggable.class);
          if (loggable != null)
          {
            return loggable;
          }
        }
      }
    }
    else if(origin instanceof ILoggable) 
    {
      return (ILoggable) origin;
    }
    return null;
  }


  /**
   * Records an audit event for a property change, keeping the old value.
   *
   * @param context the user context.
   * @param event the event updated.
   * @param target the name of the target that was called.
   * @param slotName the slot that was updated.
   * @param old the old value before update.
   * @param value the value after the update.
   */
  public static void audit(Context context, String event, String target, String slotName, String old, BValue value)
  {
    Auditor auditor = Sys.getAuditor();
    if (auditor != null)
    {
      if (value == null)
      {
        // Null values are audited as the literal "null" so the event always has text for both
        // sides.
        value = BString.make(NULL);
      }
      if (old == null)
      {
        old = NULL;
      }
      // Without a context or user the change is attributed to the default "httpClient" name.
      String username = context != null && context.getUser() != null ? context.getUser().getUsername() : DEFAULT_AUDIT_USERNAME;
      AuditEvent auditEvent = new AuditEvent(event, target, slotName, old, value.toString(), username);
      auditor.audit(auditEvent);

    }
  }
  
  /**
   * Constant for literal null in log strings.
   */
  public static final String NULL = "null";

}
