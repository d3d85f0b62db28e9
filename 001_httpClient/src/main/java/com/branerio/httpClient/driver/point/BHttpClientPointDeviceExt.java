/*
 * Point device extension for the HTTP client driver: it names BHttpClientDevice as its parent and
 * device type, and BHttpClientPointFolder and BHttpClientProxyExt as its folder and proxy types.
 * It also returns the network and device cast to their HTTP types.
 */
package com.branerio.httpClient.driver.point;

import com.branerio.httpClient.driver.BHttpClientDevice;
import com.branerio.httpClient.driver.BHttpClientNetwork;
import com.branerio.httpClient.util.ParentLegal;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Device extension for HTTP points.
 *
 */
@NiagaraType
public class BHttpClientPointDeviceExt
        extends BPointDeviceExt
{

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    /*@ $com.branerio.httpClient.driver.point.BHttpClientPointDeviceExt(665176726)1.0$ @*/

    @Override
    public Type getType() {
        return TYPE;
    }


    public static final Type TYPE = Sys.loadType(BHttpClientPointDeviceExt.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public boolean isParentLegal(BComponent parent) {
        // The parent check is handed to ParentLegal.is with BHttpClientDevice.TYPE as the required
        // type.
        return ParentLegal.is(this, parent, BHttpClientDevice.TYPE);
    }


    public final BHttpClientNetwork getHttpNetwork() {
        // A network of another type throws ClassCastException here; a null passes through as null.
        return (BHttpClientNetwork) getNetwork();
    }

    public final BHttpClientDevice getHttpDevice() {
        return (BHttpClientDevice) getDevice();
    }

    @Override
    public Type getDeviceType() {
        return BHttpClientDevice.TYPE;
    }

    @Override
    public Type getPointFolderType() {
        return BHttpClientPointFolder.TYPE;
    }

    @Override
    public Type getProxyExtType() {
        // This ties the HTTP proxy extension to points under this extension.
        return BHttpClientProxyExt.TYPE;
    }

}
