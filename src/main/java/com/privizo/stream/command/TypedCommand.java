/*
 * Packet whose code is chosen per instance: the constructor stores id, code, sequence and body,
 * and getCode returns the stored code. encode is not overridden, so Packet's own encode is used.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;

public class TypedCommand extends Packet {

    private long id;
    private byte code;
    private long sequence;

    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;

    /**
     * Reads nothing, so a parsed instance keeps id, code and sequence at 0 and getCode returns 0.
     */
    @Override
    protected void readFrom(ByteReader reader) {
    }

    @Override
    public byte getCode() {
        return code;
    }

    public long getSequence() {
        return sequence;
    }

    public long getId() {
        return id;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }

    /**
     * id is a boxed Long, so a null id throws when it is unboxed into the field.
     */
    public TypedCommand(Long id, byte cmd, long sequence, byte[] content) {
        this.id = id;
        this.payload = content;
        this.code = cmd;
        this.sequence = sequence;
    }

}
