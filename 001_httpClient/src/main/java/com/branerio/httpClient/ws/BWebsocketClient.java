/*
 * Niagara component that keeps one WebSocket client session to a configured address, sends the
 * request body as messages and records the messages it receives. Actions run on a thread pool
 * through post; connect and send open the session lazily under sessionMutex, and the session
 * reports back through the WebsocketCallbacks methods, which set the connected flag, metrics and
 * health. Payloads up to MAX_QUEUE_ITEM_LENGTH and every incoming message pass through two
 * EngineCycleQueue instances created in started. The queue consumer methods update the
 * last-message properties, fire the messageSent and messageReceived topics and notify consumers
 * through HttpClientUtils; larger payloads are streamed straight to the session. The queues exist
 * only when running in a station, and stopped disconnects the session before stopping them.
 */
package com.branerio.httpClient.ws;

import com.branerio.httpClient.BHttpClientGlobalCapacityExt;
import com.branerio.httpClient.BHttpClientService;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.auth.BHttpAuthenticator;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.payload.BRequestBody;
import com.branerio.httpClient.util.HttpClientRegister;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.InputStreamUtil;
import com.branerio.httpClient.util.LicenseUtil;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ThreadPool;
import com.branerio.httpClient.util.queue.EngineCycleQueue;
import com.branerio.httpClient.ws.jetty.JettyWebsocketClientSession;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraTopics;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * The slot code between the tag markers below mirrors these declarations; the health slot defaults
 * to a BWebsocketHealth, which getWsMetrics depends on.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true"),
        @NiagaraProperty(name = "proxy", type = "BHttpClientGlobalCapacityExt", defaultValue = "new BHttpClientGlobalCapacityExt()", flags = Flags.HIDDEN),
        @NiagaraProperty(name = "health", type = "BHttpResponseHealth", defaultValue = "new BWebsocketHealth()"),
        @NiagaraProperty(name = "address", type = "BHttpAddress", defaultValue = "new BHttpAddress()"),
        @NiagaraProperty(name = "headers", type = "BHttpHeaders", defaultValue = "new BHttpHeaders()"),
        @NiagaraProperty(name = "config", type = "BWebsocketConfig", defaultValue = "new BWebsocketConfig()"),
        @NiagaraProperty(name = "authenticator", type = "BHttpAuthenticator", defaultValue = "new BHttpAuthenticator()"),
        @NiagaraProperty(name = "requestBody", type = "BRequestBody", defaultValue = "new BRequestBody()"),
        @NiagaraProperty(name = "connected", type = "boolean", defaultValue = "false", flags = Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT),
        @NiagaraProperty(name = "lastConnected", type = "BAbsTime", defaultValue = "BAbsTime.DEFAULT", flags = Flags.READONLY),
        @NiagaraProperty(name = "lastSentMessage", type = "String", defaultValue = "BString.DEFAULT", facets = @Facet(name = "\"multiLine\"", value = "true"), flags = 65547),
        @NiagaraProperty(name = "lastSentTime", type = "BAbsTime", defaultValue = "BAbsTime.DEFAULT", flags = Flags.READONLY),
        @NiagaraProperty(name = "lastReceivedMessage", type = "String", defaultValue = "BString.DEFAULT", facets = @Facet(name = "\"multiLine\"", value = "true"), flags = 65547),
        @NiagaraProperty(name = "lastReceivedTime", type = "BAbsTime", defaultValue = "BAbsTime.DEFAULT", flags = Flags.READONLY),
        @NiagaraProperty(name = "outgoingQueueSize", type = "int", defaultValue = "0", flags = 65551),
        @NiagaraProperty(name = "incomingQueueSize", type = "int", defaultValue = "0", flags = 65551),
})
@NiagaraTopics({
        // messageSent fires after a successful send in sendOutgoingMessage, and messageReceived
        // fires as each incoming message leaves the incoming queue; both carry the message text as
        // a BString.
        @NiagaraTopic(name = "messageSent", eventType = "BString"),
        @NiagaraTopic(name = "messageReceived", eventType = "BString")
})
@NiagaraActions({
        // All three actions are ASYNC, so invoking them goes through post and runs on the shared
        // ThreadPool instead of the caller's thread.
        @NiagaraAction(name = "connect", flags = Flags.ASYNC),
        @NiagaraAction(name = "disconnect", flags = Flags.ASYNC),
        @NiagaraAction(name = "send", flags = Flags.ASYNC)
})
public class BWebsocketClient extends BComponent implements BIHttpCommClient, BIHttpCommClientWrite, WebsocketCallbacks
{
    /*- enabled tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property enabled = newProperty(0, true, null);
    public boolean getEnabled() {
        return getBoolean(enabled);
    }
    // Changing this while running reaches changed: enabling may send, disabling closes the
    // session.
    public void setEnabled(boolean v) {
        setBoolean(enabled, v, null);
    }
    /*- enabled tag end -*/

