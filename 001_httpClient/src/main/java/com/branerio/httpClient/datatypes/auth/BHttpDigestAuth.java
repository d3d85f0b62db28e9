package com.branerio.httpClient.datatypes.auth;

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
import com.branerio.httpClient.util.HttpConsumable;
import com.branerio.httpClient.util.Log;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraAction;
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
 * Stores a username and password for HTTP digest authentication.
 * This auth can be reused for multiple requests.
 *
 */
@NiagaraType
@NiagaraProperty(name = "credentials", type = "BUsernameAndPassword", defaultValue = "new BUsernameAndPassword()", flags = Flags.DEFAULT_ON_CLONE)
@NiagaraAction(name = "clearSession")
public class BHttpDigestAuth extends BAuthorizationHeaderScheme
{

  //region properties

  /**
   * Slot for the {@code credentials} property.
   * @see #setCredentials
   * @see #getCredentials
   */
  public static final Property credentials = newProperty(Flags.DEFAULT_ON_CLONE, new BUsernameAndPassword(), null);

  /**
   * Get the {@code credentials} property.
   * @see #credentials
   */
  public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }

  /**
   * Set the {@code credentials} property.
   * @see #credentials
   */
  public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }

  //endregion properties

  //region actions

  /**
   * Slot for the {@code clearSession} action.
   * Discards the cached digest session so the next request starts a new challenge
   * @see #clearSession()
   */
  public static final Action clearSession = newAction(0, null);

  /**
   * Invoke the {@code clearSession} action.
   * Discards the cached digest session so the next request starts a new challenge
   * @see #clearSession
   */
  public void clearSession() { invoke(clearSession, null, null); }

  //endregion actions

  //region type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpDigestAuth.class);

  //endregion

  //region action implementations
  
  @SuppressWarnings("unused")
  public void doClearSession()
  {
    // Dropping the helper makes the next getAuthHeaderValue call ask the server for a new
    // challenge.
    synchronized (mutex)
    {
      digestHelper = null;
    }
  }
  
  //endregion

  //region outward facing methods

  @Override
  public void consume(HttpConsumable httpConsumable)
  {
    // The base class ends sessions on 401 or 403 first.
    super.consume(httpConsumable);
    // After a good response, the session is refreshed from Authentication-Info when that header is
    // present.
    if (httpConsumable instanceof HttpCommResponse && ((HttpCommResponse) httpConsumable).isGood())
    {
      Optional<String> authInfo = ((HttpCommResponse) httpConsumable).getHeaders().getHeader("Authentication-Info");
      // The session may have been cleared meanwhile; then there is nothing to refresh.
      HttpDigestHelper helper = digestHelper;
      if (helper != null)
      {
        authInfo.ifPresent(helper::update);
      }
    }
    else if (httpConsumable instanceof HttpCommResponse)
    {
      // Any response that is not good drops the digest session.
      doClearSession();
    }
  }

  @Override
  public String getAuthHeaderValue()
  {
    // The challenge is fetched lazily on first use, or again after the session was cleared.
    if (digestHelper == null)
    {
      try
      {
        digestInitialRequest();
      }
      catch (Exception e)
      {
        Log.logStack(Level.SEVERE, Log.MAIN_LOGGER, "Digest initial request failed", e, this);
        // If the challenge cannot be obtained, the error is logged and null is returned instead of
        // a header value.
        return null;
      }
    }

    try
    {
      return digestHelper.createAuthString(getCredentials());
    }
    catch (Exception e)
    {
      Log.logStack(Level.SEVERE, Log.MAIN_LOGGER, "Digest auth failed to create auth header", e, this);
      // Errors while building the header are logged, and null is returned.
      return null;
    }
  }

  //endregion
  
  public void digestInitialRequest() throws Exception
  {
    String challenge = getInitialRequestChallenge();
    // The address and method read here are set by sendInitialRequest, so the challenge must be
    // fetched before the helper is built.
    digestHelper = new HttpDigestHelper(
        challenge,
        address.getHostAddress(),
        address.getPort(),
        address.getPath(),
        method);
  }

  /**
   * Throws if the server's reply has no WWW-Authenticate header, since there is then no challenge
   * to answer.
   */
  private String getInitialRequestChallenge() throws Exception
  {
    HttpCommResponse response = sendInitialRequest();
    Optional<String> headerVal = response.getHeaders().getHeader("WWW-Authenticate");
    return headerVal.orElseThrow(() -> new BajaRuntimeException("Missing header: WWW-Authenticate"));
  }

  /**
   * Sends a request to the owning client's address with no auth, headers, parameters or body, to
   * obtain the digest challenge.
   */
  protected HttpCommResponse sendInitialRequest()
      throws Exception
  {
    // find the owning client
    final BIHttpCommClient client = HttpClientUtils.getParent(this, BIHttpCommClient.class);

    // Only a client that also acts as a transport can send this extra request.
    if (!(client instanceof BIHttpCommClientTransport))
    {
      throw new BajaRuntimeException("client must be instance of " + BIHttpCommClientTransport.class);
    }

    // find the transport
    final BIHttpCommClientTransport transport = client.as(BIHttpCommClientTransport.class);

    // create request with the address and headers to be used for the initial message
    final HttpRequestInstance requestInstance = transport.getTransport().getComm().createNewRequest(client);

    // The address is copied, so the digest state keeps the host, port and path that were
    // challenged.
    address = client.getAddress().newCopy().as(BHttpAddress.class);
    // The digest uses the client's configured method in upper case, even though the challenge
    // request itself is sent as GET.
    method = client.getMethod().getTag().toUpperCase();

    Log.logFine(Log.MAIN_LOGGER, "Sending Initial Digest Request", this);

    // Set up comm defaults so we don't pass anything except headers
    requestInstance.applyAddress(address).applyAuthenticator(new BNoHttpAuth()).applyHeaders(new BHttpHeaders()).applyData(BHttpRequestMethod.get, new BHttpParameters(), new BRequestBody());

    // send it without authentication to obtain the challenge
    final HttpCommResponse response = transport.getTransport().getComm().send(client, requestInstance, new BNoHttpAuth());

    // The response is logged lazily, so the message is built only when fine logging is enabled.
    Log.logFine(Log.MAIN_LOGGER, () -> "Digest Auth Response: " + response.getResponseCode(), this);

    return response;
  }
  
  /**
   * Same construction order as the other factories. The credentials are stored as a plain username
   * and password pair.
   */
  public static BHttpAuthenticator createHttpDigestAuthenticator(String username, String password)
  {
    BHttpAuthenticator authenticator = new BHttpAuthenticator();
    authenticator.setAuthType(TYPE.getTypeSpec());
    authenticator.checkAuthenticator();
    BHttpDigestAuth auth  = authenticator.getConfig().as(BHttpDigestAuth.class);
    auth.setCredentials(new BUsernameAndPassword(username, password));
    return authenticator;
  }

  //region member variables

  private final Object mutex = new Object();
  /**
   * Stays null until the first challenge succeeds, and is reset whenever the session is cleared.
   */
  private HttpDigestHelper digestHelper;
  private BHttpAddress address;
  private String method;

  //endregion member variables
}
