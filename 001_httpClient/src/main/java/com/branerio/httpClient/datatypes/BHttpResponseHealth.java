/*
 * Records the outcome of the latest HTTP exchange for a client: status, last update time, response
 * code with its reason phrase, fault cause and a metrics child. Responses arrive through consume
 * or updateHealth; setting the response code makes changed() derive the reason phrase and a first
 * status, and updateHealth then sets the final status, fault cause and timestamp. The reset action
 * and clearFault return parts of this state to their defaults, and the last full response object
 * is also kept in memory.
 */
package com.branerio.httpClient.datatypes;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.util.BHttpClientMetrics;
import com.branerio.httpClient.util.BIHttpConsumer;
import com.branerio.httpClient.util.BMetrics;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.HttpConsumable;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ParentLegal;

import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds the health state of an HTTP client.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "status",
    type = "BStatus",
    defaultValue = "BStatus.stale",
    flags = 65603
  ),
  @NiagaraProperty(
    name = "lastUpdate",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = 65603
  ),
  @NiagaraProperty(
    name = "lastResponse",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 65603
  ),
  @NiagaraProperty(
    name = "lastResponseCode",
    type = "int",
    defaultValue = "BHttpResponseHealth.UNKNOWN_RESPONSE_CODE",
    flags = 65603
  ),
  @NiagaraProperty(
    name = "faultCause",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    flags = 65603
  ),
  @NiagaraProperty(
    name = "metrics",
    type = "BMetrics",
    defaultValue = "new BHttpClientMetrics()",
    flags = 65601
  )
})
@NiagaraAction(
  name = "reset"
)
public class BHttpResponseHealth
  extends BComponent
  implements BIHttpConsumer
{
  //region Properties

  public static final Property status = newProperty(65603, BStatus.stale, null);

  public BStatus getStatus()
  {
    return (BStatus)get(status);
  }

  public void setStatus(BStatus v)
  {
    set(status, v, null);
  }

  public static final Property lastUpdate = newProperty(65603, BAbsTime.DEFAULT, null);

  public BAbsTime getLastUpdate()
  {
    return (BAbsTime)get(lastUpdate);
  }

  public void setLastUpdate(BAbsTime v)
  {
    set(lastUpdate, v, null);
  }

  public static final Property lastResponse = newProperty(65603, BString.DEFAULT, null);

  public String getLastResponse()
  {
    return getString(lastResponse);
  }

  public void setLastResponse(String v)
  {
    setString(lastResponse, v, null);
  }

  // Defaults to UNKNOWN_RESPONSE_CODE (-1), which doReset restores.
  public static final Property lastResponseCode = newProperty(65603, BHttpResponseHealth.UNKNOWN_RESPONSE_CODE, null);

  public int getLastResponseCode()
  {
    return getInt(lastResponseCode);
  }

  public void setLastResponseCode(int v)
  {
    setInt(lastResponseCode, v, null);
  }

  public static final Property faultCause = newProperty(65603, BString.DEFAULT, null);

  public String getFaultCause()
  {
    return getString(faultCause);
  }

  public void setFaultCause(String v)
  {
    setString(faultCause, v, null);
  }

  public static final Property metrics = newProperty(65601, new BHttpClientMetrics(), null);

  public BMetrics getMetrics()
  {
    return (BMetrics)get(metrics);
  }

  public void setMetrics(BMetrics v)
  {
    set(metrics, v, null);
  }
  //endregion

  //region Actions

  public static final Action reset = newAction(0, null);

  public void reset()
  {
    invoke(reset, null, null);
  }
  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpResponseHealth.class);
  //endregion

  //region Fields

  public static final int UNKNOWN_RESPONSE_CODE = -1;

  // The response last passed to updateHealth(HttpCommResponse); it is null until then, and neither
  // reset nor clearFault clears it.
  private HttpCommResponse lastCommResponse;
  //endregion

  //region Actions

  public void doReset()
  {
    // The code is reset first because the changed() callback it can raise rewrites status and
    // lastResponse; the lines after it then restore their defaults.
    setLastResponseCode(UNKNOWN_RESPONSE_CODE);
    setStatus((BStatus) status.getDefaultValue());
    setLastUpdate((BAbsTime) lastUpdate.getDefaultValue());
    setLastResponse(lastResponse.getDefaultValue().toString());
    setFaultCause(faultCause.getDefaultValue().toString());
  }
  //endregion

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // This runs in any context, whether or not the component is running, so every write of the
    // response code rederives the reason phrase and status.
    if (property.equals(lastResponseCode))
    {
      int responseCode = getLastResponseCode();
      setLastResponse(HttpClientUtils.getReasonPhrase(responseCode));
      // Status is ok only for success codes or a WebSocket upgrade, and fault for every other
      // code.
      setStatus(HttpCommResponse.isSuccessResponse(responseCode) || HttpCommResponse.isWebSocketUpgrade(responseCode) ? BStatus.ok : BStatus.fault);
    }
  }

  public BHttpClientMetrics getHttpMetrics()
  {
    return getMetrics().as(BHttpClientMetrics.class);
  }

  @Override
  public void consume(HttpConsumable consumable)
  {
    // Consumables of any other kind are ignored.
    if (consumable instanceof HttpCommResponse)
    {
      updateHealth((HttpCommResponse)consumable);
    }
  }

  /**
   * Updates the Health state information with the data of the passed in {@link HttpCommResponse}
   *
   * @param response
   *   the response to parse for health information
   */
  public void updateHealth(HttpCommResponse response)
  {
    lastCommResponse = response;
    // Setting the code triggers changed(), but its status is overwritten by the updateHealth call
    // at the end, so the final status follows response.isGood() rather than the code alone.
    setLastResponseCode(response.getResponseCode());
    // The %1.50s format logs at most the first 50 characters of the body, and the supplier defers
    // formatting until FINE logging is enabled.
    Log.logFine(BAbstractHttpTransport.TRANSPORT_LOG, () -> String.format("Received response code [%s] response [%1.50s]", response.getResponseCode(), response.getBody()), this);
    // This guard skips iterating the headers when FINE logging is off.
    if (BAbstractHttpTransport.TRANSPORT_LOG.isLoggable(Level.FINE))
    {
      response.getHeaders().forEach((k,v) -> Log.logFine(BAbstractHttpTransport.TRANSPORT_LOG, () -> String.format("Received response header [%s]:[%s]", k, v), this));
    }
    updateHealth(response.isGood() ? BStatus.ok : BStatus.fault, response.getFault(), response.getException());
  }

  /**
   * Updates the Health state information with the data passed to it
   *
   * @param status
   *   the status being reported
   * @param fault
   *   the fault description (if any)
   * @param exception
   *   the exception (if any)
   */
  public void updateHealth(BStatus status, String fault, Exception exception)
  {
    setStatus(status);
    if (exception != null)
    {
      // The exception is folded into the fault text; with no exception the fault is stored as
      // passed, even if it is null.
      fault =  HttpClientUtils.updateFaultWithException(fault, exception);
    }
    setFaultCause(fault);
    // The timestamp is refreshed on every call, whatever the status.
    setLastUpdate(BAbsTime.now());
  }

  // Keeps this component out of the navigation tree.
  @Override
  public boolean isNavChild() { return false; }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return ParentLegal.is(this, parent, BIHttpCommClient.TYPE);
  }

  // Marks the client ok without touching lastResponseCode or lastResponse, so these can still show
  // the code that caused the fault.
  public void clearFault()
  {
    setFaultCause("");
    setStatus(BStatus.ok);
    setLastUpdate(BAbsTime.now());
  }

  // Returns null until the first response has been recorded.
  public HttpCommResponse getLastCommResponse()
  {
    return lastCommResponse;
  }

  @Override
  public BIcon getIcon() { return BIcon.std("monitor.png"); }
}
