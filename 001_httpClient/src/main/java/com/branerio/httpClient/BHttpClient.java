package com.branerio.httpClient;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.transport.BHttpTransport;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.BHttpStandaloneTuningPolicy;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BHttpAuthenticator;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.options.BMultiAddOptions;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.HttpClientRegister;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.MultiAddUtil;
import com.branerio.httpClient.util.ThreadPool;

import java.util.Random;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * BHttpClient is a kitComponent which performs HTTP transactions as per
 * the configured values. The response of the transaction is stored in
 * the out property.
 * This component is quite generic and it is possible to compose an HTTP
 * POST as well as an HTTP GET. Requests are only sent when non driver
 * clients are enabled in the BHttpClientService.
 *
 */

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true",
    flags = Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "out",
    type = "BString",
    flags = 65547,
    defaultValue = "BString.DEFAULT",
    facets = @Facet(name = "\"multiLine\"", value = "true")
  ),
  @NiagaraProperty(
    name = "proxy",
    type = "BHttpClientGlobalCapacityExt",
    defaultValue = "new BHttpClientGlobalCapacityExt()",
    flags = Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "health",
    type = "BHttpResponseHealth",
    defaultValue = "new BHttpResponseHealth()"
  ),
  @NiagaraProperty(
    name = "address",
    type = "BHttpAddress",
    defaultValue = "new BHttpAddress()"
  ),
  @NiagaraProperty(
    name = "method",
    type = "BHttpRequestMethod",
    defaultValue = "BHttpRequestMethod.DEFAULT"
  ),
  @NiagaraProperty(
    name = "headers",
    type = "BHttpHeaders",
    defaultValue = "new BHttpHeaders()"
  ),
  @NiagaraProperty(
    name = "parameters",
    type = "BHttpParameters",
    defaultValue = "new BHttpParameters()"
  ),
  @NiagaraProperty(
    name = "httpTuningPolicy",
    type = "BHttpTuningPolicy",
    defaultValue = "new BHttpStandaloneTuningPolicy()"
  ),
  @NiagaraProperty(
    name = "authenticator",
    type = "BHttpAuthenticator",
    defaultValue = "new BHttpAuthenticator()"
  ),
  @NiagaraProperty(
    name = "transport",
    type = "BHttpTransport",
    defaultValue = "new BHttpTransport()"
  ),
  @NiagaraProperty(
    name = "requestBody",
    type = "BRequestBody",
    defaultValue = "new BRequestBody()"
  )
})
@NiagaraActions({
  @NiagaraAction(
    name = "send",
    flags = Flags.ASYNC
  ),
  @NiagaraAction(
    name = "clearLastResult"
  ),
  @NiagaraAction(
    name = "addMore",
    parameterType = "BMultiAddOptions",
    defaultValue = "new BMultiAddOptions(\"httpClient:HttpClient\")"
  )
})
@SuppressWarnings("squid:S110")
public class BHttpClient extends BComponent implements BIHttpCommClient, BIHttpCommClientTransport, BIHttpCommClientWrite
{
  
  //region Property "enabled"
  
  /**
   * Slot for the {@code enabled} property.
   *
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(Flags.SUMMARY, true, null);
  
  /**
   * Get the {@code enabled} property.
   *
   * @see #enabled
   */
  public boolean getEnabled()
  {
    return getBoolean(enabled);
  }
  
  /**
   * Set the {@code enabled} property.
   *
   * @see #enabled
   */
  public void setEnabled(final boolean v)
  {
    setBoolean(enabled, v, null);
  }
  
  //endregion Property "enabled"
  
  //region Property "out"
  
  /**
   * Slot for the {@code out} property.
   *
   * @see #getOut
   * @see #setOut
   */
  public static final Property out = newProperty(65547, BString.DEFAULT, BFacets.make("multiLine", true));
  
  /**
   * Get the {@code out} property.
   *
   * @see #out
   */
  public String getOut()
  {
    return getString(out);
  }
  
  /**
   * Set the {@code out} property.
   *
   * @see #out
   */
  public void setOut(final String v)
  {
    setString(out, v, null);
  }
  
