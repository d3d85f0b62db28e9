/*
 * Sends HTTP requests for a Niagara component through one shared OkHttp client. started builds the
 * client only inside a station, and changed rebuilds it when http2Enabled or tlsConnectionSpec
 * changes while running. For each send, sendInternal derives a retuned client if the caller's
 * tuning policy differs from the one last applied, runs the call synchronously, and maps the reply
 * to an HttpCommResponse. okHttpClient and currentTuning are state shared by initClient and
 * sendInternal; initClient clears currentTuning so the next send reapplies tuning. stopped shuts
 * down the client's dispatcher thread pool.
 */
package com.branerio.httpClient.comm.transport.okHttp;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.client.ResponseHeaders;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp.BOkHttpTransport
 *
 */
@NiagaraType
@NiagaraProperties({ @NiagaraProperty(
  name = "http2Enabled",
  type = "boolean",
  defaultValue = "false"),

  @NiagaraProperty(
    name = "tlsConnectionSpec",
    type = "BOkHttpConnectionsSpec",
    defaultValue = "BOkHttpConnectionsSpec.DEFAULT",
    facets = @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE"))
})
// <editor-fold defaultstate="collapsed" desc="BAbstractHttpTransport<OkHttpRequest> type definitions">

/*-
 class BOkHttpTransport
{
  // Properties
  boolean getHttp2Enabled();
  void setHttp2Enabled(boolean v);

  BOkHttpConnectionsSpec getTlsConnectionSpec();
  void setTlsConnectionSpec(BOkHttpConnectionsSpec v);

  // Type
  Type TYPE = Sys.loadType(BOkHttpTransport.class);
  Type getType();
}
 -*/
// </editor-fold>
public class BOkHttpTransport
  extends BAbstractHttpTransport<OkHttpRequest>
{

  /**
   * Slot for the {@code http2Enabled} property.
   *
   * @see #getHttp2Enabled
   * @see #setHttp2Enabled
   */
  public static final Property http2Enabled = newProperty(0, false, null);

  /**
   * Get the {@code http2Enabled} property.
   *
   * @see #http2Enabled
   */
  public boolean getHttp2Enabled()
  {
    return getBoolean(http2Enabled);
  }

  /**
   * Set the {@code http2Enabled} property.
   *
   * @see #http2Enabled
   */
  public void setHttp2Enabled(boolean v)
  {
    setBoolean(http2Enabled, v, null);
  }

  /**
   * Slot for the {@code tlsConnectionSpec} property.
   *
   * @see #getTlsConnectionSpec
   * @see #setTlsConnectionSpec
   */
  public static final Property tlsConnectionSpec = newProperty(0, BOkHttpConnectionsSpec.DEFAULT, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the {@code tlsConnectionSpec} property.
   *
   * @see #tlsConnectionSpec
   */
  public BOkHttpConnectionsSpec getTlsConnectionSpec()
  {
    return (BOkHttpConnectionsSpec) get(tlsConnectionSpec);
  }

  /**
   * Set the {@code tlsConnectionSpec} property.
   *
   * @see #tlsConnectionSpec
   */
  public void setTlsConnectionSpec(BOkHttpConnectionsSpec v)
  {
    set(tlsConnectionSpec, v, null);
  }

  // <editor-fold defaultstate="collapsed" desc="(BAbstractHttpTransport<OkHttpRequest>) Type definitions">
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Type defined for this class and all its super classes.
   */
  public static final Type TYPE = Sys.loadType(BOkHttpTransport.class);
  // </editor-fold>

  private OkHttpClient okHttpClient;
  // Copy of the tuning policy last applied to okHttpClient; null means the current client carries
  // no tuning yet.
  private BHttpTuningPolicy currentTuning;

  @Override
  public void changed(Property property, Context context)
  {
    // Only these two properties feed client construction (protocols and connection specs), so
    // other property changes keep the existing client; the isRunning check skips rebuilds before
    // the component has started.
    if (isRunning() && (property.equals(http2Enabled) || property.equals(tlsConnectionSpec)))
    {
      initClient();
    }
  }

  @Override
  public void started()
    throws Exception
  {
    // Outside a station no client is built, so any send there reaches the null check in
    // sendInternal and yields a failed response.
    if (Sys.isStation())
    {
      initClient();
    }
  }

  @Override
  public void stopped()
    throws Exception
  {
    synchronized (MUTEX)
    {
      if (okHttpClient != null)
      {
        // Shuts down the dispatcher's executor; the okHttpClient reference itself stays set.
        okHttpClient.dispatcher().executorService().shutdown();
      }
    }
  }

  @Override
  public OkHttpRequest createNewRequest(BIHttpCommClient client)
  {
    // Each call gets a fresh request wrapper bound to the calling client.
    return new OkHttpRequest(client);
  }

  @Override
  protected HttpCommResponse sendInternal(BIHttpCommClient client, OkHttpRequest requestInstance, BAbstractHttpAuth authenticator)
  {
    try
    {
      // Builds the OkHttp Request from whatever the apply methods put on the wrapper's builder.
      Request request = requestInstance.getRequest();
      BHttpTuningPolicy tuningPolicy = client.getHttpTuningPolicy();
      if (okHttpClient == null)
      {
        throw new HttpCommException("Internal error - no okHttpClient instance found");
      }
      // newBuilder keeps the base client's TLS, protocols and connection specs, and OkHttp shares
      // the connection pool and dispatcher with the derived client. The derived client replaces
      // okHttpClient, so two callers with different timeouts sending in turn trigger a rebuild on
      // every send.
      if (currentTuning == null || !currentTuning.equivalent(tuningPolicy))
      {
        OkHttpClient.Builder builder = okHttpClient.newBuilder()
          .connectTimeout(tuningPolicy.getConnectTimeout().getMillis(), TimeUnit.MILLISECONDS)
          .readTimeout(tuningPolicy.getReadTimeout().getMillis(), TimeUnit.MILLISECONDS)
          .followRedirects(tuningPolicy.getFollowRedirects())
          .retryOnConnectionFailure(tuningPolicy.getRetryOnConnectionFailure());
        // getOkHttpAuthenticator returns null, so no OkHttp authenticator is installed and
        // authorization comes only from headers set by OkHttpRequest.
        Authenticator okHttpAuthenticator = getOkHttpAuthenticator(authenticator);
        if (okHttpAuthenticator != null)
        {
          builder.authenticator(okHttpAuthenticator);
        }
        okHttpClient = builder.build();
      }
      // A copy is stored after every send, so a later in-place edit to the caller's policy object
      // still fails equivalent and forces a rebuild.
      currentTuning = tuningPolicy.newCopy().as(BHttpTuningPolicy.class);

      printReqDebug(request, client);
      // execute blocks the calling thread; try-with-resources closes the response so its
      // connection returns to the pool.
      try (Response response = okHttpClient.newCall(request).execute())
      {
        // The whole body is read into memory; a missing body becomes an empty string.
        String body = response.body() != null ? response.body().string() : "";
        ResponseHeaders headersMap = new ResponseHeaders(response.headers().toMultimap());
        // The status code alone picks good or failed; failed responses still carry the body,
        // headers and reason phrase.
        return HttpCommResponse.isSuccessResponse(response.code())
                 ? HttpCommResponse.makeGood(body, response.code(), headersMap)
                 : HttpCommResponse.makeFailed(body, response.code(), headersMap, response.message(), null);
      }
    }
    catch (IOException | HttpCommException ioe)
    {
      // Timeouts, refused connections and the missing-client case come back as a failed response
      // instead of being thrown.
      return HttpCommResponse.makeFailed(ioe);
    }
  }

  /**
   * Static utility method for logging the request built by this builder
   *
   * @param request component of the builder to debug print
   * @param client for logging
   */
  public static void printReqDebug(Request request, BIHttpCommClient client)
  {
    // The debug string is only built when FINEST is enabled, and headers go through
    // safeHeadersForLogging first.
    if (TRANSPORT_LOG.isLoggable(Level.FINEST))
    {
      try
      {
        StringBuilder debug = new StringBuilder()
          .append("Configured OkHttp Request: [")
          .append('\n')
          .append(request.url())
          .append('\n')
          .append(request.method())
          .append('\n')
          .append(HttpClientUtils.safeHeadersForLogging(request.headers().toMultimap()))
          .append(']');
        Log.logFinest(TRANSPORT_LOG, debug.toString(), client);
      }
      catch (Exception e)
      {
        // A formatting error is logged and swallowed so logging never stops the send.
        Log.logStack(Level.WARNING, TRANSPORT_LOG, "Could not build conn debug string", e, client);
      }
    }
  }

  public boolean isCompatibleTls()
  {
    // COMPATIBLE or higher is the level at which getConnectionSpecs also allows COMPATIBLE_TLS.
    return getTlsConnectionSpec().getOrdinal() >= BOkHttpConnectionsSpec.COMPATIBLE;
  }

  private void initClient()
  {
    // The client is built inside doPrivileged so it runs with this code's own permissions, not
    // those of the caller.
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      try
      {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        try
        {
          // Uses the crypto service's client socket factory with the shared trust manager; if that
          // lookup fails, the builder keeps OkHttp's default TLS setup and construction continues.
          clientBuilder
            .sslSocketFactory(getSocketFactory(), HttpClientUtils.getTrustManager());
        }
        catch (IOException e)
        {
          Log.logStack(Level.SEVERE, TRANSPORT_LOG,
                       "Failed to initialize socket factory for okhttp transport - https connections may fail: ", e,
                       currentTuning);
        }
        // Both protocol lists include HTTP_1_1, which OkHttp requires whenever HTTP_2 is offered.
        okHttpClient = clientBuilder
          .protocols(getHttp2Enabled()
                     ? ALL_PROTOCOLS
                     : LEGACY_PROTOCOLS)
          .connectionSpecs(getConnectionSpecs())
          .build();
        // The new client has none of the tuning yet, so the next send applies it.
        currentTuning = null;
      }
      catch (Exception e)
      {
        // If building fails, okHttpClient keeps its previous value, which is still null on first
        // start.
        Log.logStack(Level.WARNING, TRANSPORT_LOG, "Starting okHttp", e, currentTuning);
      }
      return null;
    });
  }

  // The specs are cumulative by ordinal: 0 gives RESTRICTED only; 1 adds MODERN; 2 or more also
  // adds COMPATIBLE. Order sets OkHttp's fallback order, strictest first. CLEARTEXT lets the
  // insecure mode reach plain http:// addresses.
  private List<ConnectionSpec> getConnectionSpecs()
  {
    List<ConnectionSpec> connectionSpecs = new ArrayList<>();
    connectionSpecs.add(ConnectionSpec.CLEARTEXT);
    connectionSpecs.add(ConnectionSpec.RESTRICTED_TLS);
    // Example: ordinal 1 yields CLEARTEXT, RESTRICTED_TLS, MODERN_TLS.
    if(getTlsConnectionSpec().getOrdinal() >= BOkHttpConnectionsSpec.MODERN)
    {
      connectionSpecs.add(ConnectionSpec.MODERN_TLS);
    }
    if(getTlsConnectionSpec().getOrdinal() >= BOkHttpConnectionsSpec.COMPATIBLE)
    {
      connectionSpecs.add(ConnectionSpec.COMPATIBLE_TLS);
    }
    return connectionSpecs;
  }

  private static SSLSocketFactory getSocketFactory()
    throws IOException
  {
    try
    {
      // The service is looked up by type name on every call; any failure, such as a missing
      // service or failed cast, is rethrown as IOException carrying only the message.
      ICryptoManager cryptoService = (ICryptoManager) Sys.getService(Sys.getType("platCrypto:CertManagerService"));
      return (SSLSocketFactory) cryptoService.getClientSocketFactory(ClientTlsParameters.DEFAULT);
    }

    catch (Exception e)
    {
      throw new IOException("Unable to get cryptoService instance: " + e.getMessage());
    }
  }

  // The argument is ignored.
  private static Authenticator getOkHttpAuthenticator(BAbstractHttpAuth authenticator)
  {
    // no OkHttp-level authenticator is used; authorization is applied per request
    return null;
  }

  // Static, so the lock is shared by all instances.
  private static final Object MUTEX = new Object();

  private static final List<Protocol> ALL_PROTOCOLS = Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2);
  private static final List<Protocol> LEGACY_PROTOCOLS = Collections.singletonList(Protocol.HTTP_1_1);
}