    /*- proxy tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property proxy = newProperty(Flags.HIDDEN, new BHttpClientGlobalCapacityExt(), null);
    public BHttpClientGlobalCapacityExt getProxy() {
        return (BHttpClientGlobalCapacityExt)get(proxy);
    }
    public void setProxy(BHttpClientGlobalCapacityExt v) {
        set(proxy, v, null);
    }
    /*- proxy tag end -*/

    /*- health tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property health = newProperty(0, new BWebsocketHealth(), null);
    // Declared as BHttpResponseHealth, but getWsMetrics reads it as a BWebsocketHealth, the
    // default value, to reach the websocket metrics.
    @Override
    public BHttpResponseHealth getHealth() {
        return (BHttpResponseHealth)get(health);
    }
    @Override
    public void setHealth(BHttpResponseHealth v) {
        set(health, v, null);
    }
    /*- health tag end -*/

    /*- address tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property address = newProperty(0, new BHttpAddress(), null);
    // Host and port are checked by checkPermissions and handed to the session on connect; every
    // change while running is audited in changed.
    @Override
    public BHttpAddress getAddress() {
        return (BHttpAddress)get(address);
    }
    @Override
    public void setAddress(BHttpAddress v) {
        set(address, v, null);
    }
    /*- address tag end -*/

    /*- headers tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property headers = newProperty(0, new BHttpHeaders(), null);
    @Override
    public BHttpHeaders getHeaders() {
        return (BHttpHeaders)get(headers);
    }
    @Override
    public void setHeaders(BHttpHeaders v) {
        set(headers, v, null);
    }
    /*- headers tag end -*/

    /*- config tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property config = newProperty(0, new BWebsocketConfig(), null);
    // Queue caps, dequeue pacing, connection and send timeouts and the writeOnStart and
    // writeOnEnabled switches all come from here; the queue caps are re-read before every enqueue.
    public BWebsocketConfig getConfig() {
        return (BWebsocketConfig)get(config);
    }
    public void setConfig(BWebsocketConfig v) {
        set(config, v, null);
    }
    /*- config tag end -*/

    /*- authenticator tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property authenticator = newProperty(0, new BHttpAuthenticator(), null);
    public BHttpAuthenticator getAuthenticator() {
        return (BHttpAuthenticator)get(authenticator);
    }
    public void setAuthenticator(BHttpAuthenticator v) {
        set(authenticator, v, null);
    }
    /*- authenticator tag end -*/

    /*- requestBody tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property requestBody = newProperty(0, new BRequestBody(), null);
    @Override
    public BRequestBody getRequestBody() {
        return (BRequestBody)get(requestBody);
    }
    public void setRequestBody(BRequestBody v) {
        set(requestBody, v, null);
    }
    /*- requestBody tag end -*/

    /*- connected tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property connected = newProperty(Flags.SUMMARY | Flags.READONLY | Flags.TRANSIENT, false, null);
    // True only between sessionConnected and the next connectionDown or successful
    // disconnectSession; being transient it starts false on each load, and queueOutgoingMessage
    // refuses messages while it is false.
    public boolean getConnected() {
        return getBoolean(connected);
    }
    public void setConnected(boolean v) {
        setBoolean(connected, v, null);
    }
    /*- connected tag end -*/

    /*- lastConnected tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property lastConnected = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
    public BAbsTime getLastConnected() {
        return (BAbsTime)get(lastConnected);
    }
    public void setLastConnected(BAbsTime v) {
        set(lastConnected, v, null);
    }
    /*- lastConnected tag end -*/

