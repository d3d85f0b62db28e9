/*
 * Supplies a Cookie header for outgoing requests by borrowing a cookie from another HTTP client's
 * most recent response. The client property holds an ORD string that appendHeaders resolves
 * against the station when it runs. It reads that client's last response from its health record,
 * scans every Set-Cookie value, and copies the first name/value pair whose name equals cookieName,
 * ignoring case. Nothing is added while this component is not running or when the source client
 * has no response yet. The static factory builds an authenticator preset to this type, and the RPC
 * method serves the client chooser editors.
 */
package com.branerio.httpClient.datatypes.auth;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;

import java.util.Map;
import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Finds the cookie from the response of the source and applies it to the request to the target url
 */
@NiagaraType
@NiagaraProperties(
   {
       // The stored string is parsed with BOrd.make and resolved against the station in
       // appendHeaders, so it must name a component usable as a BIHttpCommClient; the facets only
       // pick the chooser editors.
       @NiagaraProperty(
           name = "client", 
           type = "String", 
           defaultValue = "BString.DEFAULT",
           facets = {
               @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"httpClient:HttpClientChooserFE\"))"),
               @Facet("BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make(\"httpClient:HttpClientChooser\"))")
           }
       ),
       @NiagaraProperty(name = "cookieName", type = "String", defaultValue = "BString.DEFAULT")
   }
)
public class BResponseCookieAuth extends BAbstractHttpAuth {
    //region Properties
    ///////////////////////////////////////////////////////////////
    //Property "client"
    ///////////////////////////////////////////////////////////////

    /**
    * Slot for the {@code client} property.
    * @see #getClient
    * @see #setClient
    */
    public static final Property client = newProperty(0, BString.DEFAULT, BFacets.make(BFacets.make(BFacets.FIELD_EDITOR, BString.make("httpClient:HttpClientChooserFE")), 
                                                                                      BFacets.make(BFacets.UX_FIELD_EDITOR, BString.make("httpClient:HttpClientChooser"))));

    /**
     * Get the {@code client} property.
     * @see #client
     */
    public String getClient() { return getString(client); }
    
    /**
     * Set the {@code client} property.
     * @see #client
     */
    public void setClient(String v) { setString(client, v, null); }

    ///////////////////////////////////////////////////////////////
    //Property "cookieName"
    ///////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code cookieName} property.
     * @see #getCookieName
     * @see #setCookieName
     */
    public static final Property cookieName = newProperty(0, BString.DEFAULT, null);

    /**
     * Get the {@code cookieName} property.
     * @see #cookieName
     */
    public String getCookieName() { return getString(cookieName); }

    /**
     * Set the {@code cookieName} property.
     * @see #cookieName
     */
    public void setCookieName(String v) { setString(cookieName, v, null); }

    ///////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BResponseCookieAuth.class);
    //endregion

    public static BHttpAuthenticator createCookieAuthenticator(String sourceClientHandle, String cookieId) {
        BHttpAuthenticator authenticator = new BHttpAuthenticator();
        // The type must be set before checkAuthenticator runs, and both must come before getConfig
        // is cast, because the cast relies on the config already being a BResponseCookieAuth.
        authenticator.setAuthType(TYPE.getTypeSpec());
        authenticator.checkAuthenticator();
        BResponseCookieAuth auth = authenticator.getConfig().as(BResponseCookieAuth.class);
        auth.setClient(sourceClientHandle);
        auth.setCookieName(cookieId);

        return authenticator;
    }    

    @Override
    public void appendHeaders(BHttpHeaders headers) throws HttpCommException {
        // A stopped component returns without adding any header and without raising an error, so
        // the request goes out with no cookie.
        if (!isRunning()) {
            return;
        }

        try {
            // A blank, malformed or unresolvable ORD ends in one of the three caught exceptions,
            // which are rethrown as HttpCommException so the caller sees a comm failure.
            BIHttpCommClient client = BOrd.make(getClient()).get(Sys.getStation()).as(BIHttpCommClient.class);
            HttpCommResponse lastResponse = client.getHealth().getLastCommResponse();
            // The last response stays null until the source client has completed a request, so the
            // first calls may send no cookie.
            if (lastResponse != null) {
                applyCookieToHeaders(lastResponse, headers);
            } else {
                Log.logFine(Log.MAIN_LOGGER, "No response found in cookie source client", this);
            }
        } catch (UnresolvedException | NullOrdException | SyntaxException e) {
            throw new HttpCommException("Cookie authenticator unable to find source client", e);
        }
    }

    private void applyCookieToHeaders(HttpCommResponse lastResponse, BHttpHeaders headers) {
        Log.logFine(Log.MAIN_LOGGER, "Cookie authenticator found client to use", headers);
        lastResponse.getHeaders().forEach((headerName, values) -> {
            // Header names are compared ignoring case, and each name maps to a collection of
            // values, so every Set-Cookie line is checked.
            if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                values.forEach(headerVal -> {
                    Optional<String[]> cookiePair = HttpClientUtils.getFirstHeaderTokenPair(headerVal);
                    cookiePair.ifPresent(c -> {
                        // Pairs with fewer than two parts are skipped; for a pair {"SESSION",
                        // "abc"} and cookieName "session", the header Cookie: SESSION=abc is
                        // added, keeping the response's casing of the name.
                        if (c.length > 1 && c[0].equalsIgnoreCase(getCookieName())) {
                            // Each match is passed to addPropertyToMap, so several matching
                            // Set-Cookie lines each produce a Cookie entry.
                            headers.addPropertyToMap("Cookie", String.format("%s=%s", c[0], c[1]));
                            Log.logFine(Log.MAIN_LOGGER, "Cookie authenticator found value to use", headers);
                        }
                    });
                });
            }
        });
    }
    
    // Exposed over both box and fox transports with unrestricted permissions; it only delegates
    // the lookup to HttpClientUtils.
    @NiagaraRpc(permissions = "unrestricted", transports = { @Transport(type = TransportType.box), @Transport(type = TransportType.fox )})
    public static Map<String, String> findAllClients(Context context) {
        return HttpClientUtils.findAllClients(context);
    }
}
