package com.branerio.httpClient.driver;

import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.BHttpClientService;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.transport.BHttpTransport;
import com.branerio.httpClient.datatypes.auth.BHttpAuthenticator;
import com.branerio.httpClient.driver.ping.BHttpClientPingAddress;
import com.branerio.httpClient.driver.point.BHttpClientPointDeviceExt;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ParentLegal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.driver.BDeviceFolder;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

@NiagaraType
@NiagaraProperties({
                @NiagaraProperty(name = "authenticator", type = "BHttpAuthenticator",
                        defaultValue = "new BHttpAuthenticator()",
                        facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")),

                @NiagaraProperty(name = "transport", type = "BHttpTransport",
                        defaultValue = "new BHttpTransport()",
                        facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")),

                @NiagaraProperty(name = "pingAddress", type = "BHttpClientPingAddress",
                        defaultValue = "new BHttpClientPingAddress()",
                        facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT_READONLY)")),

                @NiagaraProperty(name = "points", type = "BHttpClientPointDeviceExt",
                        defaultValue = "new BHttpClientPointDeviceExt()"),

                //status is inherited from the super type, so it is an override
                @NiagaraProperty(
		                name = "status", type = "BStatus", override = true, defaultValue = "BStatus" +
		                ".DEFAULT",
		                flags = 65603,
                        facets = @Facet("SfUtil.incl(SfUtil.MGR_EDIT_READONLY)")),

                @NiagaraProperty(name = "out", type = "BString", flags = 65547,
                        defaultValue = "BString.DEFAULT",
                        facets = @Facet(name = "\"multiLine\"", value = "true"))
})
public class BHttpClientDevice
        extends BNDevice
        implements BIHttpCommClientTransport {

//region Slots

    /**
     * Get the {@code authenticator} property.
     *
     * @see #authenticator
     */
    @Override
    public BHttpAuthenticator getAuthenticator() {
        return (BHttpAuthenticator) get(authenticator);
    }

    /**
     * Set the {@code authenticator} property.
     *
     * @see #authenticator
     */
    @Override
    public void setAuthenticator(BHttpAuthenticator v) {
        set(authenticator, v, null);
    }
    // Editable in the device manager; the status slot and ping address are shown read-only there.
    public static final Property authenticator = newProperty(0, new BHttpAuthenticator(), SfUtil.incl(SfUtil.MGR_EDIT));

    /**
     * Get the {@code transport} property.
     *
     * @see #transport
     */
    @Override
    public BHttpTransport getTransport() {
        return (BHttpTransport) get(transport);
    }

    /**
     * Set the {@code transport} property.
     *
     * @see #transport
     */
    @Override
    public void setTransport(BHttpTransport v) {
        set(transport, v, null);
    }
    // @formatter:off
    public static final Property transport = newProperty(0, new BHttpTransport(), SfUtil.incl(SfUtil.MGR_EDIT));
    // @formatter:on

    /**
     * Get the {@code pingAddress} property.
     *
     * @see #pingAddress
     */
    public BHttpClientPingAddress getPingAddress() {
        return (BHttpClientPingAddress) get(pingAddress);
    }

    /**
     * Set the {@code pingAddress} property.
     *
     * @see #pingAddress
     */
    public void setPingAddress(BHttpClientPingAddress v) {
        set(pingAddress, v, null);
    }
    public static final Property pingAddress = newProperty(0, new BHttpClientPingAddress(), SfUtil.incl(SfUtil.MGR_EDIT_READONLY));

    /**
     * Get the {@code points} property.
     *
     * @see #points
     */
    public BHttpClientPointDeviceExt getPoints() {
        return (BHttpClientPointDeviceExt) get(points);
    }

    /**
     * Set the {@code points} property.
     *
     * @see #points
     */
    public void setPoints(BHttpClientPointDeviceExt v) {
        set(points, v, null);
    }
    public static final Property points = newProperty(0, new BHttpClientPointDeviceExt(), null);

    /**
     * Slot for the overridden {@code status} property.
     */
    public static final Property status = newProperty(65603, BStatus.DEFAULT, SfUtil.incl(SfUtil.MGR_EDIT_READONLY));

    /**
     * Get the {@code out} property.
     *
     * @see #out
     */
    public String getOut() {
        return getString(out);
    }

    /**
     * Set the {@code out} property.
     *
     * @see #out
     */
    public void setOut(String v) {
        setString(out, v, null);
    }
    // Multi-line so the full body of the last ping response can be read.
    public static final Property out = newProperty(65547, BString.DEFAULT, BFacets.make("multiLine", true));

//endregion Slots

//region Type
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHttpClientDevice.class);
//endregion Type

//region Action

    public final void doPing() {

        BHttpClientPingAddress ping = getPingAddress();
        // A ping is counted as failed, never skipped, when the device is stopped, fatally faulted,
        // disabled, or the service refuses this ping address; no request is sent in any of those
        // cases.
        if (!isRunning() || isFatalFault() || !getEnabled() || !BHttpClientService.permittedByService(ping, null)) {

            pingFail("No ping attempted due to fault or enabled state");
        } else {

            // An unconfigured ping address means the device has no endpoint to probe, so the ping
            // succeeds without any request.
            if ( !ping.getAddress().isConfigured() ) {
                // ping address not configured, so the ping counts as successful
                pingOk();
            } else {
                Log.logFine(Log.MAIN_LOGGER,
                            () -> "device ping using " + ping, ping);

                try {
                    HttpCommResponse response = send(ping, ping);

                    // The body is stored before the status check, so out holds the last reply even
                    // when the ping fails on its response code.
                    setOut(response.getBody());


                    if (!response.isGood()) {
                        pingFail("Response Code: " + response.getResponseCode());
                    } else {
                        pingOk();
                    }


                } catch (Exception e) {
                    Log.logStack(Level.WARNING, Log.MAIN_LOGGER, "Ping Error for " + getName(), e, ping);
                    // Any exception from the send, including a timeout or connection error, fails
                    // the ping with its message, which may be null.
                    pingFail(e.getLocalizedMessage());
                }
            }
        }
    }

//endregion Action

//region Java Methods

    public boolean isParentLegal(BComponent parent) {
        // Devices may live directly under the HTTP client network or inside a device folder.
        return ParentLegal.is(this, parent, BHttpClientNetwork.TYPE, BDeviceFolder.TYPE);
    }

    @Override
    public Type getNetworkType() {
        return BHttpClientNetwork.TYPE;
    }

//endregion Java Methods

    public final BHttpClientNetwork getHttpNetwork() {
        return (BHttpClientNetwork) DrUtil.getParent(this, BHttpClientNetwork.TYPE);
    }


    // Runs the ping on this device's single background thread, so pings for one device never
    // overlap; returns null because no future is tracked.
    protected IFuture postPing() {

        // run the ping action on this device's own executor

        executorService.execute(new Invocation(this, ping, null, Context.NULL));

        return null;
    }

    @Override
    public void started() throws Exception {
        super.started();
        // stopped() shut the last executor down for good, so a device started again needs a new one.
        if (executorService.isShutdown()) {
            executorService = newPingExecutor();
        }
    }

    @Override
    public void stopped() {
        // The executor is shut down when the device stops; started() makes a new one.
        ExecutorUtil.shutdown(executorService);
    }

    @Override
    public int getPointManagerSubscribeDepth() {
        // Point manager discovery subscribes three levels below the device.
        return 3;
    }

    // One thread per device, named after the type; the six-minute value is passed to the
    // background executor as its idle keep-alive.
    private volatile ExecutorService executorService = newPingExecutor();

    private static ExecutorService newPingExecutor() {
        return ExecutorUtil.newSingleThreadBackgroundScheduledExecutor( "PingComm:" + TYPE.getTypeName(), 6, TimeUnit.MINUTES);
    }

}
