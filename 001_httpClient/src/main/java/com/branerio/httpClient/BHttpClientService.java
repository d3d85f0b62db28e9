package com.branerio.httpClient;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.exception.HttpClientException;
import com.branerio.httpClient.util.BHttpClientRequestHistory;
import com.branerio.httpClient.util.BRequestThrottle;
import com.branerio.httpClient.util.BSMAExpirationMonitor;
import com.branerio.httpClient.util.HttpClientRegister;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.LicenseUtil;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ThreadPool;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.IFuture;

/**
 * BHttpClientService is a service which manages the httpClients within a station.
 * It decides whether a client may send a request, applies the global and per client
 * request throttles and records each request in the client request history.
 */

@NiagaraType
@NiagaraProperties({
  // The SECURITY facet marks this switch as security-relevant. It defaults to false, so non-driver
  // clients are blocked until a user enables them.
  @NiagaraProperty(
    name = "enableNonDriverClients",
    type = "boolean",
    defaultValue = "false",
    facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
  ),
  @NiagaraProperty(
    name = "SMAExpirationMonitor",
    type = "BSMAExpirationMonitor",
    defaultValue = "new BSMAExpirationMonitor()"
  ),
  @NiagaraProperty(
    name = "globalRequestThrottle",
    type = "BRequestThrottle",
    defaultValue = "new BRequestThrottle()"
  ),
  @NiagaraProperty(
    name = "clientRequestHistory",
    type = "BHttpClientRequestHistory",
    defaultValue = "new BHttpClientRequestHistory()"
  ),
  @NiagaraProperty(
    name = "threadPoolSize",
    type = "int",
    defaultValue = "10",
    facets = @Facet(name = "BFacets.MIN", value = "1"),
    flags = Flags.HIDDEN
  )
})
@NiagaraActions({
  // Flag 16 matches the send action's flag on BHttpClient.
  @NiagaraAction(name = "enableAll", flags = Flags.ASYNC),
  @NiagaraAction(name = "disableAll", flags = Flags.ASYNC)
})
@SuppressWarnings({"squid:S110", "MismatchedQueryAndUpdateOfCollection"})
public final class BHttpClientService extends BAbstractService implements BIRestrictedComponent
{
  
  //region Property "enableNonDriverClients"
  
