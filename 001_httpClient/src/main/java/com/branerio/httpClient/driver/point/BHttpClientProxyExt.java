package com.branerio.httpClient.driver.point;

import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.point.BNProxyExt;
import com.tridium.ndriver.poll.BINPollable;
import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.BHttpClientService;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.options.BMultiAddOptions;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.datatypes.payload.BSlotSource;
import com.branerio.httpClient.driver.BHttpClientDevice;
import com.branerio.httpClient.driver.BHttpClientNetwork;
import com.branerio.httpClient.util.HttpClientRegister;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.MultiAddUtil;
import com.branerio.httpClient.util.ParentLegal;
import com.branerio.httpClient.util.ThreadPool;

import javax.baja.control.BStringPoint;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * Point extension that represents a HTTP client point.
 *
 */
@NiagaraType
@NiagaraProperties(
        {
                // The properties marked for manager edit can be changed in the point manager. The
                // status and conversion overrides change the flags and defaults inherited from
                // BNProxyExt.
                @NiagaraProperty(
                        name = "health",
                        type = "BHttpResponseHealth",
                        defaultValue = "new BHttpResponseHealth()",
                        override = false
                ),
                @NiagaraProperty(
                        name = "address",
                        type = "BHttpAddress",
                        defaultValue = "new BHttpAddress()",
                        override = false,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "method",
                        type = "BHttpRequestMethod",
                        defaultValue = "BHttpRequestMethod.DEFAULT",
                        override = false,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "headers",
                        type = "BHttpHeaders",
                        defaultValue = "new BHttpHeaders()",
                        override = false,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "parameters",
                        type = "BHttpParameters",
                        defaultValue = "new BHttpParameters()",
                        override = false,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "requestBody",
                        type = "BRequestBody",
                        defaultValue = "new BRequestBody()",
                        override = false,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "conversion",
                        type = "BProxyConversion",
                        defaultValue = "BDefaultProxyConversion.DEFAULT",
                        override = true,
                        flags = Flags.HIDDEN
                ),
                @NiagaraProperty(
                        name = "enabled",
                        type = "boolean",
                        defaultValue = "true",
                        override = true,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "tuningPolicyName",
                        type = "String",
                        defaultValue = "defaultPolicy",
                        override = true,
                        flags = 0,
                        facets =
                                {
                                        @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)"),
                                        @Facet(
                                                name = "BFacets.FIELD_EDITOR",
                                                value = "\"driver:TuningPolicyNameFE\""
                                        )

                                }
                ),
                @NiagaraProperty(
                        name = "pollFrequency",
                        type = "BPollFrequency",
                        defaultValue = "BPollFrequency.normal",
                        override = false,
                        flags = 0,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_EDIT)")
                ),
                @NiagaraProperty(
                        name = "status",
                        type = "BStatus",
                        defaultValue = "BStatus.DEFAULT",
                        override = true,
                        flags = 65603,
                        facets = @Facet(value = "SfUtil.incl(SfUtil.MGR_UNSEEN)")
                )
        }
)
@NiagaraActions(
        {
                // Actions run through the post() override below, so send and addMore execute on
                // the ThreadPool rather than on the caller's thread.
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
                        defaultValue = "new BMultiAddOptions(\"httpClient:HttpProxyExt\")"
                )
        }
)
public class BHttpClientProxyExt
        extends BNProxyExt
        implements BINPollable, BIHttpCommClient, BIHttpCommClientWrite
{

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.branerio.httpClient.driver.point.BHttpClientProxyExt(3618453694)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "health"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code health} property.
     * @see #getHealth
     * @see #setHealth
     */
    public static final Property health = newProperty(0, new BHttpResponseHealth(), null);

    /**
     * Get the {@code health} property.
     * @see #health
     */
    public BHttpResponseHealth getHealth() { return (BHttpResponseHealth)get(health); }

    /**
     * Set the {@code health} property.
     * @see #health
     */
    public void setHealth(BHttpResponseHealth v) { set(health, v, null); }

////////////////////////////////////////////////////////////////
// Property "address"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code address} property.
     * @see #getAddress
     * @see #setAddress
     */
    public static final Property address = newProperty(0, new BHttpAddress(), SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code address} property.
     * @see #address
     */
    public BHttpAddress getAddress() { return (BHttpAddress)get(address); }

    /**
     * Set the {@code address} property.
     * @see #address
     */
    public void setAddress(BHttpAddress v) { set(address, v, null); }

////////////////////////////////////////////////////////////////
// Property "method"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code method} property.
     * @see #getMethod
     * @see #setMethod
     */
    public static final Property method = newProperty(0, BHttpRequestMethod.DEFAULT, SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code method} property.
     * @see #method
     */
    public BHttpRequestMethod getMethod() { return (BHttpRequestMethod)get(method); }

    /**
     * Set the {@code method} property.
     * @see #method
     */
    public void setMethod(BHttpRequestMethod v) { set(method, v, null); }

