/*
 * Serves as the network component for the HTTP client driver. It names BHttpClientDevice as its
 * device type and BHttpClientDeviceFolder as its folder type, and it accepts only a driver
 * container as its parent. It replaces the inherited tuning policy map with a
 * BHttpClientTuningPolicyMap. When started inside a station while enabled, it runs the driver's
 * license check and puts the network into a fatal configuration fault if that check throws.
 */
package com.branerio.httpClient.driver;

import com.tridium.ndriver.BNNetwork;
import com.branerio.httpClient.driver.poll.BHttpClientPollScheduler;
import com.branerio.httpClient.driver.tuning.BHttpClientTuningPolicyMap;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.LicenseUtil;
import com.branerio.httpClient.util.ParentLegal;

import javax.baja.driver.BDriverContainer;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHttpClientNetwork is parent for HttpClient devices.
 */
@NiagaraType
@NiagaraProperties({
        // The default is a BHttpClientPollScheduler, but the property is typed as the general
        // BPollScheduler, so callers of getPollScheduler see only the base type.
        @NiagaraProperty(
                name = "pollScheduler",
                type = "BPollScheduler",
                defaultValue = "new BHttpClientPollScheduler()"),

        @NiagaraProperty(
                name = "tuningPolicies",
                type = "BHttpClientTuningPolicyMap",
                defaultValue = "new BHttpClientTuningPolicyMap()",
                override = true
        ),
})

public class BHttpClientNetwork
        extends BNNetwork {


    /**
     * Slot for the {@code pollScheduler} property.
     *
     * @see #getPollScheduler
     * @see #setPollScheduler
     */
    // @formatter:off
    public static final Property pollScheduler = newProperty(0, new BHttpClientPollScheduler(), null); // @formatter:on

    /**
     * Get the {@code pollScheduler} property.
     *
     * @see #pollScheduler
     */
    public BPollScheduler getPollScheduler() {
        return (BPollScheduler) get(pollScheduler);
    }

    /**
     * Set the {@code pollScheduler} property.
     *
     * @see #pollScheduler
     */
    public void setPollScheduler(BPollScheduler v) {
        set(pollScheduler, v, null);
    }

    /**
     * Slot for the {@code tuningPolicies} slot.
     *
     * @see BNNetwork#tuningPolicies
     */
    // @formatter:off
    public static final Property tuningPolicies = newProperty(0, new BHttpClientTuningPolicyMap(), null);
    // @formatter:on

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHttpClientNetwork.class);

//////////////////////////////////////////////////////////////////////////
// BComponent
//////////////////////////////////////////////////////////////////////////

    @Override
    public Type getDeviceType() {
        // This is the child device type the network reports, matching
        // BHttpClientDevice.getNetworkType, which names this network as its parent type.
        return BHttpClientDevice.TYPE;
    }

    @Override
    public Type getDeviceFolderType() {
        return BHttpClientDeviceFolder.TYPE;
    }

    public String getNetworkName() {
        return TYPE.getTypeName();
    }

    public boolean isParentLegal(BComponent component) {
        return ParentLegal.is(this, component, BDriverContainer.TYPE);
    }

    @Override
    public void started() {
        // check if the Licensed Feature is enabled
        if (Sys.isStation() && getEnabled()) {
            // The check is skipped outside a station runtime and when the network is disabled, so
            // a disabled network never reaches the license fault.
            try {
                LicenseUtil.licenseCheck();
            } catch (Exception e) {
                // Any exception from the check, whatever its cause, leads to the same fault, whose
                // message comes from the driver lexicon key network.not.licensed.
                configFatal(HttpClientUtils.LEX.getText("network.not.licensed"));
            }
        }
    }

    // Returns whatever LicenseUtil reports, whether or not started() found the license valid.
    public final Feature getLicenseFeature() {
        return LicenseUtil.getLicense();
    }

}