    /*- lastSentMessage tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property lastSentMessage = newProperty(65547, BString.DEFAULT, BFacets.make("multiLine", true));
    // Holds the content taken from the event the session returned for the last successful send.
    public String getLastSentMessage() {
        return getString(lastSentMessage);
    }
    public void setLastSentMessage(String v) {
        setString(lastSentMessage, v, null);
    }
    /*- lastSentMessage tag end -*/

    /*- lastSentTime tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property lastSentTime = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
    public BAbsTime getLastSentTime() {
        return (BAbsTime)get(lastSentTime);
    }
    public void setLastSentTime(BAbsTime v) {
        set(lastSentTime, v, null);
    }
    /*- lastSentTime tag end -*/

    /*- lastReceivedMessage tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property lastReceivedMessage = newProperty(65547, BString.DEFAULT, BFacets.make("multiLine", true));
    // Also returned by getLastResponseBody, so callers asking this client for a response body get
    // the newest dequeued incoming message.
    public String getLastReceivedMessage() {
        return getString(lastReceivedMessage);
    }
    public void setLastReceivedMessage(String v) {
        setString(lastReceivedMessage, v, null);
    }
    /*- lastReceivedMessage tag end -*/

    /*- lastReceivedTime tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property lastReceivedTime = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
    public BAbsTime getLastReceivedTime() {
        return (BAbsTime)get(lastReceivedTime);
    }
    public void setLastReceivedTime(BAbsTime v) {
        set(lastReceivedTime, v, null);
    }
    /*- lastReceivedTime tag end -*/

    /*- outgoingQueueSize tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property outgoingQueueSize = newProperty(65551, 0, null);
    // Refreshed after each enqueue and as each message is dequeued, always read under the queue's
    // monitor.
    public int getOutgoingQueueSize() {
        return getInt(outgoingQueueSize);
    }
    public void setOutgoingQueueSize(int v) {
        setInt(outgoingQueueSize, v, null);
    }
    /*- outgoingQueueSize tag end -*/

    /*- incomingQueueSize tag start -*/
    @SuppressWarnings("java:S3008")
    public static final Property incomingQueueSize = newProperty(65551, 0, null);
    public int getIncomingQueueSize() {
        return getInt(incomingQueueSize);
    }
    public void setIncomingQueueSize(int v) {
        setInt(incomingQueueSize, v, null);
    }
    /*- incomingQueueSize tag end -*/

    /*- connect action start -*/
    @SuppressWarnings("java:S3008")
    public static final Action connect = newAction(Flags.ASYNC, null);
    // Posts the connect action; doConnect then opens the session if the client is enabled and
    // permitted.
    public void connect() {
        invoke(connect, null, null);
    }
    /*- connect action end -*/

    /*- disconnect action start -*/
    @SuppressWarnings("java:S3008")
    public static final Action disconnect = newAction(Flags.ASYNC, null);
    public void disconnect() {
        invoke(disconnect, null, null);
    }
    /*- disconnect action end -*/

    /*- send action start -*/
    @SuppressWarnings("java:S3008")
    public static final Action send = newAction(Flags.ASYNC, null);
    @Override
    public void send() {
        // Also reached from atSteadyState, changed and writeRequested; runs doSend on the thread
        // pool.
        invoke(send, null, null);
    }
    /*- send action end -*/

    /*- messageSent topic start -*/
    @SuppressWarnings("java:S3008")
    public static final Topic messageSent = newTopic(0, null);
    public void fireMessageSent(BString event) {
        fire(messageSent, event, null);
    }
    /*- messageSent topic end -*/