////////////////////////////////////////////////////////////////
// Property "headers"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code headers} property.
     * @see #getHeaders
     * @see #setHeaders
     */
    public static final Property headers = newProperty(0, new BHttpHeaders(), SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code headers} property.
     * @see #headers
     */
    public BHttpHeaders getHeaders() { return (BHttpHeaders)get(headers); }

    /**
     * Set the {@code headers} property.
     * @see #headers
     */
    public void setHeaders(BHttpHeaders v) { set(headers, v, null); }

////////////////////////////////////////////////////////////////
// Property "parameters"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code parameters} property.
     * @see #getParameters
     * @see #setParameters
     */
    public static final Property parameters = newProperty(0, new BHttpParameters(), SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code parameters} property.
     * @see #parameters
     */
    public BHttpParameters getParameters() { return (BHttpParameters)get(parameters); }

    /**
     * Set the {@code parameters} property.
     * @see #parameters
     */
    public void setParameters(BHttpParameters v) { set(parameters, v, null); }

////////////////////////////////////////////////////////////////
// Property "requestBody"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code requestBody} property.
     * @see #getRequestBody
     * @see #setRequestBody
     */
    public static final Property requestBody = newProperty(0, new BRequestBody(), SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code requestBody} property.
     * @see #requestBody
     */
    public BRequestBody getRequestBody() { return (BRequestBody)get(requestBody); }

    /**
     * Set the {@code requestBody} property.
     * @see #requestBody
     */
    public void setRequestBody(BRequestBody v) { set(requestBody, v, null); }

////////////////////////////////////////////////////////////////
// Property "conversion"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code conversion} property.
     * @see #getConversion
     * @see #setConversion
     */
    public static final Property conversion = newProperty(Flags.HIDDEN, BDefaultProxyConversion.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code enabled} property.
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(0, true, SfUtil.incl(SfUtil.MGR_EDIT));

////////////////////////////////////////////////////////////////
// Property "tuningPolicyName"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code tuningPolicyName} property.
     * @see #getTuningPolicyName
     * @see #setTuningPolicyName
     */
    public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", BFacets.make(SfUtil.incl(SfUtil.MGR_EDIT), BFacets.make(BFacets.FIELD_EDITOR, "driver:TuningPolicyNameFE")));

////////////////////////////////////////////////////////////////
// Property "pollFrequency"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code pollFrequency} property.
     * @see #getPollFrequency
     * @see #setPollFrequency
     */
    public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code pollFrequency} property.
     * @see #pollFrequency
     */
    public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

    /**
     * Set the {@code pollFrequency} property.
     * @see #pollFrequency
     */
    public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code status} property.
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(65603, BStatus.DEFAULT, SfUtil.incl(SfUtil.MGR_UNSEEN));

////////////////////////////////////////////////////////////////
// Action "send"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code send} action.
     * @see #send()
     */
    public static final Action send = newAction(Flags.ASYNC, null);

    /**
     * Invoke the {@code send} action.
     * @see #send
     */
    public void send() { invoke(send, null, null); }

////////////////////////////////////////////////////////////////
// Action "clearLastResult"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code clearLastResult} action.
     * @see #clearLastResult()
     */
    public static final Action clearLastResult = newAction(0, null);

    /**
     * Invoke the {@code clearLastResult} action.
     * @see #clearLastResult
     */
    public void clearLastResult() { invoke(clearLastResult, null, null); }

