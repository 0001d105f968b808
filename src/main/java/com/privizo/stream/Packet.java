/*
 * Defines the wire packet format and its parser. parse reads a three-byte header (compressed
 * marker, type, command code), picks a Packet subclass by command code from a static table, and
 * lets that subclass read the rest. A lead byte of 0x04 instead goes to a separate typed-command
 * layout. Encoding runs the other way: writeTo emits the header, drawing a rolling sequence number
 * as the type for compressed packets, and encode appends the payload.
 */
package com.privizo.stream;

import com.privizo.stream.command.AckCommand;
import com.privizo.stream.command.LongCommand;
import com.privizo.stream.command.ParamCommand;
import com.privizo.stream.command.PlainCommand;
import com.privizo.stream.command.RawCommand;
import com.privizo.stream.command.RealTimeInfoCommand;
import com.privizo.stream.command.RecordInfoCommand;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.stream.command.SessionCommand;
import com.privizo.stream.command.ShortCommand;
import com.privizo.stream.command.TimedCommand;
import com.privizo.stream.command.TimestampCommand;
import com.privizo.stream.command.TokenCommand;
import com.privizo.stream.command.TypedCommand;
import com.privizo.stream.subtype.SubTypeMessageA;
import com.privizo.stream.subtype.SubTypeMessageB;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

import java.util.HashMap;
import java.util.Map;

public abstract class Packet {

