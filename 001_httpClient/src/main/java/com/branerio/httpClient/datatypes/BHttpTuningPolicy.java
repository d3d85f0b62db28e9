package com.branerio.httpClient.datatypes;

import com.branerio.httpClient.util.BRequestThrottle;

import javax.baja.driver.point.BTuningPolicy;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tuning policy for HTTP clients: the write timing of the driver tuning policy plus the connection
 * settings the transports apply to each request, and a per-client request throttle.
 *
 */
@NiagaraType
@NiagaraProperties({
        // The defaults in these annotations are repeated in the newProperty calls below, so keep
        // both in step when one changes. Both timeouts default to ten seconds.
        @NiagaraProperty(name = "connectTimeout", type = "BRelTime", defaultValue = "BRelTime.makeSeconds(10)"),
        @NiagaraProperty(name = "readTimeout", type = "BRelTime", defaultValue = "BRelTime.makeSeconds(10)"),
        @NiagaraProperty(name = "useCaches", type = "boolean", defaultValue = "false"),
        @NiagaraProperty(name = "followRedirects", type = "boolean", defaultValue = "true"),
        @NiagaraProperty(name = "retryOnConnectionFailure", type = "boolean", defaultValue = "true"),
        @NiagaraProperty(name = "requestThrottle", type = "BRequestThrottle", defaultValue = "new BRequestThrottle()")
})
public class BHttpTuningPolicy extends BTuningPolicy
{
    /**
     * Slot for the {@code connectTimeout} property.
     * Time allowed to open the connection; zero waits without limit.
     * @see #setConnectTimeout
     * @see #getConnectTimeout
     */
    public static final Property connectTimeout = newProperty(0, BRelTime.makeSeconds(10), null);

    /**
     * Slot for the {@code readTimeout} property.
     * Time allowed between reads of the response; zero waits without limit.
     * @see #setReadTimeout
     * @see #getReadTimeout
     */
    public static final Property readTimeout = newProperty(0, BRelTime.makeSeconds(10), null);

    /**
     * Slot for the {@code useCaches} property.
     * Whether the URL connection transport may use cached responses.
     * @see #setUseCaches
     * @see #getUseCaches
     */
    public static final Property useCaches = newProperty(0, false, null);

    /**
     * Slot for the {@code followRedirects} property.
     * Whether redirect responses are followed.
     * @see #setFollowRedirects
     * @see #getFollowRedirects
     */
    public static final Property followRedirects = newProperty(0, true, null);

    /**
     * Slot for the {@code retryOnConnectionFailure} property.
     * Whether a request is tried again after a connection failure.
     * @see #setRetryOnConnectionFailure
     * @see #getRetryOnConnectionFailure
     */
    public static final Property retryOnConnectionFailure = newProperty(0, true, null);

    /**
     * Slot for the {@code requestThrottle} property.
     * Limit on the requests a client using this policy may send per period.
     * @see #setRequestThrottle
     * @see #getRequestThrottle
     */
    public static final Property requestThrottle = newProperty(0, new BRequestThrottle(), null);

    //region properties
    /**
     * Get the {@code connectTimeout} property.
     * @see #connectTimeout
     */
    public BRelTime getConnectTimeout() { return (BRelTime)get(connectTimeout); }

    /**
     * Set the {@code connectTimeout} property.
     * @see #connectTimeout
     */
    public void setConnectTimeout(BRelTime v) { set(connectTimeout, v, null); }

    /**
     * Get the {@code readTimeout} property.
     * @see #readTimeout
     */
    public BRelTime getReadTimeout() { return (BRelTime)get(readTimeout); }

    /**
     * Set the {@code readTimeout} property.
     * @see #readTimeout
     */
    public void setReadTimeout(BRelTime v) { set(readTimeout, v, null); }

    /**
     * Get the {@code useCaches} property.
     * @see #useCaches
     */
    public boolean getUseCaches() { return getBoolean(useCaches); }

    /**
     * Set the {@code useCaches} property.
     * @see #useCaches
     */
    public void setUseCaches(boolean v) { setBoolean(useCaches, v, null); }

    /**
     * Get the {@code followRedirects} property.
     * @see #followRedirects
     */
    public boolean getFollowRedirects() { return getBoolean(followRedirects); }

    /**
     * Set the {@code followRedirects} property.
     * @see #followRedirects
     */
    public void setFollowRedirects(boolean v) { setBoolean(followRedirects, v, null); }

    /**
     * Get the {@code retryOnConnectionFailure} property.
     * @see #retryOnConnectionFailure
     */
    public boolean getRetryOnConnectionFailure() { return getBoolean(retryOnConnectionFailure); }

    /**
     * Set the {@code retryOnConnectionFailure} property.
     * @see #retryOnConnectionFailure
     */
    public void setRetryOnConnectionFailure(boolean v) { setBoolean(retryOnConnectionFailure, v, null); }

    /**
     * Get the {@code requestThrottle} property.
     * @see #requestThrottle
     */
    public BRequestThrottle getRequestThrottle() { return (BRequestThrottle)get(requestThrottle); }

    /**
     * Set the {@code requestThrottle} property.
     * @see #requestThrottle
     */
    public void setRequestThrottle(BRequestThrottle v) { set(requestThrottle, v, null); }
    //endregion properties

    //region type

    @Override
    public Type getType() { return TYPE; }
    // TYPE must stay after the property slots so they are registered when the type loads.
    public static final Type TYPE = Sys.loadType(BHttpTuningPolicy.class);

}
