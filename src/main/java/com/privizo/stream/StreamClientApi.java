/*
 * Operations a stream client offers: connecting with a listener, sending bytes, commands, text or
 * packets with or without a reply callback, checking the link and closing it.
 */
package com.privizo.stream;

import com.privizo.stream.command.LongCommand;

public interface StreamClientApi {

    void sendCommand(LongCommand command);

    void sendText(String hello);

    void connect(String id, String key, String url, int port, StreamClient.StreamListener streamListener);

    void sendBytes(byte[] bytes);

    void sendBytesWithCallback(byte[] payload, Packet.ResultCallback<Packet> packetResultCallback);

    boolean isConnected();

    boolean sendPacket(Packet packet);

    boolean sendPacketWithCallback(Packet packet, Packet.ResultCallback<Packet> packetResultCallback);

    void close();

}
