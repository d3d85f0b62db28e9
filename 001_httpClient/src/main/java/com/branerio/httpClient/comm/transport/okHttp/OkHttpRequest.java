/*
 * Adapts the transport's generic request steps to an OkHttp Request.Builder. The transport calls
 * the apply methods to store the address, set URL, method and body, add headers and Authorization,
 * and choose cache control. BOkHttpTransport then calls getRequest to build the request.
 * applyAddress must run before applyData and identifierForLogs, since both read the stored
 * address.
 */
package com.branerio.httpClient.comm.transport.okHttp;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.comm.transport.HttpRequestInstance;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.auth.BAuthorizationHeaderScheme;
import com.branerio.httpClient.datatypes.auth.BBasicHttpAuth;
import com.branerio.httpClient.datatypes.auth.BNoHttpAuth;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.payload.BAbstractPayloadSource;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BUsernameAndPassword;

import okhttp3.CacheControl;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * OkHttp.OkHttpRequest wraps an OkHttp request builder
 *
 */
public class OkHttpRequest
  extends HttpRequestInstance
{
  /**
   * Package-private; instances come from BOkHttpTransport.createNewRequest.
   */
  OkHttpRequest(BIHttpCommClient client)
  {
    super(client);
  }

  @Override
  public HttpRequestInstance applyAddress(BHttpAddress address)
  {
    this.address = address;
    //can't commit to a method here so we'll handle that in applyData
    return this;
  }

  @Override
  public HttpRequestInstance applyData(BHttpRequestMethod method, BHttpParameters parameters, BRequestBody requestBody)
    throws HttpCommException
  {
    try
    {
      // The address computes the URL from both the method and the parameters.
      builder.url(address.getUrl(method, parameters));
      // Methods other than GET, PUT and POST set no builder method, so the builder keeps its
      // default of GET.
      switch (method.getOrdinal())
      {
        case BHttpRequestMethod.GET:
        {
          //"get" is also the default method on builder
          builder.get();
          break;
        }

        case BHttpRequestMethod.PUT:
        case BHttpRequestMethod.POST:
        {
          // A missing body is only logged as a warning, not raised as an error.
          if (requestBody != null)
          {
            String contentType = requestBody.getLatestContentType();
            // An empty or null content type is sent with no media type. A malformed one makes
            // MediaType.get throw IllegalArgumentException, which the catch below reports.
            MediaType mediaType = (contentType != null && !contentType.isEmpty()) ? MediaType.get(contentType) : null;
            // The body is not read here; it is streamed from the payload source when OkHttp writes
            // the request.
            RequestBody body = streamBody(mediaType, requestBody.getSource(), requestBody.getWriteBufferSize());
            if (method.getOrdinal() == BHttpRequestMethod.POST)
            {
              builder.post(body);
            }
            else
            {
              builder.put(body);
            }
          }
          else
          {
            Log.logWarning(log, "No Payload found", parameters);
          }
          break;
        }
      }
    }
    catch (MalformedURLException malformed)
    {
      String err = HttpClientUtils.LEX.get("err.http.transport.malformed");
      Log.logStack(Level.WARNING, log, err, malformed, parameters);
      throw new HttpCommException(err, malformed);
    }
    catch (IllegalArgumentException invalid)
    {
      // Also covers URLs rejected by builder.url and methods refused by the builder; the exception
      // message becomes the HttpCommException message.
      Log.logStack(Level.WARNING, log, invalid.getMessage(), invalid, parameters);
      throw new HttpCommException(invalid.getMessage(), invalid);
    }

    return this;
  }

  public static RequestBody streamBody(MediaType contentType, BAbstractPayloadSource payloadSource, int bufferSize)
  {
    // writeTo calls getStream anew on every invocation, so each write of the body reads the
    // payload source again from its stream.
    return new RequestBody()
    {
      @Override
      public MediaType contentType()
      {
        return contentType;
      }

      @Override
      public long contentLength()
      {
        return payloadSource.length();
      }

      @Override
      public void writeTo(BufferedSink sink)
        throws IOException
      {
        long read = 0;
        try (Source source = Okio.source(payloadSource.getStream()))
        {
          // Okio returns -1 at end of stream. Example: bufferSize 8192 and a 10000-byte payload
          // read 8192, then 1808, then -1, and only the first two are written.
          while (read != -1)
          {
            // sink.write moves exactly read bytes out of the buffer, leaving it empty before the
            // next pass.
            Buffer buffer = new Buffer();
            read = source.read(buffer, bufferSize);
            if (read > -1)
            {
              sink.write(buffer, read);
            }
          }
        }
      }
    };
  }

  @Override
  public HttpRequestInstance applyHeaders(BHttpHeaders headers)
  {
    // addHeader appends, so values already on the builder under the same name are kept;
    // Authorization uses header, which replaces.
    headers.asMap().forEach(builder::addHeader);
    return this;
  }

  @Override
  public HttpRequestInstance applyAuthenticator(BAbstractHttpAuth authenticator)
    throws HttpCommException
  {
    // Checks run in order with is, which also matches subtypes, so a subtype of an earlier branch
    // never reaches a later one.
    if (authenticator.getType().is(BBasicHttpAuth.TYPE))
    {
      BUsernameAndPassword upw = ((BBasicHttpAuth) authenticator).getUsernameAndPassword();
      // Credentials.basic encodes "user:password" as a Basic header value.
      String credential = Credentials.basic(upw.getUsername(), upw.getPassword().getValue());
      builder.header("Authorization", credential);
    }
    else if (authenticator.getType().is(BAuthorizationHeaderScheme.TYPE))
    {
      // The header value is computed under doPrivileged with this code's permissions.
      AccessController.doPrivileged((PrivilegedAction<Void>) () ->
      {
        builder.header("Authorization", authenticator.as(BAuthorizationHeaderScheme.class)
          .getAuthHeaderValue());
        return null;
      });
    }
    else if (authenticator.getType().is(BNoHttpAuth.TYPE))
    {
      // no authorization to apply
    }
    else
    {
      // Any other scheme applies itself to this request through its own apply method.
      authenticator.apply(this);
    }
    return this;
  }

  @Override
  public HttpRequestInstance applyTuningPolicy(BHttpTuningPolicy policy)
  {
    //without caches, force a network response
    builder.cacheControl(policy.getUseCaches()
                           ? new CacheControl.Builder().build()
                           : CacheControl.FORCE_NETWORK);
    return this;
  }

  @Override
  public String identifierForLogs()
  {
    return address.identifierForLogs();
  }

  Request getRequest()
  {
    // Each call builds a new Request; OkHttp's build needs the URL that applyData sets.
    return builder.build();
  }

  /**
   * Accumulates settings across all apply calls on this instance.
   */
  private final Request.Builder builder = new Request.Builder();

  protected static final Logger log = BAbstractHttpTransport.TRANSPORT_LOG;

  private BHttpAddress address;
}
