package com.branerio.httpClient.datatypes.auth;

import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.ScramClient;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.transport.HttpRequestInstance;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraScramShaDigestAuth authenticates against a Niagara station using SCRAM-SHA-256 header authentication.
 *
 * In response to the 'hello' message, if the server supports SCRAM header authentication, it sends back a WWW-Authenticate header with the
 * 'hash' and 'handshakeToken' parameters. The 'hash' option must be set to "SHA-256". After the SCRAM exchange the server returns an
 * 'authToken' which is used in future HTTP requests to the server.
 *
 * 'BEARER' should precede the token when used in future requests.
 */
@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "credentials", type = "BUsernameAndPassword", defaultValue = "new BUsernameAndPassword()",
    flags = Flags.DEFAULT_ON_CLONE
),
    @NiagaraProperty(name = "hasSession", type = "boolean", defaultValue = "false",
        flags = 67651
    )
})
@NiagaraAction(name = "clearSession")
public class BNiagaraScramShaDigestAuth extends BAuthorizationHeaderScheme implements SessionBasedAuth {

    //region Property "credentials"

    /**
     * Slot for the {@code credentials} property.
     *
     * @see #getCredentials
     * @see #setCredentials
     */
    public static final Property credentials = newProperty(Flags.DEFAULT_ON_CLONE, new BUsernameAndPassword(), null);

    /**
     * Get the {@code credentials} property.
     *
     * @see #credentials
     */
    public BUsernameAndPassword getCredentials() {
        return (BUsernameAndPassword) get(credentials);
    }

    /**
     * Set the {@code credentials} property.
     *
     * @see #credentials
     */
    public void setCredentials(BUsernameAndPassword v) {
        set(credentials, v, null);
    }

    //endregion Property "credentials"

    //region Property "hasSession"

    /**
     * Slot for the {@code hasSession} property.
     *
     * @see #getHasSession
     * @see #setHasSession
     */
    public static final Property hasSession = newProperty(67651, false, null);

    /**
     * Get the {@code hasSession} property.
     *
     * @see #hasSession
     */
    public boolean getHasSession() {
        return getBoolean(hasSession);
    }

    /**
     * Set the {@code hasSession} property.
     *
     * @see #hasSession
     */
    public void setHasSession(boolean v) {
        setBoolean(hasSession, v, null);
    }

    //endregion Property "hasSession"

    //region Action "clearSession"

    /**
     * Slot for the {@code clearSession} action.
     *
     * @see #clearSession()
     */
    public static final Action clearSession = newAction(0, null);

    /**
     * Invoke the {@code clearSession} action.
     *
     * @see #clearSession
     */
    public void clearSession() {
        invoke(clearSession, null, null);
    }