  /**
   * Slot for the {@code enableNonDriverClients} property.
   *
   * @see #getEnableNonDriverClients
   * @see #setEnableNonDriverClients
   */
  public static final Property enableNonDriverClients = newProperty(0, false, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));
  
  /**
   * Get the {@code enableNonDriverClients} property.
   *
   * @see #enableNonDriverClients
   */
  public boolean getEnableNonDriverClients()
  {
    return getBoolean(enableNonDriverClients);
  }
  
  /**
   * Set the {@code enableNonDriverClients} property.
   *
   * @see #enableNonDriverClients
   */
  public void setEnableNonDriverClients(final boolean v)
  {
    setBoolean(enableNonDriverClients, v, null);
  }
  
  //endregion Property "enableNonDriverClients"
  
  //region Property "SMAExpirationMonitor"
  
  /**
   * Slot for the {@code SMAExpirationMonitor} property.
   *
   * @see #getSMAExpirationMonitor
   * @see #setSMAExpirationMonitor
   */
  public static final Property SMAExpirationMonitor = newProperty(0, new BSMAExpirationMonitor(), null);
  
  /**
   * Get the {@code SMAExpirationMonitor} property.
   *
   * @see #SMAExpirationMonitor
   */
  public BSMAExpirationMonitor getSMAExpirationMonitor()
  {
    return (BSMAExpirationMonitor) get(SMAExpirationMonitor);
  }
  
  /**
   * Set the {@code SMAExpirationMonitor} property.
   *
   * @see #SMAExpirationMonitor
   */
  public void setSMAExpirationMonitor(final BSMAExpirationMonitor v)
  {
    set(SMAExpirationMonitor, v, null);
  }
  
  //endregion Property "SMAExpirationMonitor"
  
  //region Property "globalRequestThrottle"
  
  /**
   * Slot for the {@code globalRequestThrottle} property.
   *
   * @see #getGlobalRequestThrottle
   * @see #setGlobalRequestThrottle
   */
  public static final Property globalRequestThrottle = newProperty(0, new BRequestThrottle(), null);
  
  /**
   * Get the {@code globalRequestThrottle} property.
   *
   * @see #globalRequestThrottle
   */
  public BRequestThrottle getGlobalRequestThrottle()
  {
    return (BRequestThrottle) get(globalRequestThrottle);
  }
  
  /**
   * Set the {@code globalRequestThrottle} property.
   *
   * @see #globalRequestThrottle
   */
  public void setGlobalRequestThrottle(final BRequestThrottle v)
  {
    set(globalRequestThrottle, v, null);
  }
  
  //endregion Property "globalRequestThrottle"
  
  //region Property "clientRequestHistory"
  
  /**
   * Slot for the {@code clientRequestHistory} property.
   *
   * @see #getClientRequestHistory
   * @see #setClientRequestHistory
   */
  public static final Property clientRequestHistory = newProperty(0, new BHttpClientRequestHistory(), null);
  
  /**
   * Get the {@code clientRequestHistory} property.
   *
   * @see #clientRequestHistory
   */
  public BHttpClientRequestHistory getClientRequestHistory()
  {
    return (BHttpClientRequestHistory) get(clientRequestHistory);
  }
  
  /**
   * Set the {@code clientRequestHistory} property.
   *
   * @see #clientRequestHistory
   */
  public void setClientRequestHistory(final BHttpClientRequestHistory v)
  {
    set(clientRequestHistory, v, null);
  }
  
  //endregion Property "clientRequestHistory"
  
  //region Property "threadPoolSize"
  
  /**
   * Slot for the {@code threadPoolSize} property.
   *
   * @see #getThreadPoolSize
   * @see #setThreadPoolSize
   */
  public static final Property threadPoolSize = newProperty(Flags.HIDDEN, 10, BFacets.make(BFacets.MIN, 1));
  
  
  /**
   * Get the {@code threadPoolSize} property.
   *
   * @see #threadPoolSize
   */
  public int getThreadPoolSize()
  {
    return getInt(threadPoolSize);
  }
  
  /**
   * Set the {@code threadPoolSize} property.
   *
   * @see #threadPoolSize
   */
  public void setThreadPoolSize(final int v)
  {
    setInt(threadPoolSize, v, null);
  }
  
  //endregion Property "threadPoolSize"
  
  //region Action "enableAll"
  
  /**
   * Slot for the {@code enableAll} action.
   *
   * @see #enableAll()
   */
  public static final Action enableAll = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the {@code enableAll} action.
   *
   * @see #enableAll
   */
  public void enableAll()
  {
    invoke(enableAll, null, null);
  }
  
  //endregion Action "enableAll"
  
  //region Action "disableAll"
  
  /**
   * Slot for the {@code disableAll} action.
   *
   * @see #disableAll()
   */
  public static final Action disableAll = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the {@code disableAll} action.
   *
   * @see #disableAll
   */
  public void disableAll()
  {
    invoke(disableAll, null, null);
  }
  
  //endregion Action "disableAll"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHttpClientService.class);
  
  //endregion Type
  
  @Override
  public void started() throws Exception
  {
    // Checks the license on start. A missing license marks the service as faulted, but the service
    // is not stopped.
    initLicenseProperty();
  }
  
  
  @Override
  public void serviceStopped() throws Exception
  {
    if (Sys.isStation())
    {
      // Shuts down the shared thread pool used by posted actions of the service and the clients.
      ThreadPool.shutdown();
    }
  }
  
  @Override
  public void checkParentForRestrictedComponent(final BComponent parent, final Context context)
  {
    // The service may only be placed under an allowed parent, and only by a super user.
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
    BIRestrictedComponent.checkContextForSuperUser(this, context);
  }
  
  /**
   * Enable the enabled slot on all the http clients within the station which
   * are of the BIHttpCommClient interface
   *
   * @param cx the Context in which the action is invoked
   */
  public void doEnableAll(final Context cx)
  {
    setEnabledStateForAll(BBoolean.TRUE, cx);
  }
  
  /**
   * Disable the enabled slot on all the http clients within the station which
   * are of the BIHttpCommClient interface
   *
   * @param cx the Context in which the action is invoked
   */
  public void doDisableAll(final Context cx)
  {
    setEnabledStateForAll(BBoolean.FALSE, cx);
  }
  
  private void setEnabledStateForAll(final BBoolean enabled, final Context cx)
  {
    // Bulk enable and disable only take effect while the service itself is running and enabled.
    if (isRunning() && getEnabled())
    {
      HttpClientRegister.getClients().forEach(c -> setEnabledState(c, enabled, cx));
    }
  }
  
  private static void setEnabledState(final BIHttpCommClient httpComm, final BBoolean enabled, final Context cx)
  {
    // Only clients that are BComplex and have a property named "enabled" are changed; any others
    // are skipped silently.
    if (httpComm instanceof BComplex)
    {
      final BComplex complex = httpComm.asObject().asComplex();
      final Property enabledProp = complex.getProperty(ENABLED_PROP_NAME);
      
      if (enabledProp != null)
      {
        // The caller's context is passed along, so each change is attributed to the user who
        // invoked the action.
        complex.set(enabledProp, enabled, cx);
      }
    }
  }
  
  public void initLicenseProperty()
  {
    try
    {
      LicenseUtil.licenseCheck();
      setStatus(BStatus.ok);
      setFaultCause("");
    }
    catch (FeatureNotLicensedException e)
    {
      setStatus(BStatus.fault);
      setFaultCause(LicenseUtil.NO_LIC_MSG);
      // The exception stack is only logged when FINE logging is on, so the warning stays to one
      // line otherwise.
      LOG.log(Level.WARNING, LicenseUtil.NO_LIC_MSG, LOG.isLoggable(Level.FINE) ? e : null);
    }
  }
  
  @Override
  public Type[] getServiceTypes()
  {
    return new Type[]{TYPE};
  }
  
  // ////////////////////////////////////////////////////////////////
  // Attributes
  // ////////////////////////////////////////////////////////////////
  
  private static final Logger LOG = Log.MAIN_LOGGER;
  
  private static final Object MUTEX = new Object();
  
  private static final String ENABLED_PROP_NAME = "enabled";
  public static final String SYSTEM_USERNAME_DEFAULT = "system";
  
  
  @Override
  public IFuture post(final Action action, final BValue argument, final Context cx)
  {
    return ThreadPool.post(this, action, argument, cx);
  }
  
  // ////////////////////////////////////////////////////////////////
  // Access Filters
  // ////////////////////////////////////////////////////////////////
  
  /**
   * Check if httpClient is allowed to send a request given the BHttpClientService configuration.
   *
   * @param httpClient   the httpClient to be checked with the BHttpClientService configuration
   * @param maybeContext the context of the request, may be null
   * @return true if the props within the BHttpClientService are cool for the request.
   */
  public static boolean permittedByService(final BIHttpCommClient httpClient, final Context maybeContext)
  {
    // Checks run in a fixed order: the non-driver permission, then the throttles, then the audit.
    // A request is audited only if it passed every check and will be sent.
    try
    {
      final BHttpClientService service = getServiceInstance();
      
      // A null service means the code is not running in a station. That denies the request without
      // touching the client's health.
      if (service == null)
      {
        return false;
      }
      
      permittedByService(httpClient, service);
      checkThrottlingLimit(httpClient, service);
      auditLogRequest(httpClient, maybeContext, service);
    }
    catch (final HttpClientException e)
    {
      // Any check failure sets the client's health to fault with the exception and blocks the
      // send.
      httpClient.getHealth().updateHealth(BStatus.fault, "Service Error", e);
      return false;
    }
    
    return true;
  }
  
  private static void permittedByService(final BIHttpCommClient httpClient, final BHttpClientService service)
    throws HttpClientException
  {
    // Driver-based clients are always permitted. Non-driver clients, such as BHttpClient, need
    // enableNonDriverClients to be true.
    if (!service.getEnableNonDriverClients() && !httpClient.isDriverBasedClient())
    {
      throw new HttpClientException("Non driver clients are disabled in the HttpClientService");
    }
  }
  
  private static void checkThrottlingLimit(final BIHttpCommClient httpClient, final BHttpClientService service)
    throws HttpClientException
  {
    // The global throttle is checked first, with true marking it as global; a per-client policy
    // throttle is checked after. If the global limit is reached, the per-client check never runs.
    service.getGlobalRequestThrottle().checkRequestThrottleThreshold(true);
    final BHttpTuningPolicy policy = httpClient.getHttpTuningPolicy();
    
    // A client with no tuning policy is only limited by the global throttle.
    if (policy != null)
    {
      policy.getRequestThrottle().checkRequestThrottleThreshold(false);
    }
  }
  
  /**
   * Record the request in the client request history.
   *
   * @param httpClient - httpClient performs http transaction
   * @param cx         - the context in which the http transaction is being performed
   * @param service    - The running BHttpClientService instance
   */
  private static void auditLogRequest(final BIHttpCommClient httpClient, final Context cx, final BHttpClientService service)
  {
    final String url = httpClient.getAddress().buildUrlBase();
    String username;
    
    // With no context or no user, the request is recorded against the lexicon system name,
    // defaulting to "system".
    if ((cx != null) && (cx.getUser() != null))
    {
      username = cx.getUser().getUsername();
    }
    else
    {
      username = HttpClientUtils.LEX.get("httpClient.audit.system.name", SYSTEM_USERNAME_DEFAULT);
    }
    
    // The audit event records the method tag, the component's slot path and display name, and the
    // URL base along with the user.
    service.getClientRequestHistory().audit(new AuditEvent(
      httpClient.getMethod().getDisplayTag(null),
      httpClient.asObject().asComponent().getSlotPath().getBody(),
      httpClient.asObject().asComponent().getDisplayName(null),
      "",
      url,
      username));
  }
  
  // ////////////////////////////////////////////////////////////////
  // Service helpers
  // ////////////////////////////////////////////////////////////////
  
  /**
   * This method is used to retrieve HttpClientService instance to be used within the application.
   *
   * @return the running instance of the BHttpClientService, or null when not running in a station
   */
  public static BHttpClientService getServiceInstance() throws HttpClientException
  {
    try
    {
      // Outside a station this returns null instead of throwing. A station without the service
      // raises HttpClientException.
      return Sys.isStation() ? Sys.getService(TYPE).as(BHttpClientService.class) : null;
    }
    catch (final ServiceNotFoundException e)
    {
      throw new HttpClientException("HttpClientService not found", e);
    }
  }
  
  /**
   * This is used to display the icons used by the BHttpClientService
   *
   * @return the HTTP_EXP_ICON icon
   * @see HttpClientUtils
   */
  public BIcon getIcon()
  {
    return HttpClientUtils.HTTP_EXP_ICON;
  }
}
