/*
 * Describes the request a BHttpClientDevice sends as its ping: the address, HTTP method, headers,
 * parameters and body, plus a health record. The device's doPing passes this component to send as
 * the request. This component routes its own send calls back to the device: send and
 * writeRequested fire the device's ping action, while sendSync runs doPing directly and returns
 * the body the device saved in its out property. The tuning policy comes from the default policy
 * of the device's network. In a station it registers with HttpClientRegister on start and
 * unregisters on stop, and address edits made while running are audited.
 */
package com.branerio.httpClient.driver.ping;

import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.driver.BHttpClientDevice;
import com.branerio.httpClient.driver.BHttpClientNetwork;
import com.branerio.httpClient.util.HttpClientRegister;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.ParentLegal;
import com.branerio.httpClient.util.ThreadPool;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

@NiagaraType
@NiagaraProperties({
                // Health carries no manager-edit facet, unlike address and method, which carry
                // MGR_EDIT.
                @NiagaraProperty(
                        name = "health", type = "BHttpResponseHealth",
                        defaultValue = "new BHttpResponseHealth()"
                ),

                @NiagaraProperty(
                        name = "address", type = "BHttpAddress",
                        defaultValue = "new BHttpAddress()",
                        facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")),

                @NiagaraProperty(
                        name = "method", type = "BHttpRequestMethod",
                        defaultValue = "BHttpRequestMethod.DEFAULT",
                        facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")),

                @NiagaraProperty(
                        name = "headers", type = "BHttpHeaders",
                        defaultValue = "new BHttpHeaders()"),

                @NiagaraProperty(
                        name = "parameters", type = "BHttpParameters",
                        defaultValue = "new BHttpParameters()"),

                @NiagaraProperty(
                        name = "requestBody", type = "BRequestBody",
                        defaultValue = "new BRequestBody()"),
})
public class BHttpClientPingAddress
        extends BComponent
        implements BIHttpCommClient, BIHttpCommClientWrite {

//region Slots

  /**
   * Get the {@code health} property.
   * @see #health
   */
  @Override
  public BHttpResponseHealth getHealth() { return (BHttpResponseHealth)get(health); }

  /**
   * Set the {@code health} property.
   * @see #health
   */
  @Override
  public void setHealth(BHttpResponseHealth v) { set(health, v, null); }

  //@formatter:off
  /** Slot for the {@code health} property. */
  public static final Property health = newProperty(0, new BHttpResponseHealth(), null);
// @formatter:on

  /**
   * Get the {@code address} property.
   * @see #address
   */
  @Override
  public BHttpAddress getAddress() { return (BHttpAddress)get(address); }

  /**
   * Set the {@code address} property.
   * @see #address
   */
  @Override
  public void setAddress(BHttpAddress v) { set(address, v, null); }

  /** Slot for the {@code address} property. */
  public static final Property address = newProperty(0, new BHttpAddress(), SfUtil.incl(SfUtil.MGR_EDIT));
  // @formatter:on

  /**
   * Get the {@code method} property.
   * @see #method
   */
  @Override
  public BHttpRequestMethod getMethod() { return (BHttpRequestMethod)get(method); }

  /**
   * Set the {@code method} property.
   * @see #method
   */
  @Override
  public void setMethod(BHttpRequestMethod  v) { set(method, v, null); }

  //@formatter:off
  /** Slot for the {@code method} property. */
  public static final Property method = newProperty(0, BHttpRequestMethod.DEFAULT, SfUtil.incl(SfUtil.MGR_EDIT));
// @formatter:on

  /**
   * Get the {@code headers} property.
   * @see #headers
   */
  @Override
  public BHttpHeaders getHeaders() { return (BHttpHeaders)get(headers); }

  /**
   * Set the {@code headers} property.
   * @see #headers
   */
  @Override
  public void setHeaders(BHttpHeaders v) { set(headers, v, null); }

  //@formatter:off
  /** Slot for the {@code headers} property. */
  public static final Property headers = newProperty(0, new BHttpHeaders(), null);
// @formatter:on

  /**
   * Get the {@code parameters} property.
   * @see #parameters
   */
  @Override
  public BHttpParameters getParameters() { return (BHttpParameters)get(parameters); }

  /**
   * Set the {@code parameters} property.
   * @see #parameters
   */
  @Override
  public void setParameters(BHttpParameters v) { set(parameters, v, null); }

  //@formatter:off
  /** Slot for the {@code parameters} property. */
  public static final Property parameters = newProperty(0, new BHttpParameters(), null);
// @formatter:on

  /**
   * Get the {@code requestBody} property.
   * @see #requestBody
   */
  @Override
  public BRequestBody getRequestBody() { return (BRequestBody)get(requestBody); }

  /**
   * Set the {@code requestBody} property.
   * @see #requestBody
   */
  public void setRequestBody(BRequestBody v) { set(requestBody, v, null); }

  //@formatter:off
  /** Slot for the {@code requestBody} property. */
  public static final Property requestBody = newProperty(0, new BRequestBody(), null);
// @formatter:on

//endregion Slots

//region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHttpClientPingAddress.class);
//endregion Type

//region Java Methods

    @Override
    public BHttpTuningPolicy getHttpTuningPolicy() {

        // The tuning policy is resolved only when the direct parent is a BHttpClientDevice; a ping
        // address under any other parent falls through to the exception below.
        if ( getParent().getType().is(BHttpClientDevice.TYPE) ) {
            BDevice device = getParentDevice();

            BHttpClientNetwork network = device.as(BHttpClientDevice.class).getHttpNetwork();

            if (network != null) {
                BTuningPolicyMap tuning = network.getTuningPolicies();

                // Every ping uses the network's default tuning policy, cast to BHttpTuningPolicy.
                return (BHttpTuningPolicy) tuning.getDefaultPolicy();
            }
        }
        // Reached when the parent is not a BHttpClientDevice or when the device's network lookup
        // returns null.
        throw new BajaRuntimeException("Device ping: cannot find network tuning policy");
    }

    @Override
    public void started() {
        // Registration happens only in a station runtime, and stopped() checks the same condition,
        // so register and unregister calls stay paired.
        if ( Sys.isStation() ) {
            HttpClientRegister.registerClient( this );
        }
    }

    @Override
    public void stopped() {
        if ( Sys.isStation() ) {
            HttpClientRegister.unregisterClient( this );
        }
    }

    @Override
    public void changed(Property p, Context cx) {

        // Changes made while the component is not running are not audited, and among running
        // changes only an address change is.
        if ( isRunning() ) {
            if ( p.equals( address ) ) {
                HttpClientUtils.auditAddressChange(getAddress(), cx);
            }
        }
    }

    public boolean isParentLegal(BComponent parent) {

        return ParentLegal.is(this, parent, BHttpClientDevice.TYPE);
    }

//endregion Java Methods

    @Override public void writeRequested() {
        // Fires the parent device's ping action instead of calling doPing here, leaving the work
        // to the device's action handling; sendSync is the path that calls doPing directly.
        getParentDevice().ping();
    }

    @Override
    public void send() {

        // send and writeRequested behave the same.
        writeRequested();
    }

    @Override
    public String sendSync() throws Exception {

        // doPing runs in the caller's thread and writes the response body to the device's out
        // property. When the device is not running, faulted, disabled or not permitted, or the
        // address is not configured, doPing leaves out untouched. In those cases the body returned
        // is whatever an earlier ping left there.
        getParentDevice().doPing();

        return getLastResponseBody();
    }
    // Actions invoked on this component are handed to the driver's shared ThreadPool, not to the
    // device's own ping executor.
    @Override
    public IFuture post(Action action, BValue argument, Context cx)
    {
        // actions run on the driver's shared thread pool
        return ThreadPool.post(this, action, argument, cx);
    }

    @Override
    public String getLastResponseBody() {

        // The body is not kept on this component; it is read back from the parent device's out
        // property, which doPing sets from each response.
        return getParentDevice().as(BHttpClientDevice.class).getOut() ;
    }

    @Override
    public final boolean isDriverBasedClient() { return true; }

    @Override
    public String identifierForLogs() {
        // For a device named Meter1, this yields Meter1-ping.
        return getParentDevice().getName() + "-ping";
    }

    private BDevice getParentDevice() {

        // The parent device is looked up by the BHttpClientDevice class. A failed lookup throws
        // IllegalArgumentException rather than returning null, so every caller above can assume a
        // device.
        BDevice parent = HttpClientUtils.getParent(this, BHttpClientDevice.class);

        if ( parent == null )
            throw new IllegalArgumentException("No parent device found for ping address");

        return parent;
    }

    @Override
    public BIcon getIcon() { return ICON; }

    private static final BIcon ICON = BIcon.std("gears.png");

}