  //endregion Property "out"
  
  //region Property "proxy"
  
  /**
   * Slot for the {@code proxy} property.
   *
   * @see #getProxy
   * @see #setProxy
   */
  public static final Property proxy = newProperty(Flags.HIDDEN, new BHttpClientGlobalCapacityExt(), null);
  
  /**
   * Get the {@code proxy} property.
   *
   * @see #proxy
   */
  public BHttpClientGlobalCapacityExt getProxy()
  {
    return (BHttpClientGlobalCapacityExt) get(proxy);
  }
  
  /**
   * Set the {@code proxy} property.
   *
   * @see #proxy
   */
  public void setProxy(final BHttpClientGlobalCapacityExt v)
  {
    set(proxy, v, null);
  }
  
  //endregion Property "proxy"
  
  //region Property "health"
  
  /**
   * Slot for the {@code health} property.
   *
   * @see #getHealth
   * @see #setHealth
   */
  public static final Property health = newProperty(0, new BHttpResponseHealth(), null);
  
  /**
   * Get the {@code health} property.
   *
   * @see #health
   */
  @Override
  public BHttpResponseHealth getHealth()
  {
    return (BHttpResponseHealth) get(health);
  }
  
  /**
   * Set the {@code health} property.
   *
   * @see #health
   */
  @Override
  public void setHealth(final BHttpResponseHealth v)
  {
    set(health, v, null);
  }
  
  //endregion Property "health"
  
  //region Property "address"
  
  /**
   * Slot for the {@code address} property.
   *
   * @see #getAddress
   * @see #setAddress
   */
  public static final Property address = newProperty(0, new BHttpAddress(), null);
  
  /**
   * Get the {@code address} property.
   *
   * @see #address
   */
  @Override
  public BHttpAddress getAddress()
  {
    return (BHttpAddress) get(address);
  }
  
  /**
   * Set the {@code address} property.
   *
   * @see #address
   */
  @Override
  public void setAddress(final BHttpAddress v)
  {
    set(address, v, null);
  }
  
  //endregion Property "address"
  
  //region Property "method"
  
  /**
   * Slot for the {@code method} property.
   *
   * @see #getMethod
   * @see #setMethod
   */
  public static final Property method = newProperty(0, BHttpRequestMethod.DEFAULT, null);
  
  /**
   * Get the {@code method} property.
   *
   * @see #method
   */
  @Override
  public BHttpRequestMethod getMethod()
  {
    return (BHttpRequestMethod) get(method);
  }
  
  /**
   * Set the {@code method} property.
   *
   * @see #method
   */
  @Override
  public void setMethod(final BHttpRequestMethod v)
  {
    set(method, v, null);
  }
  
  //endregion Property "method"
  
  //region Property "headers"
  
  /**
   * Slot for the {@code headers} property.
   *
   * @see #getHeaders
   * @see #setHeaders
   */
  public static final Property headers = newProperty(0, new BHttpHeaders(), null);
  
  /**
   * Get the {@code headers} property.
   *
   * @see #headers
   */
  @Override
  public BHttpHeaders getHeaders()
  {
    return (BHttpHeaders) get(headers);
  }
  
  /**
   * Set the {@code headers} property.
   *
   * @see #headers
   */
  @Override
  public void setHeaders(final BHttpHeaders v)
  {
    set(headers, v, null);
  }
  
  //endregion Property "headers"
  
  //region Property "parameters"
  
  /**
   * Slot for the {@code parameters} property.
   *
   * @see #getParameters
   * @see #setParameters
   */
  public static final Property parameters = newProperty(0, new BHttpParameters(), null);
  
  /**
   * Get the {@code parameters} property.
   *
   * @see #parameters
   */
  @Override
  public BHttpParameters getParameters()
  {
    return (BHttpParameters) get(parameters);
  }
  
  /**
   * Set the {@code parameters} property.
   *
   * @see #parameters
   */
  @Override
  public void setParameters(final BHttpParameters v)
  {
    set(parameters, v, null);
  }
  
