package com.privizo.stream;

import com.privizo.stream.command.LongCommand;

/**
 * Each chunk goes out as a LongCommand numbered by messageCount. With no connection, the chunk is
 * dropped and the count does not advance.
 */
public class PacketStreamBuffer extends StreamBuffer {
    public PacketStreamBuffer(StreamClientApi connection, int chunkSize) {
        super(connection, chunkSize);
    }

    @Override
    void onChunkReady(byte[] chunk) {
        if(this.connection!=null) {
            LongCommand command = new LongCommand(messageCount++, chunk, false);
            connection.sendPacket(command);
        }
    }
}
