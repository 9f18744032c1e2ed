/*
 * Wraps a fixed 46-byte sample description whose fields are stored big-endian in the byte array.
 * Each getter reads a field at its fixed offset and flips it to native order, and each setter
 * flips the value back before writing. Serialization copies the raw bytes unchanged, so the stream
 * holds the same big-endian layout as memory.
 */
package quicktime.std.music;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;

public final class InstSampleDesc extends QTByteObject {
	
	static final long serialVersionUID = -7868738374047072834L;

	/**
	 * Replaces the buffer with a fresh kNativeSize array and fills it completely, so a stream
	 * shorter than 46 bytes fails with an exception instead of leaving a partial record.
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		bytes = new byte[kNativeSize];
		in.readFully(getBytes());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.write(getBytes());
	}

	/**
	 * The fields fill the buffer with no gaps: format 0–3, channels 4–5, sample size 6–7, rate
	 * 8–11, data ID 12–13, offset 14–17, sample count 18–21, loop type 22–25, loop start 26–29,
	 * loop end 30–33, then three pitch words at 34, 38 and 42, which end exactly at byte 46.
	 */
	public static final int kNativeSize = 46;

	public InstSampleDesc() {
		super(kNativeSize);
	}

	public int getDataFormat() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(0));
	}

	public void setDataFormat(int d) {
		setIntAt(0, EndianOrder.flipNativeToBigEndian32(d));
	}

	public int getNumChannels() {
		return EndianOrder.flipBigEndianToNative16(getShortAt(4));
	}

	/**
	 * The cast keeps only the low 16 bits, so setNumChannels(65537) stores 1; setSampleSize and
	 * setSampleDataID truncate the same way.
	 */
	public void setNumChannels(int n) {
		setShortAt(4, EndianOrder.flipNativeToBigEndian16((short) n));
	}

	public int getSampleSize() {
		return EndianOrder.flipBigEndianToNative16(getShortAt(6));
	}

	public void setSampleSize(int s) {
		setShortAt(6, EndianOrder.flipNativeToBigEndian16((short) s));
	}

	/**
	 * Converts the raw 32-bit value at offset 8 to a float through QTUtils; the Raw accessors read
	 * or write the stored bits with no conversion.
	 */
	public float getSampleRate() {
		return QTUtils.UFix2X(getSampleRateRaw());
	}

	public void setSampleRate(float r) {
		setSampleRateRaw(QTUtils.X2Fix(r));
	}

	public int getSampleRateRaw() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(8));
	}

	public void setSampleRateRaw(int rate) {
		setIntAt(8, EndianOrder.flipNativeToBigEndian32(rate));
	}

	public int getSampleDataID() {
		return EndianOrder.flipBigEndianToNative16(getShortAt(12));
	}

	public void setSampleDataID(int id) {
		setShortAt(12, EndianOrder.flipNativeToBigEndian16((short) id));
	}

	public int getOffset() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(14));
	}

	public void setOffset(int o) {
		setIntAt(14, EndianOrder.flipNativeToBigEndian32(o));
	}

	public int getNumSamples() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(18));
	}

	public void setNumSamples(int ns) {
		setIntAt(18, EndianOrder.flipNativeToBigEndian32(ns));
	}

	public int getLoopType() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(22));
	}

	public void setLoopType(int lt) {
		setIntAt(22, EndianOrder.flipNativeToBigEndian32(lt));
	}

	public int getLoopStart() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(26));
	}

	public void setLoopStart(int ls) {
		setIntAt(26, EndianOrder.flipNativeToBigEndian32(ls));
	}

	public int getLoopEnd() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(30));
	}

	public void setLoopEnd(int le) {
		setIntAt(30, EndianOrder.flipNativeToBigEndian32(le));
	}

	public int getPitchNormal() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(34));
	}

	public void setPitchNormal(int pn) {
		setIntAt(34, EndianOrder.flipNativeToBigEndian32(pn));
	}

	public int getPitchLow() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(38));
	}

	public void setPitchLow(int pn) {
		setIntAt(38, EndianOrder.flipNativeToBigEndian32(pn));
	}

	public int getPitchHigh() {
		return EndianOrder.flipBigEndianToNative32(getIntAt(42));
	}

	public void setPitchHigh(int pn) {
		setIntAt(42, EndianOrder.flipNativeToBigEndian32(pn));
	}

	public String toString() {
		return getClass().getName() + "[dataFormat=" + QTUtils.fromOSType(getDataFormat())
				+ ",numChannels=" + getNumChannels() + ",sampleSize="
				+ getSampleSize() + ",sampleRate=" + getSampleRate()
				+ ",sampleDataID=" + getSampleDataID() + ",offset="
				+ getOffset() + ",numSamples=" + getNumSamples()
				+ ",loopType=" + getLoopType() + ",loopStart="
				+ getLoopStart() + ",loopEnd=" + getLoopEnd()
				+ ",pitchNormal=" + getPitchNormal() + ",pitchLow="
				+ getPitchLow() + ",pitchHigh=" + getPitchHigh() + "]";
	}

}