  //endregion Property "parameters"
  
  //region Property "httpTuningPolicy"
  
  /**
   * Slot for the {@code httpTuningPolicy} property.
   *
   * @see #getHttpTuningPolicy
   * @see #setHttpTuningPolicy
   */
  public static final Property httpTuningPolicy = newProperty(0, new BHttpStandaloneTuningPolicy(), null);
  
  /**
   * Get the {@code httpTuningPolicy} property.
   *
   * @see #httpTuningPolicy
   */
  @Override
  public BHttpTuningPolicy getHttpTuningPolicy()
  {
    return (BHttpTuningPolicy) get(httpTuningPolicy);
  }
  
  /**
   * Set the {@code httpTuningPolicy} property.
   *
   * @see #httpTuningPolicy
   */
  public void setHttpTuningPolicy(final BHttpTuningPolicy v)
  {
    set(httpTuningPolicy, v, null);
  }
  
  //endregion Property "httpTuningPolicy"
  
  //region Property "authenticator"
  
  /**
   * Slot for the {@code authenticator} property.
   *
   * @see #getAuthenticator
   * @see #setAuthenticator
   */
  public static final Property authenticator = newProperty(0, new BHttpAuthenticator(), null);
  
  /**
   * Get the {@code authenticator} property.
   *
   * @see #authenticator
   */
  @Override
  public BHttpAuthenticator getAuthenticator()
  {
    return (BHttpAuthenticator) get(authenticator);
  }
  
  /**
   * Set the {@code authenticator} property.
   *
   * @see #authenticator
   */
  @Override
  public void setAuthenticator(final BHttpAuthenticator v)
  {
    set(authenticator, v, null);
  }
  
  //endregion Property "authenticator"
  
  //region Property "transport"
  
  /**
   * Slot for the {@code transport} property.
   *
   * @see #getTransport
   * @see #setTransport
   */
  public static final Property transport = newProperty(0, new BHttpTransport(), null);
  
  /**
   * Get the {@code transport} property.
   *
   * @see #transport
   */
  @Override
  public BHttpTransport getTransport()
  {
    return (BHttpTransport) get(transport);
  }
  
  /**
   * Set the {@code transport} property.
   *
   * @see #transport
   */
  @Override
  public void setTransport(final BHttpTransport v)
  {
    set(transport, v, null);
  }
  
  //endregion Property "transport"
  
  //region Property "requestBody"
  
  /**
   * Slot for the {@code requestBody} property.
   *
   * @see #getRequestBody
   * @see #setRequestBody
   */
  public static final Property requestBody = newProperty(0, new BRequestBody(), null);
  
  /**
   * Get the {@code requestBody} property.
   *
   * @see #requestBody
   */
  @Override
  public BRequestBody getRequestBody()
  {
    return (BRequestBody) get(requestBody);
  }
  
  /**
   * Set the {@code requestBody} property.
   *
   * @see #requestBody
   */
  public void setRequestBody(final BRequestBody v)
  {
    set(requestBody, v, null);
  }
  //endregion Property "requestBody"
  
  //region Action "send"
  
  /**
   * Slot for the {@code send} action.
   *
   * @see #send()
   */
  public static final Action send = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the {@code send} action.
   *
   * @see #send
   */
  @Override
  public void send()
  {
    invoke(send, null, null);
  }
  
  //endregion Action "send"
  
  //region Action "clearLastResult"
  
  /**
   * Slot for the {@code clearLastResult} action.
   *
   * @see #clearLastResult()
   */
  public static final Action clearLastResult = newAction(0, null);
  
  /**
   * Invoke the {@code clearLastResult} action.
   *
   * @see #clearLastResult
   */
  public void clearLastResult()
  {
    invoke(clearLastResult, null, null);
  }
  
  //endregion Action "clearLastResult"
  
  //region Action "addMore"
  
  /**
   * Slot for the {@code addMore} action.
   *
   * @see #addMore(BMultiAddOptions parameter)
   */
  public static final Action addMore = newAction(0, new BMultiAddOptions("httpClient:HttpClient"), null);
  
