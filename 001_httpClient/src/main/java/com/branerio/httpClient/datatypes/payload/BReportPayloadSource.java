/*
 * Turns reports fired by a chosen report source component into an HTTP request body. While
 * running, a Subscriber on that source's out topic calls routeReport, which is posted to
 * ThreadPool and handled by doRouteReport. That handler stores the report in currentReport, sends
 * synchronously through the nearest BIHttpCommClient ancestor, then clears it. prepareToSend,
 * getStream and length all read currentReport, and sendMutex keeps one report fixed for the whole
 * of a send.
 */
package com.branerio.httpClient.datatypes.payload;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ThreadPool;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.BReport;
import javax.baja.report.BReportSource;
import javax.baja.sys.Action;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CannotValidateException;
import javax.baja.util.IFuture;

/**
 * Generate payload from supplied report source.
 */
@NiagaraType
@NiagaraProperty
(
  name = "reportSourceOrd",
  type = "BOrd",
  defaultValue = "BOrd.DEFAULT"
)
@NiagaraAction
(
  name = "routeReport",
  parameterType = "report:Report",
  defaultValue = "new BReport()",
  flags = Flags.HIDDEN | Flags.ASYNC
)
public class BReportPayloadSource
extends BAbstractPayloadSource
{

  //region Property: reportSourceOrd
  public static final Property reportSourceOrd = newProperty( 0, BOrd.DEFAULT, null );
  public BOrd getReportSourceOrd() { return (BOrd)get( reportSourceOrd ); }
  public void setReportSourceOrd( BOrd v ) { set( reportSourceOrd, v, null ); }
  //endregion

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BReportPayloadSource.class );

  //region Lifecycle
  public void started()
  {
    // Resolving the ord needs the running station, so the subscription is only made once running.
    if( isRunning() )
    {
      subscribe();
    }
  }

  public void stopped()
  {
    unsubscribe();
  }

  public void changed( Property property, Context cx )
  {
    // An ord change re-points the subscription; the old source is dropped first, so a bad new ord
    // leaves nothing subscribed and subscribe throws.
    if( isRunning() && property.equals( reportSourceOrd ) )
    {
      unsubscribe();
      subscribe();
    }
  }

  @Override
  public IPropertyValidator getPropertyValidator( Property property, Context context )
  {
    if( property.equals( reportSourceOrd ) )
    {
      // The proposed ord is resolved against the station and rejected with CannotValidateException
      // unless it yields a BReportSource; every other property gets no validator (null).
      return ( v, c ) -> {
        BOrd proposedOrd = v.getProposedValue( reportSourceOrd ).as( BOrd.class );
        checkOrdIsExportSource( proposedOrd );
      };
    }

    return null;
  }
  //endregion

  //region Action: routeReport
  public static final Action routeReport = newAction( Flags.HIDDEN | Flags.ASYNC, new BReport(), null );
  public void routeReport( BReport report ) { invoke( routeReport, report, null ); }

  public IFuture post( Action action, BValue argument, Context cx )
  {
    // The ASYNC routeReport is handed to ThreadPool, so the subscriber's event callback does not
    // wait on the synchronous send in doRouteReport.
    return ThreadPool.post( this, action, argument, cx );
  }
  //endregion

  //region Public Methods
  /**
   * @return true if there is a report to publish
   */
  public boolean hasReportToPublish()
  {
    // A null report and a report with null content both count as nothing to publish, and getStream
    // and length then fall back to empty.
    return currentReport != null && currentReport.getContent() != null;
  }
  //endregion

  //region Action Handlers

  /**
   * Stores the report and triggers a synchronous send through the parent client.
   * The report is cleared again once the send has been attempted.
   */
  public void doRouteReport( BReport report )
  {
    if( isRunning() )
    {
      // Holding sendMutex keeps currentReport unchanged for the whole send; a second report waits
      // instead of replacing the one being read.
      synchronized( sendMutex )
      {
        currentReport = report;
        BIHttpCommClient client = HttpClientUtils.getParent( this, BIHttpCommClient.class );
        if( client != null )
        {
          if( log.isLoggable( Level.FINE ) )
          {
            log.fine( String.format( "Report Payload Source [%s] triggering http send in [%s]", getReportSourceOrd(), getSlotPath() ) );
          }
          try
          {

            // sendSync returns only after the send attempt, so currentReport is still set while
            // the body is read; any exception is logged, not rethrown.
            client.sendSync();
          }
          catch( Exception e )
          {
            log.log( Level.SEVERE, String.format( "Report Payload Source [%s] send failed in [%s]", getReportSourceOrd(), getSlotPath() ), e );
          }
          currentReport = null;
        }
      }
    }
  }
  //endregion

  //region Public Methods

  @Override
  public void prepareToSend()
  {
    // A send made while no report is stored is aborted here with a BajaRuntimeException.
    if( currentReport == null )
    {
      throw new BajaRuntimeException( "No report exists to send" );
    }
  }

  @Override
  public InputStream getStream()
  {
    // Example: a report with 1024 content bytes gives a stream of those bytes and length 1024;
    // with null content both give 0 bytes.
    return new ByteArrayInputStream( hasReportToPublish() ? currentReport.getContent() : EMPTY_BYTE_ARRAY );
  }

  @Override
  public long length()
  {
    return hasReportToPublish() ? currentReport.getContent().length : 0;
  }

  //endregion

  //region String Encoder
  @Override
  public String identifierForLogs() { return getReportSourceOrd().encodeToString(); }
  //endregion

  public BIcon getIcon()
  {
    return BIcon.std( "export.png" );
  }

  //region Private Methods
  private static void checkOrdIsExportSource( BOrd ord )
  {
    if( getReportSource( ord ) == null )
    {
      throw new CannotValidateException( "Source ord must be a Report Source component" );
    }
  }

  private static BReportSource getReportSource( BOrd ord )
  {
    // The ord is resolved from the station root; anything other than a BReportSource yields null.
    BObject object = ord.get( Sys.getStation() );
    if( object instanceof BReportSource )
    {
      return object.as( BReportSource.class );
    }
    else
    {
      return null;
    }
  }

  private void subscribe()
  {
    // The default ord means no source is set: nothing is subscribed and no error is raised.
    if( !getReportSourceOrd().equals( BOrd.DEFAULT ) )
    {
      if( subscriber == null )
      {
        subscriber = new ReportSourceSubscriber();
      }

      BReportSource reportSource = getReportSource( getReportSourceOrd() );
      if( reportSource != null )
      {
        subscriber.subscribe( reportSource );
      }
      else
      {
        String warning = String.format( "Report Payload ord [%s] is not a report source in [%s]", getReportSourceOrd(), getSlotPath() );
        Log.logWarning( log, warning, this );

        // Thrown from started or changed; when coming from changed, the previous subscription is
        // already gone.
        throw new CannotValidateException( warning );
      }
    }
  }

  private void unsubscribe()
  {
    if( subscriber != null )
    {
      // The subscriber instance is kept, so the next subscribe reuses it.
      subscriber.unsubscribeAll();
    }
  }
  //endregion

  //region Private Member variables
  private ReportSourceSubscriber subscriber;
  private final Object sendMutex = new Object();
  private static final Logger log = Log.MAIN_LOGGER;
  private BReport currentReport;
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  //endregion

  //region Private Classes
  /**
   * Capture report and route it when the source's out slot fires
   */
  class ReportSourceSubscriber
  extends Subscriber
  {
    public void event( final BComponentEvent event )
    {
      // Only a fire of the source's out topic routes a report; all other component events are
      // ignored.
      if( event.getId() == BComponentEvent.TOPIC_FIRED && event.getSlotName().equals( BReportSource.out.getName() ) )
      {
        BReport report = event.getValue().as( BReport.class );
        routeReport( report );
      }
    }
  }
  //endregion

}