////////////////////////////////////////////////////////////////
// Action "addMore"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code addMore} action.
     * @see #addMore(BMultiAddOptions parameter)
     */
    public static final Action addMore = newAction(0, new BMultiAddOptions("httpClient:HttpProxyExt"), null);

    /**
     * Invoke the {@code addMore} action.
     * @see #addMore
     */
    public void addMore(BMultiAddOptions parameter) { invoke(addMore, parameter, null); }

    @Override
    public Type getType() {
        return TYPE;
    }

    /**
     * Type for class BHttpClientProxyExt.
     */
    public static final Type TYPE = Sys.loadType(BHttpClientProxyExt.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    /////////////////////////////////////////////////////////////////
    // Fields
    /////////////////////////////////////////////////////////////////
    private final Object subscribeLock = new Object();

    /////////////////////////////////////////////////////////////////
    // Ctor
    /////////////////////////////////////////////////////////////////

    // No ctor as none of the fields needs to be initialized

    /////////////////////////////////////////////////////////////////
    // Component and network life cycle events
    /////////////////////////////////////////////////////////////////

    public final BHttpClientNetwork getHttpNetwork() {
        // The cast assumes the owning network is a BHttpClientNetwork.
        return (BHttpClientNetwork) getNetwork();
    }

    public final BHttpClientDevice getHttpDevice() {
        // This walks up the tree and returns the nearest BHttpClientDevice ancestor, or null when
        // there is none. doSend checks for that null.
        return (BHttpClientDevice) DrUtil.getParent(this, BHttpClientDevice.TYPE);
    }

    /**
     * Lookup point device extension.
     */
    public final BHttpClientPointDeviceExt getHttpPointDeviceExt() {
        // The cast assumes the device extension is a BHttpClientPointDeviceExt, which
        // getDeviceExtType declares.
        return (BHttpClientPointDeviceExt) getDeviceExt();
    }

    @Override
    public final BHttpTuningPolicy getHttpTuningPolicy() {
        // The cast assumes the configured tuning policy is a BHttpTuningPolicy.
        return (BHttpTuningPolicy) getTuningPolicy();
    }

    @Override
    public Type getDeviceExtType() {
        return BHttpClientPointDeviceExt.TYPE;
    }

    /**
     * Subscribes the point to the poll scheduler and sends a request.
     */
    @Override
    public void readSubscribed(Context cx) {
        // Subscribe and unsubscribe share one lock so that concurrent subscription changes reach
        // the poll scheduler one at a time.
        synchronized (subscribeLock) {
            getHttpNetwork().getPollScheduler().subscribe(this);
        }
        // An immediate request fills the value at once instead of waiting for the first poll
        // cycle.
        send();
    }

    /**
     * Unsubscribe call the NPollScheduler to remove complete point
     */
    @Override
    public void readUnsubscribed(Context cx) {
        // Uses the same lock as readSubscribed, so an unsubscribe cannot interleave with a
        // subscribe for this point.
        synchronized (subscribeLock) {
            getHttpNetwork().getPollScheduler().unsubscribe(this);
        }
    }

    /**
     * Write the value to the slot payload source and request a send.
     */
    @Override
    public boolean write(Context cx) {
        // Only a writable parent point may write. A read-only point logs a warning and returns
        // false.
        if (getParentPoint().isWritablePoint()) {
            // A write value with null status is dropped silently: no warning is logged and false
            // is returned.
            if (!this.getWriteValue().getStatus().isNull()) {
                // The value is sent as its string form, for example 21.5 becomes "21.5".
                String writeMe = String.valueOf(this.getWriteValue().getValueValue());
                // Only a slot payload source can take the written value. Any other source logs a
                // warning and returns false without sending.
                if (this.getPayloadSource() instanceof BSlotSource) {
                    BSlotSource source = getPayloadSource().as(BSlotSource.class);
                    String before = source.getData();
                    source.setData(writeMe);
                    // A new non-empty value already requested the send through the source's
                    // change (sendOnSourceCov); otherwise the send is requested here, once.
                    if (!getRequestBody().getSendOnSourceCov() || writeMe.isEmpty() || writeMe.equals(before)) {
                        writeRequested();
                    }
                    return true;
                }
                else {
                    Log.logWarning(Log.MAIN_LOGGER, () -> "Payload source not supported for writable point: " + getParentPoint().getName(), this);
                }
            }
        }
        else {
            Log.logWarning(Log.MAIN_LOGGER, () -> "Write not possible for point " + getParentPoint().getName(), this);
        }
        return false;
    }

    @Override
    public BReadWriteMode getMode() {
        // The mode follows the parent point: a writable point gives readWrite, any other gives
        // readonly.
        return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
    }

    @Override
    public String sendSync() {
        // This runs on the caller's thread and skips the action queue, so the last response body
        // is already updated when it is read.
        doSend(null);
        return getLastResponseBody();
    }

    @Override
    public String getLastResponseBody() {
        // The last response body is the text held in the read value. After clearLastResult this is
        // an empty string.
        return getReadValue().getValueValue().toString();
    }

    @Override
    public final boolean isDriverBasedClient() {
        return true;
    }

    @Override
    public IFuture post(Action action, BValue argument, Context cx) {
        // Actions are handed to the ThreadPool, so invoking send() returns without waiting for the
        // HTTP request to finish.
        return ThreadPool.post(this, action, argument, cx);
    }

    /////////////////////////////////////////////////////////////////
    // Execution
    /////////////////////////////////////////////////////////////////

    /**
     * Send is done from here.
    */
    @Override
    public void doPoll() {
        // Each poll cycle performs a full send, using the same gating as the send action.
        doSend(null);
    }

    /**
     * Send is done from here.
     * A good response body is set as the read value; otherwise the health fault cause is reported.
     */
    public final void doSend(Context cx)
    {
        // Nothing is sent unless the point is running, has no fatal fault, is enabled at network,
        // device and point level and is then permitted by the service (audit, throttle count).
        // When any check fails, the method returns without changing the read value.
        if (isRunning() && !isFatalFault() && isReallyEnabled() && !isFaultFound() && BHttpClientService.permittedByService(this, cx))
        {
            try
            {
                BIHttpCommClientTransport httpDevice = getHttpDevice();

                // A point with no HTTP device ancestor is marked failed instead of throwing.
                if (httpDevice == null) {
                    readFail(HttpClientUtils.LEX.get("err.http.no.device"));
                    return;
                }

                Log.logFine(Log.MAIN_LOGGER, "proxy poll", this);

                // This point acts as both the request source and the client for the exchange.
                HttpCommResponse commResponse = httpDevice.send(this, this);

                // On a good response, the body becomes the read value as a string. On any other
                // response, the fault cause held in health becomes the failure reason.
                if (commResponse.isGood())
                {
                    readOk(new BStatusString(commResponse.getBody()));
                } else {
                    readFail(getHealth().getFaultCause());
                }
            } catch (Exception e) {
                // Any exception from the exchange ends as a read failure carrying its message, so
                // the poll thread is never interrupted.
                readFail(e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void writeRequested() {
        // Writes go through the send action and are queued on the ThreadPool.
        send();
    }

    @Override
    public void changed(Property property, Context context) {
        if (this.isRunning()) {
            // Re-enabling the point sends immediately only when the tuning policy asks for it and
            // the point is running, enabled and addressed.
            if (property.equals(enabled) && getTuningPolicy().getWriteOnEnabled() && shouldSend()) {
                send();
            }
            // Every address change while running is passed on for auditing, together with the
            // change context.
            if (property.equals(address)) {
                HttpClientUtils.auditAddressChange( this.getAddress(), context);
            }
        }
    }

    // A send is allowed only when the point is running, enabled and has a configured address.
    private boolean shouldSend() {
        // Only send when ready to go
        return (isRunning() && getEnabled() && getAddress().isConfigured());
    }



    public void started() {
        // The read state is reset on every start, before any request is made.
        readReset();
        // Registration and the start-up send happen only inside a station.
        if (Sys.isStation()) {
            HttpClientRegister.registerClient(this);
            // The start-up send happens only without a fatal fault, when the policy's
            // write-on-start is set and shouldSend passes.
            if ( (!this.isFatalFault()) && getTuningPolicy().getWriteOnStart() && shouldSend()) {
                send();
            }
        }
    }


    public void stopped() {
        if (Sys.isStation()) {
            // Undoes the registration made in started, again only inside a station.
            HttpClientRegister.unregisterClient( this);
        }
    }

    /////////////////////////////////////////////////////////////////
    // ParentLegal
    /////////////////////////////////////////////////////////////////

    @Override
    public boolean isParentLegal(BComponent parent) {
        // The parent must be a StringPoint.
        return ParentLegal.is(this, parent, BStringPoint.TYPE);
    }

    /////////////////////////////////////////////////////////////////
    // Actions
    /////////////////////////////////////////////////////////////////

    public void doClearLastResult() {
        // Health is reset before the read value is cleared, so the last fault cause and the last
        // body are both cleared.
        getHealth().reset();
        // An empty string with ok status replaces the last response body.
        readOk(new BStatusString());
    }


    public void doAddMore(BMultiAddOptions options)
    {
        // Creating the extra points is left to MultiAddUtil, using the given options.
        MultiAddUtil.addMulti( this, options);
    }

    @Override
    public BValue getActionParameterDefault(Action action)
    {
        // The addMore default is built from this point, replacing the fixed default declared on
        // the action slot.
        if (action.equals(addMore)) return new BMultiAddOptions(this, true);
        return super.getActionParameterDefault(action);
    }

    /////////////////////////////////////////////////////////////////
    // Utilities
    /////////////////////////////////////////////////////////////////

    /**
     * Return true if the network, the device and the point are all enabled.
     */
    private boolean isReallyEnabled() {
        // All three levels must be enabled. Disabling the network or the device stops this point
        // from sending. A point with no device passes here and fails in doSend with
        // err.http.no.device.
        return getNetwork().getEnabled() && (getDevice() == null || getDevice().getEnabled()) && this.getEnabled();
    }

    /**
     * Return true if the network, the device or the point has a fatal fault.
     */
    private boolean isFaultFound() {
        return getNetwork().isFatalFault() || (getDevice() != null && getDevice().isFatalFault()) || this.isFatalFault();
    }

    @Override
    public String identifierForLogs() {
        // Log entries are labelled with the parent point's name rather than with the extension's
        // own name.
        return getParentPoint().getName();
    }
}