    //endregion Action "clearSession"

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNiagaraScramShaDigestAuth.class);

    private String sessionId;
    private static final String PATH_TO_USE_FOR_AUTH = "/ord/station:%7Cslot:/";

    //region Callbacks
    public void doClearSession() {
        // An empty string ends the session, so the next getAuthHeaderValue call runs a new SCRAM
        // login.
        updateSessionId("");
    }
    //endregion

    @Override
    public void endSession() {
        doClearSession();
    }

    // A failed login is logged rather than thrown, so the header is still built; sessionId then
    // stays null or empty, giving "BEARER authToken=null" or an empty token, and the next call
    // tries the login again.
    @Override
    public String getAuthHeaderValue() {
        if (!hasSession()) {
            try {
                updateSessionId(loginScramShaHeader());
            } catch (Exception e) {
                Log.logStack(Level.SEVERE, Log.MAIN_LOGGER, "ScramSha Auth failed", e, this);
            }
        }

        // Output looks like "BEARER authToken=abc123" when sessionId is "abc123".
        return String.format("%s %s=%s", "BEARER", "authToken", sessionId);
    }

    private String loginScramShaHeader() throws Exception {
        String userName = getCredentials().getUsername();
        String helloAuthResponse = sendHelloMessage(userName);

        // Only the exact prefix with hash=SHA-256 is accepted; any other hash, ordering or spacing
        // in the header is treated as no SCRAM support.
        if (helloAuthResponse.startsWith("SCRAM hash=SHA-256, handshakeToken=")) {
            String handshakeToken = HttpClientUtils.readTokenFromAuthHeader(helloAuthResponse, "handshakeToken", false);
            // The password is read only after the hello exchange succeeds, so a server without
            // SCRAM never triggers a password read.
            String password = getCredentials().getPassword().getValue();
            ScramClient scramClient = new ScramClient(NiagaraStationAlgorithmBundle.getInstance(), userName, password);
            String clientFirstMessage = scramClient.createClientFirstMessage();

            // The handshakeToken from the hello reply must accompany both SCRAM steps so the
            // server can tie them to the same handshake.
            String serverFirstResp = sendScramMessage(clientFirstMessage, handshakeToken, "WWW-Authenticate");
            String serverFirstMessage = HttpClientUtils.readTokenFromAuthHeader(serverFirstResp, "data", true);

            String clientFinalMessage = scramClient.createClientFinalMessage(serverFirstMessage);
            // The "BEARER " prefix gives the Authentication-Info value a scheme word ahead of its
            // parameters, which is the header shape readTokenFromAuthHeader parses here for both
            // data and authToken.
            String serverFinalResp = "BEARER " + sendScramMessage(clientFinalMessage, handshakeToken, "Authentication-Info");
            String serverFinalMessage = HttpClientUtils.readTokenFromAuthHeader(serverFinalResp, "data", true);
            // This checks the server's final message before the token is returned, so a failed
            // check stops the login and no authToken is kept.
            scramClient.processServerFinalMessage(serverFinalMessage);

            //get the "authToken" value from the final response from the server.
            return HttpClientUtils.readTokenFromAuthHeader(serverFinalResp, "authToken", false);
        } else {
            throw new BajaRuntimeException("Server does not support SCRAM-SHA-256 header authentication");
        }
    }

    //region Scram Communication
    private String sendHelloMessage(String userName) throws Exception {
        //Send: HELLO username=$base64$user
        HttpCommResponse response = sendMessage(String.format("%s username=%s", "HELLO", HttpClientUtils.toBase64(userName)), false);

        //Get header: WWW-Authenticate
        Optional<String> headerVal = response.getHeaders().getHeader("WWW-Authenticate");
        // A hello reply without WWW-Authenticate aborts the login, and getAuthHeaderValue logs
        // that failure.
        return headerVal.orElseThrow(() -> new BajaRuntimeException("Missing header: WWW-Authenticate"));
    }

    // headerToRead differs per step: WWW-Authenticate carries the server-first message, and
    // Authentication-Info carries the server-final message and the authToken.
    private String sendScramMessage(String scramMessage, String handshakeToken, String headerToRead) throws Exception {
        //Send: SCRAM data=$base64$data,handshakeToken=$handshakeToken$
        HttpCommResponse response = sendMessage(String.format("%s data=%s,handshakeToken=%s", "SCRAM", HttpClientUtils.toBase64(scramMessage),
            handshakeToken), true);

        //Get the requested header from the response
        Optional<String> headerVal = response.getHeaders().getHeader(headerToRead);
        return headerVal.orElseThrow(() -> new BajaRuntimeException("Missing Scram header: " + headerToRead));
    }

    /**
     * Sends an authentication message as an HTTP GET request to the station through the parent client's transport.
     * @param message - value of the Authorization header
     * @param scramMessage - if true put a content type header
     * @return HttpCommResponse
     * @throws Exception
     */
    protected HttpCommResponse sendMessage(String message, boolean scramMessage) throws Exception {
        BIHttpCommClient client = HttpClientUtils.getParent(this, BIHttpCommClient.class);
        // The auth must sit under a client that also exposes a transport, because the request is
        // built and sent through that transport's comm.
        if (!(client instanceof BIHttpCommClientTransport)) {
            throw new BajaRuntimeException("client must be instance of " + BIHttpCommClientTransport.class);
        }

        BIHttpCommClientTransport transport = client.as(BIHttpCommClientTransport.class);
        HttpRequestInstance requestInstance = transport.getTransport().getComm().createNewRequest(client);
        // The client's address is copied so that setting the auth path never changes the path the
        // client itself uses.
        BHttpAddress addressCopy = client.getAddress().newCopy().as(BHttpAddress.class);
        addressCopy.setPath(PATH_TO_USE_FOR_AUTH);

        BHttpHeaders headers = new BHttpHeaders();

        if (scramMessage) {
            headers.addPropertyToMap("Content-Type", "application/x-niagara-login-support");
        }

        headers.addPropertyToMap("Authorization", message);

        // The fine log writes the full Authorization value, including the encoded SCRAM data.
        Log.logFine(Log.MAIN_LOGGER, () -> "Scram Authorization Message: " + message, this);

        // BNoHttpAuth is applied so this request does not run the client's configured
        // authenticator, which could be this object and would call getAuthHeaderValue again during
        // login.
        requestInstance.applyAddress(addressCopy)
                       .applyHeaders(headers)
                       .applyAuthenticator(new BNoHttpAuth()) //do not use any auth for scram
                       .applyData(BHttpRequestMethod.get, new BHttpParameters(), new BRequestBody());

        HttpCommResponse response = transport.getTransport().getComm().send(client, requestInstance, new BNoHttpAuth());
        Log.logFine(Log.MAIN_LOGGER, () -> "Auth Response: " + response.getResponseCode(), this);
        Log.logFine(Log.MAIN_LOGGER, () -> "Auth Response: " + response.getBody(), this);

        return response;
    }
    //endregion

    @Override
    public boolean hasSession() {
        // Both null, before any login, and "", after clearSession, count as no session.
        return sessionId != null && !sessionId.isEmpty();
    }

    private void updateSessionId(String sessionId) {
        this.sessionId = sessionId;
        // The hasSession property mirrors the field so the session state is visible on the
        // component.
        setHasSession(hasSession());
    }

    public static BHttpAuthenticator createScramShaAuthenticator(String username, String password) {
        BHttpAuthenticator authenticator = new BHttpAuthenticator();
        authenticator.setAuthType(TYPE.getTypeSpec());
        // checkAuthenticator is called before getConfig so the config object of this type exists
        // when credentials are set on it.
        authenticator.checkAuthenticator();
        BNiagaraScramShaDigestAuth auth = authenticator.getConfig().as(BNiagaraScramShaDigestAuth.class);
        auth.setCredentials(new BUsernameAndPassword(username, password));

        return authenticator;
    }

}
