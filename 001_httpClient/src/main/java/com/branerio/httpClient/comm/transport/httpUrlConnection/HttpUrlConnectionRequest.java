/*
 * Request built on HttpURLConnection. applyAddress, applyHeaders, applyAuthenticator and
 * applyTuningPolicy only store their argument. applyData must come last, as
 * HttpRequestInstance.apply arranges; it uses all of them to open and configure the connection and
 * keeps the body for the transport. The connection is opened but not connected here;
 * BUrlConnectionHttpTransport connects, writes the body and reads the reply.
 */
package com.branerio.httpClient.comm.transport.httpUrlConnection;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.comm.transport.HttpRequestInstance;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.auth.BAuthorizationHeaderScheme;
import com.branerio.httpClient.datatypes.auth.BNoHttpAuth;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

/**
 * An implementation of a request instance that handles an {@link HttpURLConnection}.
 */
public class HttpUrlConnectionRequest extends HttpRequestInstance
{
    /**
     * Package-private, so instances come from within this package, such as through
     * BUrlConnectionHttpTransport.createNewRequest.
     */
    HttpUrlConnectionRequest(BIHttpCommClient client)
    {
        super(client);
    }

    @Override
    public HttpRequestInstance applyAddress(BHttpAddress address)
    {
        this.address = address;
        return this;
    }

    @Override
    public HttpRequestInstance applyData(BHttpRequestMethod method, BHttpParameters parameters, BRequestBody requestBody) throws HttpCommException
    {
        this.requestBody = requestBody;
        try
        {
            // The URL is built from the address, method and parameters; openConnection only
            // creates the connection object, with no network contact yet.
            URL url = address.getUrl(method, parameters);
            this.connection = (HttpURLConnection) url.openConnection();
            // Upper-cased because setRequestMethod accepts only upper-case method names. Any other
            // name throws ProtocolException, an IOException caught below.
            this.connection.setRequestMethod(method.getTag().toUpperCase());

            // Every prepared header becomes a request property, including those the authenticator
            // appended in apply.
            this.headers.asMap().forEach((k, v) -> this.connection.setRequestProperty(k, v));

            // Header schemes get an Authorization header and BNoHttpAuth adds nothing. Any other
            // authenticator configures this request itself through apply.
            if (this.authenticator.getType().is(BAuthorizationHeaderScheme.TYPE))
            {
                HttpUrlConnectionUtil.applyAuthHeader(this.connection, this.authenticator.as(BAuthorizationHeaderScheme.class));
            }
            else if (!this.authenticator.getType().is(BNoHttpAuth.TYPE))
            {
                //other authenticators configure the request themselves
                this.authenticator.apply(this);
            }
            // A null policy leaves the connection's own defaults in place.
            HttpUrlConnectionUtil.applyTuningPolicy(this.policy, this.connection);

            if (method == BHttpRequestMethod.post || method == BHttpRequestMethod.put)
            {
                if (requestBody != null)
                {
                    // Content-Type is set only for a non-empty type; a POST or PUT with no body
                    // only logs a warning and is still configured.
                    String contentType = requestBody.getLatestContentType();
                    if ((contentType != null) && !contentType.isEmpty())
                    {
                        this.connection.setRequestProperty("Content-Type", contentType);
                    }
                }
                else
                {
                    Log.logWarning(log, "No Payload found", parameters);
                }
            }
            return this;
        }
        catch (IOException ioEx)
        {
            // Covers failures from opening the connection and setting the method, keeping the
            // IOException as the cause.
            throw new HttpCommException("Error configuring HttpUrlConnection: " + ioEx.getMessage(), ioEx);
        }
    }

    @Override
    public HttpRequestInstance applyHeaders(BHttpHeaders headers)
    {
        this.headers = headers;
        return this;
    }

    @Override
    public HttpRequestInstance applyAuthenticator(BAbstractHttpAuth authenticator)
    {
        this.authenticator = authenticator;
        return this;
    }

    @Override
    public HttpRequestInstance applyTuningPolicy(BHttpTuningPolicy tuningPolicy)
    {
        this.policy = tuningPolicy;
        return this;
    }

    @Override
    public String identifierForLogs()
    {
        // Valid only after applyAddress has stored an address.
        return this.address.identifierForLogs();
    }

    public HttpURLConnection getConnection()
    {
        // Null until applyData has run.
        return this.connection;
    }

    public BRequestBody getRequestBody()
    {
        return this.requestBody;
    }


    private BRequestBody requestBody;
    private BAbstractHttpAuth authenticator;
    private BHttpTuningPolicy policy;
    private BHttpHeaders headers;
    private BHttpAddress address;
    private HttpURLConnection connection;

    protected static final Logger log = BAbstractHttpTransport.TRANSPORT_LOG;

}
