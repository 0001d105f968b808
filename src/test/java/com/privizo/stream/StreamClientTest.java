package com.privizo.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.caldato.AppTest;
import com.privizo.BaseApplication;
import com.privizo.stream.command.LongCommand;
import com.privizo.stream.command.RawCommand;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.stream.command.ShortCommand;
import com.privizo.util.AppPrefs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import loopback.StreamServer;

public class StreamClientTest extends AppTest {

    private static final StreamServer SERVER = StreamServer.INSTANCE;

    /** Records what a client reports to its listener or to a packet's callback. */
    static class Events implements StreamClient.StreamListener<Packet>, Packet.ResultCallback<Packet> {
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @Override public void onOpen() { seen.add("open"); }
        @Override public void onClosed(int code, String reason) { seen.add("closed " + code); }
        @Override public void onResponse(Packet packet) { seen.add(packet); }
        @Override public void onText(String text) { seen.add(text); }
        @Override public void onError(Throwable e) { seen.add(e.getMessage()); }
        @Override public void onSuccess(Packet result) { seen.add(result); }
    }

    private static String host() {
        return BaseApplication.instance().getAppConfig().getStreamHost();
    }

    @Test
    public void streamClientSendsParsedPacketsAndGetsRepliesAndPushes() throws Exception {
        StreamClient client = StreamClient.newInstance();
        Events events = new Events();
        try {
            client.connect("D:1", "token-1", host(), SocketClient.DEFAULT_PORT, events);
            await(client::isConnected);
            assertEquals(Arrays.asList("open"), events.seen);
            assertEquals(Arrays.asList("token-1"), SERVER.authorizations);

            // sent as is: the server decrypts and parses it
            assertTrue(client.sendPacket(new LongCommand(300, new byte[]{1, 2, 3}, false)));
            await(() -> SERVER.received.size() == 1);
            LongCommand got = (LongCommand) SERVER.received.get(0);
            assertEquals(300, got.getSequence());
            assertArrayEquals(new byte[]{1, 2, 3}, got.getPayload());
            assertFalse(got.isCompressed());

            // queued and matched to the server's reply of the same type
            Events callback = new Events();
            client.sendBytesWithCallback(new byte[]{4, 5}, callback);
            await(() -> callback.seen.size() == 1);
            ResponseCommand reply = (ResponseCommand) callback.seen.get(0);
            assertEquals(SERVER.received.get(1).getType(), reply.getType());
            assertArrayEquals(new byte[]{4, 5}, reply.getPayload());

            // a packet that is not a reply goes to the listener
            SERVER.push(new ShortCommand());
            await(() -> events.seen.size() == 2);
            assertTrue(events.seen.get(1) instanceof ShortCommand);
            assertEquals(1, callback.seen.size());
        } finally {
            client.close();
        }
    }

    @Test
    public void unansweredAndDisconnectedPacketsFailTheirCallbacks() throws Exception {
        StreamClient client = StreamClient.newInstance();
        try {
            Events callback = new Events();
            // never connected: text is dropped, a packet sent at once fails at once, a queued one
            // when its turn comes
            client.sendText("hello");
            assertFalse(client.sendPacketWithCallback(new RawCommand(new byte[]{1}, false), callback));
            assertEquals(Arrays.asList("Disconnected."), callback.seen);
            Events queued = new Events();
            client.sendBytesWithCallback(new byte[]{1}, queued);
            await(() -> queued.seen.size() == 1);
            assertTrue((String) queued.seen.get(0), ((String) queued.seen.get(0)).startsWith("Disconnected."));
            assertTrue(SERVER.received.isEmpty());

            client.connect("D:1", "token-1", host(), 0, new Events());
            await(client::isConnected);
            SERVER.silent = true;
            Events timedOut = new Events();
            client.sendBytesWithCallback(new byte[]{2}, timedOut);
            await(() -> timedOut.seen.size() == 1);
            assertTrue((String) timedOut.seen.get(0), ((String) timedOut.seen.get(0)).startsWith("Timeout"));
            assertEquals(1, SERVER.received.size());
        } finally {
            client.close();
        }
    }

    @Test
    public void socketClientHandshakesAndGetsReplies() throws Exception {
        StreamClientApi client = StreamClientHolder.getClient();
        Events events = new Events();
        try {
            client.connect("device-7", "unused", Uri.parse(host()).getHost(), SocketClient.DEFAULT_PORT, events);
            await(() -> client.isConnected() && SERVER.handshakes.size() == 1);
            assertArrayEquals(new String[]{BaseApplication.instance().getAppConfig().getHandshakeKey(), "device-7"},
                    SERVER.handshakes.get(0));

            Events callback = new Events();
            assertTrue(client.sendPacketWithCallback(new RawCommand(new byte[]{6, 7}, true), callback));
            await(() -> callback.seen.size() == 1);
            assertArrayEquals(new byte[]{6, 7}, ((ResponseCommand) callback.seen.get(0)).getPayload());
            assertArrayEquals(new byte[]{6, 7}, SERVER.received.get(0).getPayload());

            SERVER.push(new ShortCommand());
            await(() -> events.seen.size() == 2);
            assertTrue(events.seen.get(1) instanceof ShortCommand);

            // Closed, then connected again: the new connection's requests get their replies too.
            client.close();
            await(() -> events.seen.contains("closed 1"));
            client.connect("device-7", "unused", Uri.parse(host()).getHost(), SocketClient.DEFAULT_PORT, events);
            await(() -> client.isConnected() && SERVER.handshakes.size() == 2);
            Events again = new Events();
            assertTrue(client.sendPacketWithCallback(new RawCommand(new byte[]{8}, true), again));
            await(() -> again.seen.size() == 1);
            assertArrayEquals(new byte[]{8}, ((ResponseCommand) again.seen.get(0)).getPayload());
        } finally {
            client.close();
        }
    }

    @Test
    public void chunkStreamBufferSendsNumberedChunks() throws Exception {
        ChunkStreamBuffer buffer = new ChunkStreamBuffer(StreamClient.newInstance(), 250);
        try {
            buffer.start("serial");
            await(buffer.connection::isConnected);
            assertEquals(Arrays.asList(AppPrefs.getToken()), SERVER.authorizations);

            byte[] data = new byte[600];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            buffer.write(data);
            await(() -> SERVER.received.size() == 2);
            assertEquals(100, buffer.buffer.size());
            buffer.flush();
            await(() -> SERVER.received.size() == 3);
            for (int i = 0; i < 3; i++) {
                LongCommand chunk = (LongCommand) SERVER.received.get(i);
                assertEquals(i, chunk.getSequence());
                assertArrayEquals(Arrays.copyOfRange(data, 250 * i, Math.min(600, 250 * i + 250)), chunk.getPayload());
            }
        } finally {
            buffer.connection.close();
        }
    }
}