  /**
   * Invoke the {@code addMore} action.
   *
   * @see #addMore
   */
  public void addMore(final BMultiAddOptions parameter)
  {
    invoke(addMore, parameter, null);
  }
  
  //endregion Action "addMore"
  
  //region Type
  
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  // Loads the Niagara type for this class; getType returns it, so it must be initialised before
  // any instance is used.
  public static final Type TYPE = Sys.loadType(BHttpClient.class);
  
  //endregion Type
  
  public final void doSend(final Context cx)
  {
    commonPoll(cx);
  }
  
  public void doAddMore(final BMultiAddOptions opts)
  {
    MultiAddUtil.addMulti(this, opts);
  }
  
  @Override
  public BValue getActionParameterDefault(final Action action)
  {
    /*
     * ###########################
     * ## MultiAdd Related Code
     * ###########################
     */
    if (action.equals(addMore))
    {
      // Builds the add-more default from this component, so copies start from its current
      // configuration.
      return new BMultiAddOptions(this, false);
    }
    return super.getActionParameterDefault(action);
  }
  
  // Shared path behind the send action and sendSync. It returns the response body, or "" when the
  // client is disabled or the service refuses the request; in that case out is left untouched.
  private String commonPoll(final Context cx)
  {
    String response = "";
    // The enabled check runs first, so a disabled client never reaches the service. Because of
    // that, it never has a request audited or counted against the throttles.
    if (getEnabled() && BHttpClientService.permittedByService(this, cx))
    {
      // A manual or scheduled send cancels any pending write-on-start send, so a start-up write is
      // not repeated after a send already happened.
      cancelSendOnStartTicket();
      
      Log.logFine(Log.MAIN_LOGGER, "client poll", this);
      // Passes this component both as the client configuration and as the transport source. The
      // send shared with driver clients does the HTTP exchange.
      final HttpCommResponse responseObject = send(this, this); // common HTTP send method shared with driver
      // Only the body is kept in out; status and errors are expected to be recorded in the health
      // property.
      setOut(responseObject.getBody());                                     // only update the out body for the component
      
      response = responseObject.getBody();     // return the response if in dual mode (sync & async), eg call method
    }
    
    return response;
  }
  
  /**
   * In the event the last result should be cleared
   * Reset the Http Response Health
   */
  public void doClearLastResult()
  {
    // Clears out and resets health together, so the UI shows no stale result.
    setOut("");
    getHealth().reset();
  }
  
  @Override
  public void writeRequested()
  {
    send();
  }
  
  @Override
  public final String sendSync()
  {
    // Runs in the caller's thread with a null context, so the audit entry records the system user
    // name rather than a real user.
    return commonPoll(null);
  }
  
  @Override
  public String getLastResponseBody()
  {
    return getOut();
  }
  
  @Override
  public final boolean isDriverBasedClient()
  {
    return false;
  }
  
  /**
   * When the enabled property is changed, the health status is updated to disabled for the UI
   * and also on whether the write on enabled is true the http request is sent
   * Request sent when the client is enabled and running
   */
  @Override
  public void changed(final Property prop, final Context cx)
  {
    if (isRunning())
    {
      if (prop.equals(enabled))
      {
        // Keeps the other status bits of health and only sets or clears the disabled bit to match
        // the enabled property.
        final BStatus updatedHealth = BStatus.makeDisabled(getHealth().getStatus(), !getEnabled());
        getHealth().setStatus(updatedHealth);
      }
      
      // Sending on enable needs writeOnEnabled and a configured address. It sends only on the
      // enabled-property change, and only when the client is now enabled.
      if (getHttpTuningPolicy().getWriteOnEnabled() && prop.equals(enabled) && shouldSend())
      {
        send();
      }
      
      if (prop.equals(address))
      {
        // An address change is audited with the context of whoever made the change.
        HttpClientUtils.auditAddressChange(getAddress(), cx);
      }
    }
  }
  
