/*
 * Keeps one OkHttp WebSocket to a stream server and moves encrypted packets over it. Compressed
 * packets sent with a callback go into pendingQueue. A single send-loop thread sends them one at a
 * time and polls current until the receive side clears it. Any other packet is encrypted and sent
 * at once on the caller's thread. Incoming binary frames are decrypted, parsed and routed on a
 * cached pool, either to the waiting packet's callback or to the StreamListener. The volatile
 * socket and connected fields hold the link state and are updated by the socket callbacks, the
 * send loop and the 10-second silence check.
 */
package com.privizo.stream;

import android.text.TextUtils;
import android.util.Log;

import com.privizo.NextEncrypt;
import com.privizo.stream.command.LongCommand;
import com.privizo.stream.command.RawCommand;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.util.AppPrefs;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class StreamClient implements StreamClientApi {

    /**
     * Carries authToken on the upgrade request that connectSocket builds.
     */
    final static String AUTH_HEADER = "Authorization";

    private static final String TAG = "StreamClient";

    /**
     * The 6-second connect, read and write timeouts are set once here and apply to every socket
     * this client opens.
     */
    final private OkHttpClient client;

    /**
     * Runs only the loop from startSendLoop; that loop checks isShutdown, so shutting this
     * executor down in close is what stops it.
     */
    final private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     * Reply and error callbacks run here, so a slow listener holds up neither the OkHttp reader
     * thread nor the send loop.
     */
    final private ExecutorService callbackExecutor = Executors.newCachedThreadPool();

    /**
     * Compressed packets with a callback, taken by the send loop in FIFO order; adds and
     * take-and-remove happen under its lock. 200 is only the starting capacity, not a limit.
     */
    final private List<Packet> pendingQueue = new ArrayList<>(200);

    /**
     * The packet awaiting a reply. The receive side sets it to null on a ResponseCommand or a
     * failure, and that is how the send loop learns the wait is over. Whoever sets it to null
     * calls the packet back. Volatile, as are the socket and the connected flag, because the
     * OkHttp threads, the send loop and the callers share them.
     */
    private volatile Packet current;

    /**
     * Given a non-null value only in onOpen, so it stays null between connect and the open
     * handshake; cleared by close, a matching onClosed and the send-failure path.
     */
    private volatile WebSocket socket;

    /**
     * Kept so reconnectIfNeeded can reopen the same address; an empty value makes connectSocket
     * return without connecting.
     */
    private String url;

    /**
     * Listener from the last connect; reconnects pass it to connectSocket again, and the silence
     * check and send-failure path call its onClosed.
     */
    private StreamListener listener;

    private String appId;

    /**
     * True from onOpen until a close, a failure, the silence check or the fourth failed compressed
     * send in a row.
     */
    public volatile boolean connected = false;

    /**
     * Refreshed on open and on each binary frame, but not by text frames. It starts at 0, so any
     * send before the first open trips the 10 s silence check.
     */
    private long lastReceiveTime;

    /**
     * When reconnectIfNeeded last started a connect; spaces out retries by 10 s while one is still
     * in flight.
     */
    private long lastReconnectTime = 0;

    /**
     * True while a connect is in flight; onOpen, onClosed and onFailure reset it.
     */
    private boolean reconnecting = false;

    /**
     * When still null at connect time, connectSocket fills it from AppPrefs.getToken().
     */
    protected String authToken;

    /**
     * Failed compressed sends in a row, counting timeouts and throws; any reply resets it, and the
     * link is torn down once it passes 3.
     */
    private int sendFailures = 0;

    /**
     * Built on the first getInstance call and returned after that, even once closed; newInstance
     * leaves it untouched.
     */
    private static StreamClient instance;

    /**
     * Private because a client is useful only with its send loop running, which getInstance and
     * newInstance start right after construction.
     */
    private StreamClient() {
        client = new OkHttpClient.Builder()
                .readTimeout(6, TimeUnit.SECONDS)
                .writeTimeout(6, TimeUnit.SECONDS)
                .connectTimeout(6, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Ends the send loop. The callback pool stays for the socket's last callbacks; its idle
     * threads end by themselves.
     */
    @Override
    public void close() {
        // shutdown does not interrupt the loop's sleep, so a packet already in its reply wait runs
        // that wait out before the loop exits; the loop does not restart afterwards.
        sendExecutor.shutdown();
        if (socket != null) {
            // 1000 is the normal-closure code; since socket becomes null below, this socket's
            // later onClosed still reaches the listener.
            socket.close(1000, "Disconnect");
        }
        socket = null;
        connected = false;
    }

    /**
     * Builds the process-wide client and starts its send loop on first use only.
     */
    public static StreamClient getInstance() {
        if (instance == null) {
            instance = new StreamClient();
            instance.startSendLoop();
        }
        return instance;
    }

    /**
     * Builds a separate client with its own send thread and sockets; closing it is the only way
     * that thread ends.
     */
    public static StreamClient newInstance() {
        StreamClient client = new StreamClient();
        client.startSendLoop();
        return client;
    }

    /**
     * Starts a connect unless one is in flight and began under 10 s ago. Example: a connect
     * started at t=0 and still pending blocks a call at t=4 s, but a call at t=11 s starts
     * another.
     */
    private void reconnectIfNeeded() {
        if (!reconnecting || System.currentTimeMillis() - lastReconnectTime > 10 * 1000) {
            Log.i(TAG, "Reconnect: " + url);
            lastReconnectTime = System.currentTimeMillis();
            connectSocket(this.listener);
        }
    }

    /**
     * Loop on the send executor until close shuts it down. It polls every 2 ms instead of
     * blocking, takes the head of the queue, and for compressed packets waits for the reply before
     * taking the next one.
     */
    private void startSendLoop() {
        sendExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // The label lets the reply wait jump straight to the next queued packet once
                // current is cleared.
                sendLoop:
                while (!sendExecutor.isShutdown()) {
                    try {

                        // Checked without the lock; the 2 ms sleep keeps the idle loop from
                        // spinning.
                        if (pendingQueue.size() == 0) {
                            Thread.sleep(2);
                            continue;
                        }

                        // The taken packet is kept here as well: the receive side may clear
                        // current at any moment.
                        final Packet taken;
                        // current is set before the frame goes out, so a reply that comes back at
                        // once still finds this packet waiting.
                        synchronized (pendingQueue) {
                            taken = pendingQueue.get(0);
                            current = taken;
                            pendingQueue.remove(0);
                        }

                        byte[] encrypted;

                        // callbacks run asynchronously on the callback executor.
                        if (taken.isCompressed()) {
                            // Without a link the packet is not sent: its listener gets a
                            // Disconnected error on the callback pool, and the loop moves on
                            // without counting a failure.
                            if (!connected) {
                                final Packet packet = taken;
                                current = null;
                                callbackExecutor.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            packet.listener.onError(new Exception("Disconnected. >>> CMD: [ "
                                                    + packet.getCode()
                                                    + "] Pack Index: "
                                                    + packet.getCode()));
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                continue;
                            }
                            try {
                                // Encode, then encrypt. The receive side decrypts before
                                // Packet.parse, so the two must stay paired.
                                encrypted = NextEncrypt.encryptStream(taken.encode());
                                // A null socket makes this throw, and the catch below turns that
                                // into a counted failure.
                                socket.send(ByteString.of(encrypted));

                                // wait for the response
                                for (int tick = 0; tick < 2000; tick++) {
                                    // 2000 ticks of 2 ms give each reply about 4 s. A cleared
                                    // current, whether by a reply or by onFailure, counts as
                                    // success and resets the failure count.
                                    if (current == null) {
                                        sendFailures = 0;
                                        continue sendLoop;
                                    }
                                    Thread.sleep(2);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Reached on a timeout or a throw. The fourth such failure in a row
                            // closes the socket, tells the listener and starts a reconnect;
                            // earlier ones only drop the packet.
                            sendFailures++;
                            if (sendFailures > 3) {
                                connected = false;
                                sendFailures = 0;
                                socket.close(1000, "Disconnect");
                                socket = null;
                                if (listener != null) {
                                    listener.onClosed(1000, "Failed to sent data more times.");
                                }
                                reconnectIfNeeded();
                            }

                            // A packet that timed out is dropped, not retried; its listener gets
                            // the error, unless a late reply or a failure took it meanwhile.
                            final Packet packet = current;
                            current = null;

                            if (packet != null && packet.listener != null) {
                                callbackExecutor.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            packet.listener.onError(new Exception("Timeout >>> CMD: [ "
                                                    + packet.getCode()
                                                    + "] Pack Index: "
                                                    + packet.getCode()));
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            continue;
                        }

                        // Packets the loop sees as not compressed are sent without waiting and
                        // leave sendFailures alone; current keeps pointing at them until the next
                        // take or a reply clears it.
                        encrypted = NextEncrypt.encryptStream(taken.encode());

                        socket.send(ByteString.of(encrypted));

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reads the volatile flag only; a silent link can still report true until the next
     * sendPacketWithCallback runs its 10 s check.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }


    /**
     * Closes any open socket, keeps the settings for later reconnects and opens a new socket.
     * connected stays false until onOpen, so sends made just after this either queue or fail.
     */
    @Override
    public void connect(String appId,
                        String auth,
                        String url,
                        int port,
                        StreamListener listener) {

        if (socket != null) {
            socket.close(1000, "reconnect.");
        }
        connected = false;
        reconnecting = true;
        this.url = url;
        this.listener = listener;
        this.authToken = auth;
        this.appId = appId;
        connectSocket(this.listener);
    }

    /**
     * Returns before the socket opens. Each socket's callbacks capture the streamListener passed
     * in here, so they report to the listener given when that socket was opened.
     */
    private void connectSocket(final StreamListener streamListener) {
        reconnecting = true;
        if (authToken == null) authToken = AppPrefs.getToken();
        Log.i(TAG, "connect WS: " + url);

        // reconnecting is already true here, so with an empty url reconnectIfNeeded retries only
        // every 10 s.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader(AUTH_HEADER, authToken);

        Request request = requestBuilder.build();

        client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onClosed(WebSocket webSocket, int code,
                                 String reason) {
                Log.i(TAG, "onClosed()." + reason);
                super.onClosed(socket, code, reason);
                // A socket that was replaced closes late: the one open now stays.
                if (socket != null && socket != webSocket) {
                    return;
                }
                // Clearing the flags lets the next send start a reconnect at once; a packet still
                // awaiting a reply is left to the send loop's timeout.
                connected = false;
                reconnecting = false;
                socket = null;
                if (streamListener != null) {
                    try {
                        streamListener.onClosed(code, reason);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code,
                                  String reason) {
                super.onClosing(webSocket, code, reason);
            }

            // Drops the flags but leaves socket set until the next open replaces it; only a
            // SocketException is also reported to the listener as a close with code 1005, on this
            // OkHttp thread.
            @Override
            public void onFailure(WebSocket webSocket, final Throwable throwable,
                                  Response response) {
                Log.e(TAG, "onFailure().");
                throwable.printStackTrace();

                super.onFailure(webSocket, throwable, response);
                connected = false;
                reconnecting = false;

                // isAssignableFrom also matches subclasses of SocketException.
                if (SocketException.class.isAssignableFrom(throwable.getClass())) {
                    // 網路斷開
                    connected = false;
                    if (streamListener != null) {
                        streamListener.onClosed(1005, throwable.getMessage());
                    }
                }

                // The error goes to the waiting packet's callback if there is one, otherwise to
                // the stream listener. Clearing current also ends the send loop's wait, which
                // treats it as a reply.
                final Packet packet = current;
                current = null;
                if (packet != null && packet.listener != null) {
                    callbackExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                packet.listener.onError(throwable);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (streamListener != null) {
                    callbackExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                streamListener.onError(throwable);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            // Text frames go straight to onText on the OkHttp thread, undecrypted, without
            // touching lastReceiveTime or current.
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                if (streamListener != null) {
                    try {
                        streamListener.onText(text);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // lastReceiveTime and connected are set only after the listener's onOpen returns, so a
            // send made inside that callback still sees the link as down.
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                socket = webSocket;
                if (streamListener != null) {
                    try {
                        streamListener.onOpen();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                lastReceiveTime = System.currentTimeMillis();
                connected = true;
                reconnecting = false;
            }

            // Each binary frame refreshes lastReceiveTime, even one that then fails to decrypt or
            // parse; such failures are only printed.
            @Override
            public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
                super.onMessage(webSocket, bytes);

                lastReceiveTime = System.currentTimeMillis();

                try {
                    final Packet lastInput = Packet.parse(NextEncrypt.decryptStream(bytes.toByteArray()));
                    // Any ResponseCommand is taken as the answer to whatever packet is in current;
                    // every other packet is pushed to the stream listener as server data.
                    if (lastInput instanceof ResponseCommand) {
                        // is response
                        final Packet lastCmd = current;
                        // Clearing current releases the send loop's wait; with nothing waiting,
                        // the reply is dropped.
                        current = null;
                        if (lastCmd != null && lastCmd.listener != null) {
                            // A type mismatch fails the callback instead of passing it the wrong
                            // data. Example: a reply of type 4 arriving while a type-3 packet
                            // waits gives onError, not onSuccess.
                            final boolean matchCmd = lastInput.getType() == lastCmd.getType();
                            callbackExecutor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (matchCmd) {
                                            lastCmd.listener.onSuccess(lastInput);
                                        } else {
                                            lastCmd.listener.onError(new Exception("Error: Data Position. "
                                                    + "Return At Index "
                                                    + lastInput.getType()
                                                    + " Cmd At Index: "
                                                    + lastCmd.getType()));
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } else if (streamListener != null) {
                        // is received data
                        callbackExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    streamListener.onResponse(lastInput);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * onResponse and onError run on the callback pool. onOpen, onText and onClosed run directly
     * on whichever thread triggers them.
     */
    public interface StreamListener<T> {

        void onOpen();

        /**
         * Called from onClosed, from onFailure with 1005 for socket errors, from the silence check
         * with 1001 and from the send-failure path with 1000.
         */
        void onClosed(int code, String reason);

        /**
         * Receives every parsed binary frame that is not a ResponseCommand.
         */
        void onResponse(Packet packet);

        void onText(String text);

        /**
         * Receives connection failures only when no packet is waiting for a reply.
         */
        void onError(Throwable throwable);
    }

    /**
     * Send bytes to server.
     */
    @Override
    public void sendBytes(byte[] bytes) {
        // Marked not compressed, so the bytes skip the queue and are sent at once, or dropped with
        // a log while disconnected.
        sendPacket(new RawCommand(bytes, false));
    }

    @Override
    public void sendCommand(LongCommand command) {
        // No callback is passed, so the command goes out at once or is dropped, whatever its
        // compressed flag.
        sendPacket(command);
    }

    /**
     * Send bytes and add callback.
     */
    @Override
    public void sendBytesWithCallback(byte[] bytes, Packet.ResultCallback<Packet> onResult) {
        // compressed plus a callback means the packet is queued, and onResult gets the reply, a
        // timeout or a disconnect error.
        sendPacketWithCallback(new RawCommand(bytes, true), onResult);
    }

    /**
     * false is returned if the packet is null or the client is disconnected.
     */
    @Override
    public boolean sendPacket(final Packet packet) {
        return sendPacketWithCallback(packet, null);
    }

    /**
     * Packets with a callback are queued, others are sent directly.
     * false is returned if the packet could not be queued or sent.
     */
    @Override
    public boolean sendPacketWithCallback(final Packet packet, final Packet.ResultCallback<Packet> listener) {


        if (packet == null) return false;

        // Silence check: more than 10 s since the last binary frame or open marks the link down
        // and closes the socket. Example: last frame at t=0, send at t=12 s, socket closed, then
        // reconnect below.
        if (System.currentTimeMillis() - lastReceiveTime > 10 * 1000) {
            connected = false;
            // The silent socket is closed before the reconnect below opens another.
            if (socket != null) {
                socket.close(1000, "Long time no data response.");
            }
            if (this.listener != null) {
                this.listener.onClosed(1001, "Long time no data response.");
            }
        }

        // Only starts a connect, so this send still sees connected as false.
        if (!connected) {
            reconnectIfNeeded();
        }

        // The callback rides on the packet, where the send loop and receive side read it; sending
        // the same Packet object again overwrites it.
        packet.listener = listener;

        // Decided if to check to verify if client is disconnected or timeout.
        if (listener != null && packet.compressed) {
            // validation
            if (!connected && pendingQueue.size() > 2) {
                // Reached when disconnected with three or more packets already queued. Below that
                // count a packet is queued even while disconnected, and the send loop fails it if
                // the link is still down when it is taken.
                listener.onError(new Exception("Disconnected."));
                return false;
            }
            synchronized (pendingQueue) {
                pendingQueue.add(packet);
            }
        } else {
            // do not need to response.
            if (connected) {
                // send
                byte[] encrypted = NextEncrypt.encryptStream(packet.encode());
                // Sent on the caller's thread, so it can overtake packets still in the queue.
                socket.send(ByteString.of(encrypted));
            } else {
                Log.e(TAG, "Disconnected.");
                // is disconnected
                if (listener != null) listener.onError(new Exception("Disconnected."));
                return false;
            }
        }

        // true only means queued or handed to the socket; the reply or error arrives later through
        // the listener.
        return true;
    }

    @Override
    public void sendText(String data) {
        // Sends a text frame on the current socket directly, outside the queue; with no socket
        // open it is dropped.
        WebSocket open = socket;
        if (open != null) {
            open.send(data);
        } else {
            Log.e(TAG, "Disconnected.");
        }
    }

}
