/*
 * Base for the message types. Each subclass reports one of the TYPE constants through getType and
 * converts itself to and from bytes with toBytes and parse. The argument and sub-argument bytes
 * are state that subclasses set while parsing.
 */
package com.privizo.d.message;

public abstract class BaseMessage {

    static final byte TYPE_TWO_BYTE = 1;
    static final byte TYPE_EMPTY = 2;
    static final byte TYPE_DEVICE_INFO = 3;
    static final byte TYPE_TIMESTAMP = 4;
    static final byte TYPE_SHORT_ARRAY = 5;
    static final byte TYPE_STATUS = 7;
    static final byte TYPE_RECORD_LIST = 8;
    private byte argument;
    private byte subArgument;

    public abstract byte[] toBytes();

    public abstract void parse(byte[] values);

    public abstract byte getType();

    public byte getArgument() {
        return argument;
    }

    public void setSubArgument(byte subArgument) {
        this.subArgument = subArgument;
    }

    public void setArgument(byte argument) {
        this.argument = argument;
    }
}
