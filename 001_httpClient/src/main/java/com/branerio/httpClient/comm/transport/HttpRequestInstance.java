/*
 * Base for one outgoing request, bound for its whole life to the client it was made for. apply()
 * collects prepared parameters and headers from the client and the authenticator config from the
 * transport. It rejects header-based authentication over an insecure address. It then drives the
 * subclass through applyAddress, applyHeaders, applyAuthenticator, applyTuningPolicy and finally
 * applyData with the prepared body. Subclasses keep what each step hands them and build their
 * underlying request from it; the transport's send later checks that the request's client is the
 * one it was given.
 */
package com.branerio.httpClient.comm.transport;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.auth.BAuthorizationHeaderScheme;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.payload.BAbstractPayloadSource;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.HttpConsumable;
import com.branerio.httpClient.util.ILoggable;
import com.branerio.httpClient.util.Log;

public abstract class HttpRequestInstance implements ILoggable, HttpConsumable
{
    protected HttpRequestInstance(BIHttpCommClient client)
    {
        this.client = client;
    }

    public abstract HttpRequestInstance applyAddress(BHttpAddress address) throws HttpCommException;

    public abstract HttpRequestInstance applyHeaders(BHttpHeaders headers) throws HttpCommException;

    public abstract HttpRequestInstance applyAuthenticator(BAbstractHttpAuth authenticator) throws HttpCommException;

    public abstract HttpRequestInstance applyTuningPolicy(BHttpTuningPolicy tuningPolicy) throws HttpCommException;

    public abstract HttpRequestInstance applyData(BHttpRequestMethod method, BHttpParameters parameters, BRequestBody requestBody) throws HttpCommException;

    public final HttpRequestInstance apply(BIHttpCommClientTransport transport, BIHttpCommClientWrite write) throws HttpCommException
    {
        // Parameters and headers both pass through prepareForSend before reaching the subclass,
        // while the authenticator comes from the transport, not the client.
        BHttpParameters params = this.client.getParameters().prepareForSend().as(BHttpParameters.class);
        BAbstractHttpAuth authenticator = transport.getAuthenticator().getConfig();
        BHttpHeaders preparedHeaders = this.client.getHeaders().prepareForSend().as(BHttpHeaders.class);
        // The authenticator adds its own headers here, before applyHeaders, so they travel with
        // the rest of the request headers.
        authenticator.appendHeaders(preparedHeaders);
        // verify runs first so the HTTPS check fails before any address or connection work.
        // applyData comes last because subclasses may depend on what the earlier steps stored.
        // initPayload is evaluated as applyData's argument, after the other steps have run.
        return this.verify(client, transport).applyAddress(client.getAddress())
                .applyHeaders(preparedHeaders)
                .applyAuthenticator(authenticator)
                .applyTuningPolicy(client.getHttpTuningPolicy())
                .applyData(client.getMethod(), params, this.initPayload(write));
    }

    /**
     * Prepares the request body of the given write for sending and calculates its
     * content type header. Returns null when there is no write.
     */
    public BRequestBody initPayload(BIHttpCommClientWrite write)
    {
        // A null write yields a null body, so every applyData implementation must accept a null
        // requestBody.
        if (write != null)
        {
            BRequestBody requestBody = write.getRequestBody();
            BAbstractPayloadSource source = requestBody.getSource();
            // The source is prepared before the content type is calculated, and both happen before
            // the transport reads the body.
            source.prepareToSend();
            requestBody.getContentTypeHeader().calculate();
            Log.logFine(Log.MAIN_LOGGER, () -> String.format("payload: [%s]", source.identifierForLogs()), write);
            return requestBody;
        }
        return null;
    }

    //Authorization header schemes are refused over insecure connections
    public HttpRequestInstance verify(BIHttpCommClient client, BIHttpCommClientTransport transport) throws HttpCommException
    {
        // For example, insecure mode with any subtype of BAuthorizationHeaderScheme throws "<type
        // name> requires HTTPS". Secure mode, or any other authenticator, passes and returns this
        // for chaining.
        if (client.getAddress().getMode() == BHttpMode.insecure
                && transport.getAuthenticator().getConfig().getType().is(BAuthorizationHeaderScheme.TYPE))
        {
            throw new HttpCommException(transport.getAuthenticator().getConfig().getType().getTypeName() + " requires HTTPS");
        }
        return this;
    }

    public BIHttpCommClient getClient()
    {
        return this.client;
    }

    /**
     * Fixed at construction; send compares it with its own client argument to reject a request
     * used with a different client.
     */
    private final BIHttpCommClient client;

}