  /**
   * When the http client is started, the component is registered.
   */
  @Override
  public void started()
  {
    // Registration only happens in a running station, not in tools or offline views.
    if (Sys.isStation())
    {
      // Registering lets the service's enableAll and disableAll reach this client.
      HttpClientRegister.registerClient(this);
    }
  }
  
  /**
   * At steady state, when the httpClientTuning policy has write on start set, the HTTP request is
   * sent, delayed by a random time up to the write on start randomization. The send is deferred to
   * steady state so the client and its transport are fully started before the first write.
   */
  @Override
  public void atSteadyState()
  {
    if (Sys.isStation() && getHttpTuningPolicy().getWriteOnStart() && shouldSend())
    {
      sendOnStart();
    }
  }
  
  /**
   * When the http client is stopped, the component is de-registered and any scheduled send is cancelled.
   *
   */
  @Override
  public void stopped()
  {
    if (Sys.isStation())
    {
      HttpClientRegister.unregisterClient(this);
      // Prevents a scheduled start-up send firing on a stopped component.
      cancelSendOnStartTicket();
    }
  }
  
  private boolean shouldSend()
  {
    // All three conditions are needed: running, enabled, and an address that is configured.
    return isRunning() && getEnabled() && getAddress().isConfigured();
  }
  
  @Override
  public IFuture post(final Action action, final BValue arg, final Context cx)
  {
    // Actions run on the shared pool rather than the engine thread, so a slow HTTP send does not
    // block the station.
    return ThreadPool.post(this, action, arg, cx);
  }
  
  // Schedules the write-on-start send after a random delay in [0, randomization). For example, a
  // randomization of 5 s gives a delay of 0 to 4999 ms.
  private void sendOnStart()
  {
    // Cancels any earlier ticket so that two start-ups in a row never leave two scheduled sends.
    cancelSendOnStartTicket();
    
    // Views the tuning policy as the standalone policy to read the randomization. It assumes the
    // policy held here can be viewed as BHttpStandaloneTuningPolicy.
    final BHttpStandaloneTuningPolicy tuningPolicy = getHttpTuningPolicy().as(BHttpStandaloneTuningPolicy.class);
    final long randomizationMillis = tuningPolicy.getWriteOnStartRandomization().getMillis();
    
    if (randomizationMillis > 0)
    {
      // Random.nextInt needs a positive bound, which the check above guarantees. Values above
      // Integer.MAX_VALUE ms (about 24.8 days) wrap when cast to int.
      final long waitTime = random.nextInt((int) randomizationMillis);
      final BAbsTime instant = BAbsTime.now().add(BRelTime.make(waitTime));
      
      // A zero delay gives an instant that is not after now. In that case the send happens at once
      // instead of being scheduled.
      if (instant.isAfter(BAbsTime.now()))
      {
        Log.logFinest(Log.MAIN_LOGGER, "Scheduled send for " + instant, this);
        // The ticket is kept so that stopped() or a later send can cancel it.
        sendOnStartTicket = Clock.schedule(this, instant, send, null);
      }
      else
      {
        send();
      }
    }
    else
    {
      send();
    }
  }
  
  private void cancelSendOnStartTicket()
  {
    // An expired ticket is the idle state. After a cancel the field is reset to it, so it never
    // holds a cancelled ticket.
    if (!sendOnStartTicket.isExpired())
    {
      sendOnStartTicket.cancel();
      sendOnStartTicket = Clock.expiredTicket;
    }
  }
  
  /*---------------------------------------------------------------
   * Advanced
   *---------------------------------------------------------------*/
  
  /**
   * Identifier used in log messages
   *
   * @return Returns the name of the component
   */
  @Override
  public String identifierForLogs()
  {
    return this.getName();
  }
  
  public BIcon getIcon()
  {
    return HttpClientUtils.HTTP_EXP_ICON;
  }
  
  /*---------------------------------------------------------------
   * Write on Start
   *---------------------------------------------------------------*/
  private Clock.Ticket sendOnStartTicket = Clock.expiredTicket;
  // Shared by all clients, so their start-up delays are spread independently instead of all firing
  // together.
  private static final Random random = new Random();
  
  
}
