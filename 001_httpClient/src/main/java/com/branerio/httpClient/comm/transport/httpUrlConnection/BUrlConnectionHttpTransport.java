/*
 * Sends requests through java.net.HttpURLConnection. createNewRequest gives a request that, once
 * applied, holds an opened but unconnected connection. sendInternal connects it, writes the body
 * and reads the response as a string, then disconnects on every path. It turns the outcome into a
 * good or failed HttpCommResponse. The streamingConfig slot decides how a request body is
 * streamed, and a 401 reply is only logged, never answered.
 */
package com.branerio.httpClient.comm.transport.httpUrlConnection;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.client.ResponseHeaders;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.exception.HttpCommRuntimeException;
import com.branerio.httpClient.datatypes.payload.BHttpStreamingConfig;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.InputStreamUtil;
import com.branerio.httpClient.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
        name = "streamingConfig",
        type = "BHttpStreamingConfig",
        defaultValue = "new BHttpStreamingConfig()"
)
/*
This doesn't handle authentication challenges.
 */
public class BUrlConnectionHttpTransport extends BAbstractHttpTransport<HttpUrlConnectionRequest>
{
    public BHttpStreamingConfig getStreamingConfig() { return (BHttpStreamingConfig)get(streamingConfig); }
    public void setStreamingConfig(BHttpStreamingConfig v) { set(streamingConfig, v, null); }
    /** Slot for the {@code streamingConfig} property. */
    public static final Property streamingConfig = newProperty(0, new BHttpStreamingConfig(), null);

    /**
     * Creates a request instance bound to the given client.
     *
     * @return HttpUrlConnectionRequest the new request
     */
    @Override
    public HttpUrlConnectionRequest createNewRequest(BIHttpCommClient client)
    {
        // The new request has no connection until the applyData step of its apply() has run.
        return new HttpUrlConnectionRequest(client);
    }

    @Override
    protected HttpCommResponse sendInternal(BIHttpCommClient client, HttpUrlConnectionRequest request, BAbstractHttpAuth authenticator)
    {
        // Defaults kept when nothing else is learned: code -1 and empty result and fault.
        boolean failed = false;
        String result = "";
        String fault = "";
        Exception exception = null;
        int responseCode = -1;
        HttpURLConnection conn = request.getConnection();
        ResponseHeaders responseHeaders;

        try
        {
            // Any exception, including HttpCommRuntimeException from the retry loop or from
            // reading, is kept for the failed response and not rethrown.
            result = this.sendWithRetries(conn, client, request.getRequestBody());
        }
        catch (Exception ex)
        {
            exception = ex;
            failed = true;
        }
        finally
        {
            // Headers and code are read in finally so they are captured after success and failure
            // alike.
            responseHeaders = new ResponseHeaders(conn.getHeaderFields());
            try
            {
                // If reading the code throws, the code stays -1 and this IOException replaces any
                // exception kept from the send.
                responseCode = conn.getResponseCode();//get the code
            }
            catch (IOException ioe)
            {
                exception = ioe;
            }
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                Log.logWarning(TRANSPORT_LOG, "HTTP Url Connection transport currently does not handle authentication challenges", client);
            }
            // A send that threw nothing still counts as failed when isSuccessResponse rejects the
            // code.
            failed |= !HttpCommResponse.isSuccessResponse(responseCode);
            if (failed)
            {
                try
                {
                    // For a failure the error stream's text replaces result; if reading it throws,
                    // its message becomes fault instead.
                    result = InputStreamUtil.streamToString(conn.getErrorStream());
                    Log.logFine(TRANSPORT_LOG, "Error Stream:" + result, client);
                }
                catch (IOException ioEx)
                {
                    fault = ioEx.getMessage();
                }
            }
            // Disconnect comes after the error stream is read, since reading it needs the open
            // connection.
            conn.disconnect();
        }
        return failed
                ? HttpCommResponse.makeFailed(result, responseCode, responseHeaders, fault, exception)
                : HttpCommResponse.makeGood(result, responseCode, responseHeaders);
    }

    private String sendWithRetries(HttpURLConnection conn, BIHttpCommClient client, BRequestBody requestBody)
    {
        boolean retryOnConnectionFailure = client.getHttpTuningPolicy().getRetryOnConnectionFailure();
        Exception lastFail = null;

        // One attempt, or two when the tuning policy asks to retry on connection failure.
        int attempts = retryOnConnectionFailure ? 2 : 1;

        // For example, with retry on, an IOException from connecting or writing the body on
        // attempt 1 is logged and attempt 2 follows; a second IOException ends the loop.
        for (int attempt = 1; attempt <= attempts; attempt++)
        {
            Log.logFine(TRANSPORT_LOG, "Attempting connect attempt " + attempt + " of " + attempts, client);

            try
            {
                // Streaming mode must be set before connect, so only on the first attempt: a connection
                // that connected then refuses it. Only POST and PUT with a request body send one.
                if (attempt == 1 && HttpUrlConnectionUtil.requiresRequestBody(conn) && requestBody != null)
                {
                    conn.setDoOutput(true);
                    HttpUrlConnectionUtil.setContentLength(conn, this.getStreamingConfig(), requestBody.getSource().length());
                }
                HttpUrlConnectionUtil.printConnDebug(conn, client);
                conn.connect();
                HttpUrlConnectionUtil.addPostData(conn, requestBody);
            }
            catch (IOException ioEx)
            {
                Log.logStack(Level.FINE, TRANSPORT_LOG, "Could not connect to " + conn.getURL(), ioEx, client);
                lastFail = ioEx;
                continue;
            }
            // Returns after the first attempt that connects and sends. Read errors arrive as
            // HttpCommRuntimeException, which this loop does not catch, so they are never retried.
            return getResponseFromConnection(conn);
        }

        String retriesUp = "Attempts exceeded (" + attempts + ") accessing " + conn.getURL();
        Log.logFine(TRANSPORT_LOG, retriesUp, client);
        // The IOException from the last attempt becomes the cause.
        throw new HttpCommRuntimeException(retriesUp, lastFail);
    }

    private static String getResponseFromConnection(HttpURLConnection conn)
    {
        String response;
        try
        {
            // HttpURLConnection's getInputStream throws for error status codes. That exception
            // becomes an HttpCommRuntimeException here, and sendInternal then reads the error
            // stream instead.
            response = InputStreamUtil.streamToString(conn.getInputStream());
        }
        catch (IOException ioEx)
        {
            throw new HttpCommRuntimeException("Error reading response", ioEx);
        }
        return response;
    }

    //Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BUrlConnectionHttpTransport.class);

}
