/*
 * Converts one sleep real-time sample between fields and bytes. toBytes writes timePos as an int,
 * then four single bytes, then srcData. The ByteReader constructor reads them back in that same
 * order, so the two must change together.
 */
package com.privizo.model;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

/**
 * 睡眠实时信息
 */
public final class SlpRealTimeInfo {
	public int timePos;// 当前时间位置
	public byte heartRate;// 心率
	public byte breathRate;// 呼吸率
	public byte eventStatus;// 事件状态
	public byte level;// 睡眠深度
	public byte[] srcData;

	public SlpRealTimeInfo() {
	}

	public byte[] toBytes() {
		ByteWriter w = new ByteWriter();
		w.writeInt(timePos);
		w.writeByte(heartRate);
		w.writeByte(breathRate);
		w.writeByte(eventStatus);
		w.writeByte(level);
		
		// 追加原始数据
		w.writeBytes(srcData);
		
		return w.toByteArray();
	}

	/**
	 * A null reader leaves every field at its default: zeros and a null srcData.
	 */
	public SlpRealTimeInfo(ByteReader dr) {
		if(dr != null) {
			timePos = dr.readInt();
			heartRate = dr.readByte();
			breathRate = dr.readByte();
			eventStatus = dr.readByte();
			level = dr.readByte();
			
			// srcData takes everything from the current position up to the limit, so any bytes
			// after the header become raw data.
			srcData = dr.readBytes(dr.position(), dr.limit() - dr.position());
		}
	}
}