    /*- messageReceived topic start -*/
    @SuppressWarnings("java:S3008")
    public static final Topic messageReceived = newTopic(0, null);
    public void fireMessageReceived(BString event) {
        fire(messageReceived, event, null);
    }
    /*- messageReceived topic end -*/

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWebsocketClient.class);

    // Payloads whose length is at most 1024 * 1024 = 1,048,576 are read into a string and queued;
    // longer ones are streamed straight to the session on the action thread. The same value is the
    // limit handed to WsMessageEvent.outbound.
    public static final long MAX_QUEUE_ITEM_LENGTH = 1024 * 1024;
    // A fault text equal to this marks a disconnect as expected in connectionDown, so it is
    // recorded as down without the fault bit.
    public static final String DEFAULT_CLOSE_REASON = "NiagaraDisconnect";

    ////////////////////////////////////////////////////////////////
    // Component Interface
    ////////////////////////////////////////////////////////////////

    @Override
    public void started() {
        // Outside a station no queues are built and the client is not registered, so
        // queueOutgoingMessage then throws its no-queue IllegalStateException.
        if (Sys.isStation()) {
            // Each queue is named after the slot path, drains through the given method and starts
            // with the dequeue sleep and size cap read from config now.
            incomingQueue = new EngineCycleQueue<>(
                    getSlotPath().toString() + "/incomingQueue",
                    this::handleIncomingMessage,
                    getConfig().getSleepMillisBetweenDequeues(),
                    getConfig().getIncomingMessageQueueSize()
            );
            outgoingQueue = new EngineCycleQueue<>(
                    getSlotPath().toString() + "/outgoingQueue",
                    this::sendOutgoingMessage,
                    getConfig().getSleepMillisBetweenDequeues(),
                    getConfig().getOutgoingMessageQueueSize()
            );
            HttpClientRegister.registerClient(this);
        }
    }

    @Override
    public void atSteadyState() {
        // Sends once at steady state when writeOnStart is set; send connects first, so no separate
        // connect is needed.
        if (getEnabled() && getConfig().getWriteOnStart()) {
            send();
        }
    }

    @Override
    public void stopped() {
        // The session is closed with stopping=true before the queues are stopped and the client is
        // unregistered.
        if (Sys.isStation()) {
            // disconnect any open sessions
            disconnectSession(true);
            if (incomingQueue != null) {
                incomingQueue.stop();
            }
            if (outgoingQueue != null) {
                outgoingQueue.stop();
            }
            HttpClientRegister.unregisterClient(this);
        }
    }

    @Override
    public void changed(Property property, Context context) {
        // Ignored until the component is running, so slot values set before start trigger neither
        // a send, a disconnect nor an audit.
        if (isRunning()) {
            if (property.equals(enabled)) {
                // Enabling sends only when writeOnEnabled is set; disabling closes any open
                // session with stopping=false.
                if (getEnabled() && getConfig().getWriteOnEnabled()) {
                    send();
                } else if (!getEnabled()) {
                    disconnectSession(false);
                }
            }

            // Audit address changes
            if (property.equals(address)) {
                // Each address change is passed with its context to the audit helper.
                HttpClientUtils.auditAddressChange(getAddress(), context);
            }
        }
    }

    @Override
    public IFuture post(Action action, BValue argument, Context cx) {
        // Every ASYNC action lands here and is run by the shared ThreadPool, so doConnect,
        // doDisconnect and doSend run off the calling thread; sessionMutex and the queue monitors
        // serialize the shared state.
        return ThreadPool.post(this, action, argument, cx);
    }

    @Override
    public void writeRequested() {
        // A write request is handled exactly like the send action.
        send();
    }

    ////////////////////////////////////////////////////////////////
    // Actions
    ////////////////////////////////////////////////////////////////

    public void doConnect(Context cx) {
        // Connects only if enabled and the HTTP client service permits it; otherwise the action
        // does nothing.
        if (getEnabled() && BHttpClientService.permittedByService(this, cx)) {
            connectSession();
        }
    }

    public void doDisconnect() {
        // Disconnects with stopping=false, the same call used when the client is disabled.
        disconnectSession(false);
    }

    public void doSend(Context cx) {
        connectAndSend(cx);
    }

    // Connects if needed, then routes the payload: if its length is at most MAX_QUEUE_ITEM_LENGTH
    // it is read fully into a string and queued, otherwise it is streamed directly. Example: a
    // payload of length 2,000,000 exceeds 1,048,576, bypasses the queue and blocks this thread
    // until the send finishes or times out.
    private void connectAndSend(Context cx) {
        if (getEnabled() && BHttpClientService.permittedByService(this, cx)) {
            connectSession();
            try {
                if (getPayloadSource().length() <= MAX_QUEUE_ITEM_LENGTH) {
                    queueOutgoingMessage(InputStreamUtil.streamToString(getPayloadSource().getStream()));
                } else {
                    sendOutgoingMessage(getPayloadSource().getStream(), getPayloadSource().length());
                }
            } catch (Exception e) {
                // Queue errors, such as the not-connected IllegalStateException from
                // queueOutgoingMessage, fault the health and count one outgoing message not queued
                // (the false argument).
                getHealth().updateHealth(BStatus.fault, "Failed to queue outgoing message", e);
                getWsMetrics().messageNotQueued(false);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // Permissions
    ////////////////////////////////////////////////////////////////
    private void checkPermissions() {
        // When a SecurityManager is installed, checkConnect throws SecurityException if connecting
        // to the address's host and port is not allowed; connectSession calls this before the
        // license check and does not catch that exception.
        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkConnect(getAddress().getHostAddress(), getAddress().getPort());
        }
    }

    ////////////////////////////////////////////////////////////////
    // Functionality
    ////////////////////////////////////////////////////////////////

    private void disconnectSession(boolean stopping) {
        // Holding sessionMutex keeps a disconnect from interleaving with connectSession or a send
        // on another thread.
        synchronized (sessionMutex) {
            // A session that exists but is not connected is kept, and connectSession reuses it.
            if (this.session != null && session.isConnected()) {
                Log.logFine(WS_LOGGER, () -> "Disconnecting ws session (stopping:" + stopping + ')', this);
                try {
                    session.disconnect(stopping);
                    // The reference is cleared only after a clean disconnect; on HttpCommException
                    // the session and the connected flag stay as they are, so a later call can
                    // retry.
                    session = null;
                    setConnected(false);
                } catch (HttpCommException e) {
                    Log.logStack(Level.WARNING, WS_LOGGER, "Failed to disconnect", e, this);
                }
            }
        }
    }

    private void connectSession() {
        // Not running means stopped or not yet started; no session is created or touched.
        if (!isRunning()) {
            return;
        }

        checkPermissions();

        try {
            // A failed license check faults the health and returns before any session is created
            // or connected.
            LicenseUtil.licenseCheck();
        } catch (Exception e) {
            getHealth().updateHealth(
                    BStatus.fault,
                    "Licensed check fail",
                    e
            );
            return;
        }

        synchronized (sessionMutex) {
            // Created lazily once; init receives this component, which implements
            // WebsocketCallbacks, together with the config.
            if (session == null) {
                Log.logFine(WS_LOGGER, "Creating ws session", this);
                session = new JettyWebsocketClientSession();
                session.init(this, getConfig());
            }

            // A connected session is left alone, so repeated sends reuse one connection.
            if (!session.isConnected()) {
                try {
                    // The code returned by connect is stored in health; the connected flag itself
                    // is set only by sessionConnected.
                    int responseCode = session.connect(
                            getAddress(),
                            getHeaders(),
                            getAuthenticator().getConfig(),
                            getConfig().getConnectionAttemptTimeout().getMillis()
                    );
                    getHealth().setLastResponseCode(responseCode);
                } catch (HttpCommException e) {
                    // Passing -1 makes connectionDown take the code from the exception, and the
                    // metrics record a failed connection.
                    connectionDown("Session connection failed", -1, e);
                    getWsMetrics().connectionResult(false);
                }
            }
        }
    }

    // WEBSOCKET CALLBACKS
    @Override
    public void messageReceived(String sessionId, String incomingMessage) {
        Log.logFine(WS_LOGGER, () -> String.format(
                "Received %d bytes message from: %s",
                incomingMessage.getBytes(StandardCharsets.UTF_8).length,
                sessionId
        ), this);
        // The cap is re-read from config before each enqueue, so a changed
        // incomingMessageQueueSize applies without a restart.
        incomingQueue.setMaxQueueSize(getConfig().getIncomingMessageQueueSize());
        try {
            // On failure the message is not queued: health is faulted and the metrics count it
            // with true, the incoming flag.
            incomingQueue.performEnqueue(incomingMessage);
        } catch (Exception e) {
            getHealth().updateHealth(BStatus.fault, "Failed to queue incoming message", e);
            getWsMetrics().messageNotQueued(true);
        }
        // Read under the queue's monitor, the same lock handleIncomingMessage uses, so an enqueue
        // and a dequeue cannot write their counts out of order.
        synchronized (incomingQueue) {
            setIncomingQueueSize(incomingQueue.size());
        }
    }

    @Override
    public void onError(Exception cause) {
        // Errors only log, count in metrics and fault the health; the connected flag and session
        // are not changed here.
        Log.logStack(Level.SEVERE, WS_LOGGER, "WebSocket Error", cause, this);
        getWsMetrics().error();
        getHealth().updateHealth(BStatus.fault, "Ws error received", cause);
    }

    @Override
    public void sessionConnected(String sessionId) {
        Log.logFine(WS_LOGGER, () -> String.format("Connected to ws session: %s", sessionId), this);
        // The only place connected becomes true; it also stamps lastConnected, counts a successful
        // connection and clears the health fault.
        setConnected(true);
        setLastConnected(BAbsTime.now());
        getWsMetrics().connectionResult(true);
        getHealth().clearFault();
    }

    @Override
    public void sessionDisconnected(String sessionId, int statusCode, String fault, Exception exception) {
        Log.logFine(WS_LOGGER, () -> String.format("Connection to ws session closed: %s code: %d", sessionId, statusCode), this);
        // Every close reported by the session goes through connectionDown with its close code and
        // fault text.
        connectionDown(fault, statusCode, exception);
    }

    // Example: a failed connect passes -1 with an HttpCommException whose response code is 401, so
    // lastResponseCode becomes 401 and the status is down plus fault. A close with code 1000, or
    // with fault text NiagaraDisconnect, gives down only and counts as an expected disconnect.
    private void connectionDown(String fault, int statusCode, Exception exception) {
        setConnected(false);

        BStatus status = BStatus.down;
        // DOWN is ORed into the current status bits at once, keeping any bits already set, before
        // updateHealth applies the computed status.
        getHealth().setStatus(BStatus.make(getHealth().getStatus().getBits() | BStatus.DOWN));
        if (statusCode == -1 && exception instanceof HttpCommException) {
            // No status code given: take it from the exception
            statusCode = ((HttpCommException) exception).getResponseCode();
        }
        getHealth().setLastResponseCode(statusCode);

        // 1000 is the websocket normal closure code
        boolean expectedDisconnect = DEFAULT_CLOSE_REASON.equals(fault) || statusCode == 1000;
        if (!expectedDisconnect) {
            status = BStatus.make(status.getBits() | BStatus.FAULT);
        }

        // Metrics separate expected from unexpected disconnects with the same flag that decides
        // the fault bit.
        getWsMetrics().disconnected(expectedDisconnect);
        getHealth().updateHealth(status, fault, exception);
    }

    private void queueOutgoingMessage(String message) {
        // Both checks throw IllegalStateException, which connectAndSend catches and turns into a
        // health fault.
        if (outgoingQueue == null) {
            throw new IllegalStateException("Illegal state: no outgoing message queue available");
        } else if (!getConnected()) {
            throw new IllegalStateException("Illegal state: socket not connected, cannot queue message");
        }
        // The outgoing cap is re-read from config before each enqueue, as on the incoming side.
        outgoingQueue.setMaxQueueSize(getConfig().getOutgoingMessageQueueSize());
        outgoingQueue.performEnqueue(message);
        // Sizes are read and shown under the queue's lock, so an enqueue and a dequeue on another
        // thread cannot show theirs out of order.
        synchronized (outgoingQueue) {
            setOutgoingQueueSize(outgoingQueue.size());
        }
    }

    private void sendOutgoingMessage(String message) {
        // Called as a message leaves the queue, so the size shown drops with it.
        synchronized (outgoingQueue) {
            setOutgoingQueueSize(outgoingQueue.size());
        }
        // The length is the UTF-8 byte count, not the character count: "héllo" is 5 characters but
        // 6 bytes.
        sendOutgoingMessage(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)), message.getBytes(StandardCharsets.UTF_8).length);
    }

    // Sends one payload as an outbound WsMessageEvent and reports the outcome. The send runs
    // inside sessionMutex, so a connect or disconnect waits until it finishes or the
    // sendMessageTimeout expires. On failure the error is logged and health faulted; in both cases
    // consumers are updated with the event, which is marked succeeded only after a successful
    // send.
    private void sendOutgoingMessage(InputStream messageBytes, long length){
        Exception exception = null;
        WsMessageEvent messageEvent = WsMessageEvent.outbound(MAX_QUEUE_ITEM_LENGTH, messageBytes, length);
        synchronized (sessionMutex) {
            if (session != null && session.isConnected()) {
                try {
                    // The event returned by sendBytes replaces the original; its message content,
                    // not the input stream, feeds lastSentMessage and the messageSent topic.
                    messageEvent = session.sendBytes(messageEvent, getConfig().getSendMessageTimeout().getMillis());
                    setLastSentMessage(messageEvent.getMessageContent());
                    setLastSentTime(BAbsTime.now());
                    fireMessageSent(BString.make(messageEvent.getMessageContent()));
                    getHealth().clearFault();
                    messageEvent.succeeded();
                } catch (HttpCommException e) {
                    exception = e;
                }
            } else {
                // A missing or closed session is reported as an HttpCommException so it follows
                // the same logging and fault path as a failed send.
                exception = new HttpCommException("Bad state, no connected websocket session");
            }
        }
        if (exception != null) {
            Log.logStack(Level.SEVERE, WS_LOGGER, "Failed to send ws message", exception, this);
            getHealth().updateHealth(BStatus.fault, "Failed to send ws message", exception);
        } else {
            getHealth().clearFault();
        }
        // Runs after the mutex is released, so consumer work does not hold up connect, disconnect
        // or other sends.
        HttpClientUtils.updateConsumers(this, messageEvent);
    }

    private void handleIncomingMessage(String incomingMessage) {
        // Called as a message leaves the incoming queue, so the size shown drops with it.
        synchronized (incomingQueue) {
            setIncomingQueueSize(incomingQueue.size());
        }
        // Incoming messages are wrapped from the string without the length limit the outbound path
        // passes.
        WsMessageEvent messageEvent = WsMessageEvent.inbound(incomingMessage);
        setLastReceivedMessage(incomingMessage);
        setLastReceivedTime(BAbsTime.now());
        fireMessageReceived(BString.make(incomingMessage));
        // Consumers see each incoming message after the properties and topic are updated; the
        // health fault is cleared last.
        HttpClientUtils.updateConsumers(this, messageEvent);
        getHealth().clearFault();
    }

    public BWebsocketMetrics getWsMetrics() {
        // Every metrics call in this class goes through here, reading the health slot as a
        // BWebsocketHealth.
        return getHealth().as(BWebsocketHealth.class).getWsMetrics();
    }

    @Override
    public String identifierForLogs() {
        // Log lines identify the client by its component name.
        return getName();
    }

    @Override
    public BIcon getIcon() {
        return HttpClientUtils.HTTP_EXP_ICON;
    }

    ////////////////////////////////////////////////////////////////
    // Unused inherited methods
    ////////////////////////////////////////////////////////////////

    @Override
    public BHttpRequestMethod getMethod() {
        // A websocket has no HTTP method, parameters or tuning policy: getMethod reports GET, the
        // setters do nothing and the other getters return null, so callers of those getters have
        // to handle null.
        return BHttpRequestMethod.get;
    }

    @Override
    public void setMethod(BHttpRequestMethod method) {
        // No op
    }

    @Override
    public BHttpParameters getParameters() {
        return null;
    }

    @Override
    public void setParameters(BHttpParameters parameters) {
        // No op
    }

    @Override
    public BHttpTuningPolicy getHttpTuningPolicy() {
        return null;
    }

    @Override
    public final boolean isDriverBasedClient() {
        // Reports this client as not driver based; final so subclasses cannot change the answer.
        return false;
    }

    @Override
    public String sendSync() {
        // There is no synchronous request and response over this socket, so sendSync always throws
        // BajaRuntimeException.
        throw new BajaRuntimeException("sendSync on websocket unsupported");
    }

    @Override
    public String getLastResponseBody() {
        // The newest dequeued incoming message stands in as the response body.
        return getLastReceivedMessage();
    }

    // Shared by all instances under the logger name httpClient.ws.
    public static final Logger WS_LOGGER = Logger.getLogger("httpClient.ws");

    // Guards session: every read or change of it in connectSession, disconnectSession and
    // sendOutgoingMessage happens under this lock.
    private final Object sessionMutex = new Object();
    // Both queues are created in started only when running in a station and stay null otherwise.
    private EngineCycleQueue<String> outgoingQueue;
    private EngineCycleQueue<String> incomingQueue;
    // Created lazily by connectSession and cleared only by a successful disconnectSession.
    private WebsocketClientSession session;
}
