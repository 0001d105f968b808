// Stand-in for the stream server: the WebSocket endpoint at AppConfig.getStreamHost() that
// StreamClient sends to (each binary frame a packet encrypted with NextEncrypt), and the TCP
// endpoint on SocketClient.DEFAULT_PORT of the same host that SocketClient sends to (PacketCodec
// messages, the first one SocketClient's handshake: 01 00 fe 01, the handshake key and the device
// id, each a 2-byte length and its bytes). It keeps the packets it receives (Packet.parse), the
// Authorization header of each WebSocket and each handshake, and answers every compressed packet
// (the ones a client waits on) with a ResponseCommand of the packet's type, result 1, carrying the
// packet's payload. push(packet) sends a packet to every open session; silent makes it answer
// nothing.
package loopback;

import com.caldato.AppInfo;
import com.privizo.NextEncrypt;
import com.privizo.stream.Packet;
import com.privizo.stream.SocketClient;
import com.privizo.stream.codec.PacketCodec;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public final class StreamServer implements Loopback.StandIn {

    public static final StreamServer INSTANCE = new StreamServer();

    /** Packets received on either endpoint, in order. */
    public final List<Packet> received = new CopyOnWriteArrayList<>();
    /** The Authorization header of each WebSocket opened. */
    public final List<String> authorizations = new CopyOnWriteArrayList<>();
    /** {handshake key, device id} of each TCP session. */
    public final List<String[]> handshakes = new CopyOnWriteArrayList<>();
    /** While set, no packet is answered. */
    public volatile boolean silent;

    private final MockWebServer web = new MockWebServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    @Override
    public void start() throws IOException {
        URI uri = URI.create(AppInfo.STREAM_HOST);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!uri.getPath().equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                authorizations.add(String.valueOf(request.getHeader("Authorization")));
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        sockets.add(socket);
                    }

                    @Override
                    public void onMessage(WebSocket socket, ByteString bytes) {
                        byte[] reply = receive(NextEncrypt.decryptStream(bytes.toByteArray()));
                        if (reply != null) {
                            socket.send(ByteString.of(NextEncrypt.encryptStream(reply)));
                        }
                    }

                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        sockets.remove(socket);
                        socket.close(code, reason);
                    }

                    @Override
                    public void onFailure(WebSocket socket, Throwable t, Response response) {
                        sockets.remove(socket);
                    }
                });
            }
        });
        web.start(InetAddress.getByName(uri.getHost()), uri.getPort());

        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodec()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                byte[] bytes = (byte[]) message;
                if (session.setAttributeIfAbsent("handshake", true) == null) {
                    ByteReader reader = new ByteReader(bytes);
                    reader.readInt(); // 01 00 fe 01
                    handshakes.add(new String[]{readString(reader), readString(reader)});
                    return;
                }
                byte[] reply = receive(bytes);
                if (reply != null) {
                    session.write(reply);
                }
            }
        });
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress(uri.getHost(), SocketClient.DEFAULT_PORT));
    }

    private static String readString(ByteReader reader) {
        short length = reader.readShort();
        return new String(reader.readBytes(reader.position(), length));
    }

    /** Keeps the packet and gives the reply to send, or null. */
    private byte[] receive(byte[] bytes) {
        Packet packet = Packet.parse(bytes);
        if (packet == null) {
            return null;
        }
        received.add(packet);
        if (silent || !packet.isCompressed()) {
            return null;
        }
        // The reply form keeps the type; encode() would zero it.
        ByteWriter reply = new ResponseCommand(packet.getType(), (byte) 1, null).replyHeader();
        reply.writeBytes(packet.getPayload());
        return reply.toByteArray();
    }

    /** Sends packet to every open WebSocket and TCP session. */
    public void push(Packet packet) {
        byte[] bytes = packet.encode();
        for (WebSocket socket : sockets) {
            socket.send(ByteString.of(NextEncrypt.encryptStream(bytes)));
        }
        for (IoSession session : acceptor.getManagedSessions().values()) {
            session.write(bytes);
        }
    }

    @Override
    public void reset() {
        received.clear();
        authorizations.clear();
        handshakes.clear();
        silent = false;
        for (WebSocket socket : sockets) {
            socket.close(1001, "reset");
        }
        sockets.clear();
        for (IoSession session : acceptor.getManagedSessions().values()) {
            session.closeNow();
        }
    }
}
