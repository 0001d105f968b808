/*
 * Keeps one TCP session to the stream server over Apache MINA with PacketCodec framing. The public
 * connect hands the real connection to a background thread; once the socket opens, it writes a
 * handshake, marks the client connected and starts a pump thread. Sends without a callback are
 * written straight to the session. Sends with a callback are queued, and the pump writes them one
 * at a time, each waiting until a ResponseCommand arrives or 30 s pass. Other incoming packets go
 * to the StreamListener, and close tears down the session and the pump.
 */
package com.privizo.stream;

import com.privizo.BaseApplication;
import com.privizo.stream.Packet.ResultCallback;
import com.privizo.stream.StreamClient.StreamListener;
import com.privizo.stream.codec.PacketCodec;
import com.privizo.stream.command.LongCommand;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.util.ByteWriter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public final class SocketClient implements StreamClientApi {

  public static final int DEFAULT_PORT = 9001;

  private StreamListener callback;
  private IoSession session;
  private IoConnector connector;
  /**
   * connected is volatile because the MINA I/O thread sets it while the pump and the callers read
   * it.
   */
  private String deviceId, deviceKey; private volatile boolean connected = false; private int port;
  private ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Holds the request that has been written and is awaiting its reply; it is always queue.get(0),
   * or null when none is outstanding.
   */
  private PendingRequest pending;
  /**
   * While a request is in flight it is queue.get(0). Both the timeout and messageReceived remove
   * index 0 on that basis. The queue and pending are used under the queue's lock: the callers,
   * the pump and the I/O thread share them.
   */
  private final List<PendingRequest> queue = new ArrayList<PendingRequest>();

  private SocketClient() {}

  @Override
  public synchronized void close() {
    if(session!=null) {
      session.close(true);
      session.getCloseFuture().awaitUninterruptibly();
      session.getService().dispose();
      session = null;
    }
    if(executor!=null) {
      executor.shutdown();
    }
    // Once close runs, the executor is gone; the next connection's pump gets a new one.
    executor = null;
  }

  protected static SocketClient create() {
    return new SocketClient();
  }


  private void startPump() {
    if(executor==null) {
      executor = Executors.newSingleThreadExecutor();
    }
    // The loop watches this local reference, so the old loop still stops when close shuts the
    // executor down, even after close nulls the field and a later connect makes a new executor.
    final ExecutorService pump = executor;
    pump.execute(new Runnable() {
      @Override
      public void run() {
        while(!pump.isShutdown()) {
          try {
            synchronized (queue) {
              // The 30 s timeout counts from when the request was written.
              if(pending!=null && System.currentTimeMillis()-pending.sentAt > 30000L) {
                pending.callback.onError(new Exception("Timeout"));
                pending = null;
                queue.remove(0);
              }
              // Only one request is on the wire at a time: the next one goes out only after a
              // reply or a timeout clears pending, and only while connected. For example, a
              // request written at t=0 with no reply fails at about t=30001 ms, and the next
              // request is written in the same pass.
              if(pending==null && queue.size()>0 && connected) {
                pending = queue.get(0);
                pending.sentAt = System.currentTimeMillis();
                session.write(pending.data);
              }
            }
            // Polls every 2 ms until close shuts the executor down; exceptions are printed and it
            // carries on.
            Thread.sleep(2);
          }catch(Throwable ex) {
            ex.printStackTrace();
          }
        }
      }
    });
  }


  private void connect(String host, int port, StreamListener listener) {
    // Reconnecting closes the old session and disposes the old connector first.
    if(this.connector!=null) {
      try {
        close();
        connector.dispose();
      }catch(Throwable ex) {
        ex.printStackTrace();
      }
    }

    this.callback = listener;
    connector = new NioSocketConnector();
    connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketCodec()));
    connector.setHandler(new IoHandlerAdapter() {

      @Override
      public void inputClosed(IoSession session) throws Exception {
        super.inputClosed(session);
        connected = false;
        close();
      }

      @Override
      public void messageReceived(IoSession session, Object message) {
        Packet packet = Packet.parse((byte[]) message);
        // Any ResponseCommand completes the head request, whatever it answers; with nothing
        // pending, it is dropped. Everything else goes to the listener, including null from an
        // unrecognised command.
        if(packet instanceof ResponseCommand) {
          synchronized (queue) {
            if(pending!=null) {
              pending.callback.onSuccess(packet);
              queue.remove(0);
              pending = null;
            }
          }
        }else if (callback != null) {
          callback.onResponse(packet);
        }
      }

      @Override
      public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
      }

      @Override public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);
        connected = false;
        close();
        if(callback!=null) {
          callback.onClosed(1, "sessionClosed");
        }
      }
    });

    connector.connect(new InetSocketAddress(host, port)).addListener(new IoFutureListener<IoFuture>() {
      @Override
      public void operationComplete(IoFuture future) {
        // The session is stored before the handshake because sendBytes without a callback writes
        // to it directly.
        session = future.getSession();

        // The handshake is the header bytes 0x01, 0x00 and 0xfe, then a 0x01 byte, then the
        // handshake key and the device id as strings.
        ByteWriter writer = new ByteWriter();
        writer.writeByte(Packet.TYPE_CODE_1);
        writer.writeByte((byte) 0x00);
        writer.writeByte((byte) 0xfe);
        writer.writeByte((byte) 0x01);
        writer.writeString(BaseApplication.instance().getAppConfig().getHandshakeKey());
        writer.writeString(deviceId);

        sendBytes(writer.toByteArray());

        //使用一个单独线程发送消息
        connected = true;
        startPump();
      }
    });

    // MINA connects asynchronously, so onOpen fires before the session exists.
    if(callback!=null) {
      callback.onOpen();
    }
  }


  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public void connect(String deviceId, String deviceKey, String host, int port, StreamListener listener) {
    this.deviceId = deviceId;
    this.callback = listener;
    // A port of 0 or less does nothing; otherwise a new single-thread executor runs the private
    // connect, so this call returns before the socket opens.
    if(port>0) {
      try {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
          @Override
          public void run() {
            connect(host, port, listener);
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void sendBytes(byte[] buffer) {
    sendBytesWithCallback(buffer, null);
  }

  @Override
  public void sendCommand(LongCommand command) {
    sendBytes(command.encode());
  }

  @Override
  public void sendBytesWithCallback(byte[] buffer, ResultCallback<Packet> callback) {
    // With a callback, the request is queued even when not connected and waits for the pump;
    // without one, it is written at once and needs an open session.
    if(callback!=null) {
      synchronized (queue) {
        queue.add(new PendingRequest(buffer, callback));
      }
    }else{
      session.write(buffer);
    }
  }

  @Override
  public boolean sendPacket(Packet packet) {
    // When disconnected, nothing is encoded or sent, and false is returned.
    if(this.connected) {
            sendBytes(packet.encode());
      return true;
    }
    return false;
  }

  @Override
  public boolean sendPacketWithCallback(Packet packet, ResultCallback<Packet> callback) {
    if(this.connected) {
      sendBytesWithCallback(packet.encode(), callback);
      return true;
    }
    return false;
  }

  @Override
  public void sendText(String msg) {
    sendBytes(msg.getBytes());
  }


  /**
   * Pairs the encoded bytes with the callback that receives either the reply or the timeout error.
   */
  private class PendingRequest {

    private ResultCallback<Packet> callback;
    private byte[] data; private long sentAt;

    PendingRequest(byte[] data, ResultCallback<Packet> callback) {
      this.callback = callback;
      this.data = data;
      // Set again when the pump writes the request.
      this.sentAt = System.currentTimeMillis();
    }
  }
}
