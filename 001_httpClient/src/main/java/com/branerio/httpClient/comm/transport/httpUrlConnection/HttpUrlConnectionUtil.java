/*
 * Static helpers used by HttpUrlConnectionRequest while configuring a connection and by
 * BUrlConnectionHttpTransport while sending. They decide and write the request body, set the
 * streaming mode, apply timeouts and flags from the tuning policy, and add the Authorization
 * header. They also produce FINEST debug output. All of them log to the transport logger.
 */
package com.branerio.httpClient.comm.transport.httpUrlConnection;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BAuthorizationHeaderScheme;
import com.branerio.httpClient.datatypes.enums.BHttpStreamingMode;
import com.branerio.httpClient.datatypes.payload.BHttpStreamingConfig;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection of methods that are largely created for tidiness.
 */
public final class HttpUrlConnectionUtil
{
    private HttpUrlConnectionUtil() {}

    //post the request body if necessary
    static void addPostData(HttpURLConnection conn, BRequestBody requestBody) throws IOException
    {
        // The same POST or PUT with a body rule that sendWithRetries uses to enable output, so
        // data is written only to a connection prepared for it.
        if (requiresRequestBody(conn) && requestBody != null)
        {
            Log.logFine(log, "HttpUrlConnection attempting to add data", requestBody);
            // Both streams are closed by try-with-resources even if copying fails. Copying runs in
            // chunks of the body's write buffer size; for example, a 10000-byte source with a
            // 4096-byte buffer is written as 4096, 4096 and 1808 bytes.
            try (OutputStream out = conn.getOutputStream())
            {
                try (InputStream source = requestBody.getSource().getStream())
                {
                    byte [] buf = new byte [ requestBody.getWriteBufferSize() ];
                    int length;
                    while ((length = source.read(buf)) > 0)
                    {
                        out.write(buf, 0, length);
                    }
                }
            }
        }
    }

    static boolean requiresRequestBody(HttpURLConnection conn)
    {
        // Compared case-insensitively; every other method, such as DELETE, sends no body.
        return ("POST".equalsIgnoreCase(conn.getRequestMethod())
                || "PUT".equalsIgnoreCase(conn.getRequestMethod()));
    }

    static void setContentLength(HttpURLConnection conn, BHttpStreamingConfig config, long sourceLength)
    {
        BHttpStreamingMode streamingMode = config.getStreamingMode();
        // Chunked mode uses the configured chunk length, while fixed mode promises exactly
        // sourceLength bytes. Any other mode sets nothing, and HttpURLConnection then buffers the
        // whole body before sending.
        if (BHttpStreamingMode.chunked.equals(streamingMode))
        {
            int length = config.getChunkLength();
            Log.logFine(log, () -> "HttpUrlConnection chunked streaming length: " + length, config);
            conn.setChunkedStreamingMode(length);
        }
        else if (BHttpStreamingMode.fixed.equals(streamingMode))
        {
            Log.logFine(log, () -> "HttpUrlConnection fixed streaming length: " + sourceLength, config);
            conn.setFixedLengthStreamingMode(sourceLength);
        }
    }

    static void applyTuningPolicy(BHttpTuningPolicy tuningPolicy, HttpURLConnection conn)
    {
        if (tuningPolicy != null)
        {
            // Millisecond timeouts are cast to int, and HttpURLConnection treats zero as no
            // timeout; user interaction is always turned off.
            conn.setConnectTimeout((int)tuningPolicy.getConnectTimeout().getMillis());
            conn.setReadTimeout((int)tuningPolicy.getReadTimeout().getMillis());
            conn.setUseCaches(tuningPolicy.getUseCaches());
            conn.setInstanceFollowRedirects(tuningPolicy.getFollowRedirects());
            conn.setAllowUserInteraction(false);
        }
    }

    static void applyAuthHeader(HttpURLConnection conn, BAuthorizationHeaderScheme auth)
    {
        // The header value is read and set inside doPrivileged, so it runs with this code's own
        // permissions rather than those of its callers.
        AccessController.doPrivileged((PrivilegedAction<Void>) () ->
        {
            conn.setRequestProperty("Authorization", auth.getAuthHeaderValue());
            return null;
        });
    }

    static void printConnDebug(HttpURLConnection conn, BIHttpCommClient client)
    {
        // The string is built only when FINEST is enabled, and headers pass through
        // safeHeadersForLogging first. Any exception is logged as a warning rather than thrown, so
        // debug output cannot stop a send.
        if (log.isLoggable(Level.FINEST))
        {
            try
            {
                StringBuilder debug = new StringBuilder()
                        .append("Configured HTTP Connection:[ ").append('\n')
                        .append(conn.getURL()).append('\n')
                        .append(conn.getRequestMethod()).append('\n')
                        .append(HttpClientUtils.safeHeadersForLogging(conn.getRequestProperties())).append('\n');
                Log.logFinest(log, debug.toString(), client);
            }
            catch (Exception ex)
            {
                Log.logStack(Level.WARNING, log, "Could not build conn debug string", ex, client);
            }
        }
    }

    private static final Logger log = BAbstractHttpTransport.TRANSPORT_LOG;
}