  public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(Throwable e);
  }

  
  
  public interface PacketMarker {}
  
  public static final byte TYPE_CODE_1 = (byte)0x01;
  public static final byte TYPE_CODE_2 = (byte)0x02;
  public static final byte TYPE_CODE_3 = (byte)0x03; 
  public static final byte TYPE_CODE_4 = (byte)0x04;
  public static final byte TYPE_CODE_5 = (byte)0x05;
  public static final byte TYPE_CODE_6 = (byte)0x06;
  public static final byte TYPE_CODE_7 = (byte)0x07;
  public static final byte TYPE_CODE_8 = (byte)0x08;
  public static final byte TYPE_CODE_9 = (byte)0x09;
  
  /**
   * These are hex literals: 0x011 is 17 and 0x020 is 32, so each name carries the decimal value.
   */
  public static final byte TYPE_CODE_17 = 	 0x011;
  public static final byte TYPE_CODE_20 = 0x014;
  public static final byte TYPE_CODE_21 = 		(byte)0x015;
  public static final byte TYPE_CODE_22 = 		(byte)0x016;

  public static final byte TYPE_CODE_24 =  		(byte)0x018;
  public static final byte TYPE_CODE_25 =  	    (byte)0x019;

  public static final byte TYPE_CODE_23 =  		(byte)0x017;

  public static final byte TYPE_CODE_32 =  		(byte)0x020;

  /**
   * Maps each command byte to the class that parse instantiates through its public no-arg
   * constructor; a command with no entry here makes parse return null.
   */
  private static Map<Byte, Class> messageTypes;
  /**
   * The field is static, so all packets share one counter.
   */
  private static byte sequence; //2bit循环使用
  
  public static Packet parse(byte[] buffer) {
    ByteReader reader = new ByteReader(buffer);

    if(buffer!=null && buffer.length>0) {
      byte head = reader.readByte();
      if (head == Packet.TYPE_CODE_4) {
        return parseTypedCommand(reader);
      }
      // Only a lead byte of 0x01 marks compression; any other lead byte except 0x04 is read as an
      // uncompressed header.
      boolean compressed = head == Packet.TYPE_CODE_1;
      byte type = reader.readByte();
      byte command = reader.readByte();
      Class clazz;
      // For command 9, buffer[3], the byte right after the header, picks a subtype: 3 and 2 select
      // the two subtype classes, and other values fall back to ResponseCommand.
      if (command == TYPE_CODE_9 && buffer[3] == 3) {
        clazz = SubTypeMessageA.class;
      } else if (command == TYPE_CODE_9 && buffer[3] == 2) {
        clazz = SubTypeMessageB.class;
      } else {
        clazz = messageTypes.get(command);
      }

      Packet packet = null;

      if (clazz != null) {
        try {
          packet = (Packet) clazz.getConstructor().newInstance();
          // readFrom runs before compressed and type are set, so it sees their defaults. A
          // reflection or read failure prints the trace, and parse returns null.
          packet.readFrom(reader);
          packet.compressed = compressed;
          packet.type = type;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return packet;
    }
    return null;
  }

  private static Packet parseTypedCommand(ByteReader reader){

    // three skipped bytes, command id, flag, logical id (only for flag 1 or 3), rest is payload
    reader.skip();
    reader.skip();
    reader.skip();
    Long commandId = reader.readNullableLong();
    byte flag = reader.readByte();
    
    long logicalId = 0;
    if (flag == 1 || flag == 3) {
      logicalId = reader.readLong();
    }
    // Everything from the current position to the limit becomes the payload, so the payload may be
    // empty.
    byte[] payload = reader.readBytes(reader.position(), reader.limit() - reader.position());

    return new TypedCommand(commandId, flag, logicalId, payload);
  }
  
 
  /**
   * Returns 1, 2 and 3 and then wraps: after 3 the counter is 4, which the check resets to 1
   * before returning.
   */
  private static byte nextSequence() {
    if(sequence>3) {
      sequence = 1;
    }
    return sequence++;
  }
  
  static {
    messageTypes = new HashMap<Byte, Class>();
    messageTypes.put(TYPE_CODE_1, PlainCommand.class);
    messageTypes.put(TYPE_CODE_2, ShortCommand.class);
    messageTypes.put(TYPE_CODE_3, ParamCommand.class);
    messageTypes.put(TYPE_CODE_5, LongCommand.class);
    messageTypes.put(TYPE_CODE_6, TimedCommand.class);
    messageTypes.put(TYPE_CODE_8, RecordInfoCommand.class);
    messageTypes.put(TYPE_CODE_7, RealTimeInfoCommand.class);
    messageTypes.put(TYPE_CODE_9, ResponseCommand.class);
    messageTypes.put(TYPE_CODE_21, TokenCommand.class);
    messageTypes.put(TYPE_CODE_22, SessionCommand.class);
    messageTypes.put(TYPE_CODE_17, RawCommand.class);
    messageTypes.put(TYPE_CODE_25, AckCommand.class);
    messageTypes.put(TYPE_CODE_32, TimestampCommand.class);

    sequence = 1;
  }
  
  protected boolean compressed = false;
  
  
  protected byte type = 0x00; 
  
  protected byte[] payload = new byte[0];
  ResultCallback<Packet> listener;
  
  public byte[] getPayload() {
    return payload;
  }
  
  public byte getType() {
    return type;
  }
  
  public boolean isCompressed() {
    return compressed;
  }
  
  protected abstract void readFrom(ByteReader reader);

  /**
   * 报文头加负载
   */
  public byte[] encode() {
    // Because writeTo draws a fresh sequence number for compressed packets, encoding the same
    // packet twice gives two different type bytes.
    ByteWriter writer = new ByteWriter();
    writeTo(writer);
    writer.writeBytes(payload);
    return writer.toByteArray();
  }
  
  public void writeTo(ByteWriter writer) {
    if(isCompressed()) {
      // This overwrites any type set by parse, so a parsed packet re-encodes with a new type.
      type = nextSequence();
    }else{
      this.type = 0x00;
    }
    // With a null writer, only the type is updated.
    if(writer!=null) {
      writer.writeByte(isCompressed()? TYPE_CODE_1 : (byte) 0x00);
      writer.writeByte(type);
      writer.writeByte(getCode());
    }
  }
  
  public abstract byte getCode();

  public abstract ResponseCommand reply(String content, Packet source);
}
