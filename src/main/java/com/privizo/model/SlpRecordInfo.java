/*
 * Encodes and decodes a sleep record: startTime as an int, recordLen as a short, lastFlag as a
 * byte, then recordLen groups of three HBE bytes, then level bytes. toBytes and the byte-array
 * constructor mirror each other, so a layout change must be made in both.
 */
package com.privizo.model;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

/**
 * 睡眠记录头
 */
public final class SlpRecordInfo extends RecordModel{
	/**
	 * 睡眠深度
	 */
	public interface SlpLevel {
		byte WAKE = 0;
		byte LIGHT = 1;
		byte DEEP = 3;
	}

	/**
	 * 事件类型
	 */
	public interface EventTypeConstants {
		byte HEART_NORMAL = 0;
		byte HEART_PAUSE = 1;
		byte BREATH_PAUSE = 2;
		byte GO_TO_BED = 3;
		byte OUT_OF_BED = 4;
		byte SNORE = 5;
		byte TURN_OVER = 6;
	}
	
	public int startTime;// 开始时间戳 秒
	public short recordLen; // 末尾指针索引
	public byte lastFlag; // 是否最后一条数据
	public byte[] HBE;// 心率/呼吸率/事件 占用3个字节
	public byte[] level;// 睡眠深度

	public SlpRecordInfo() {
	}

	public byte[] toBytes() {
		ByteWriter w = new ByteWriter();
		w.writeInt(startTime);
		w.writeShort(recordLen);
		w.writeByte(lastFlag);
		// Exactly recordLen*3 HBE bytes are written; recordLen 2 writes HBE[0] to HBE[5], so HBE
		// must hold at least that many.
		for (int i = 0; i < recordLen * 3; i += 3) {
			w.writeByte(HBE[i]);
			w.writeByte(HBE[i + 1]);
			w.writeByte(HBE[i + 2]);
		}
		// level carries no length of its own; a reader recovers it only as the bytes left at the
		// end.
		w.writeBytes(level);
		return w.toByteArray();
	}

	/**
	 * Reads the fields in the same order that toBytes writes them; level takes the rest.
	 */
	public SlpRecordInfo(byte[] data) {
		ByteReader dr = new ByteReader(data);
		startTime = dr.readInt();
		recordLen = dr.readShort();
		lastFlag = dr.readByte();

		// recordLen is a signed short, so a negative value read here makes this array allocation
		// throw NegativeArraySizeException.
		HBE = new byte[recordLen * 3];
		for (int i = 0; i < recordLen * 3; i += 3) {
			HBE[i] = dr.readByte();
			HBE[i + 1] = dr.readByte();
			HBE[i + 2] = dr.readByte();
		}
		level = dr.readBytes(dr.position(), dr.limit() - dr.position());
		
	}
}
