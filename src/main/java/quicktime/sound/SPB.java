/*
 * Builds a 38-byte sound-input parameter block and drives recording on one SPBDevice through
 * native calls. The block holds the device reference number at offset 0, the sample count at 4,
 * the duration in milliseconds at 8, the buffer length at 12, the buffer's ID at 16 and a short
 * error code at 32. The record call passes the whole block. The pause, resume, stop and status
 * calls pass only the reference number read back from offset 0.
 */
package quicktime.sound;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.util.QTByteObject;
import quicktime.util.QTPointerRef;

public final class SPB extends QTByteObject implements QuickTimeLib {
  public static final int kNativeSize = 38;
  private static final long serialVersionUID = -2572438845843296175L;
  static {
    if (QTSession.isCurrentOS(QTSession.kWin32))
      JDirectLinker.linkNativeMethods(SPB.class);
  }
  /**
   * The Java wrappers are kept because the block itself stores only their raw IDs, and getDevice
   * and getBuffer return these references.
   */
  private SPBDevice device;
  private QTPointerRef buffer;

  public SPB(SPBDevice device, int inCount, int inMilliseconds, QTPointerRef buffer) {
    super(kNativeSize);
    setIntAt(0, QTObject.ID(device));
    this.device = device;
    setCount(inCount);
    setMilliseconds(inMilliseconds);
    setBuffer(buffer);
    setIntAt(12, buffer.getSize());
  }

  public int getCount() {
    return getIntAt(4);
  }  
  public void setCount(int i) {
    setIntAt(4, i);
  }
  
  public int getBufferLength() {
    return getIntAt(12);
  }
  
  public int getMilliseconds() {
    return getIntAt(8);
  }  
  public void setMilliseconds(int i) {
    setIntAt(8, i);
  }

  public SPBDevice getDevice() {
    return device;
  }

  public void setBuffer(QTPointerRef buffer) {
    // The buffer's ID and its size are written together, so the length at offset 12 matches the
    // buffer at offset 16 whenever a buffer is set.
    setIntAt(16, QTObject.ID(buffer));
    setIntAt(12, buffer.getSize());
    this.buffer = buffer;
  }
  public QTPointerRef getBuffer() {
    return buffer;
  }
  
  public short getError() {
    return getShortAt(32);
  }

  public void record(boolean isAsync) throws SoundException {
    // The native call takes the async choice as a byte: 1 for asynchronous and 0 for synchronous.
    byte async = (byte) (isAsync ? 1 : 0);
    // Clearing the error code before the call means getError afterwards reports only this
    // recording's outcome.
    setShortAt(32, (short) 0); // reset error
    SoundException.checkError(SPBRecord(getBytes(), async));
  }
  public void pauseRecording() throws SoundException {
    SoundException.checkError(SPBPauseRecording(getIntAt(0)));
  }
  public void resumeRecording() throws SoundException {
    SoundException.checkError(SPBResumeRecording(getIntAt(0)));
  }
  public void stopRecording() throws SoundException {
    SoundException.checkError(SPBStopRecording(getIntAt(0)));
  }

  public boolean isRecording() throws SoundException {
    short[] outRecordingStatus = new short[1];
    short[] outMeterLevel = new short[1];
    int[] outTotalSamplesToRecord = new int[1];
    int[] outNumberOfSamplesRecorded = new int[1];
    int[] outTotalMsecsToRecord = new int[1];
    int[] outNumberOfMsecsRecorded = new int[1];
    // All six status outputs must be supplied as one-element arrays even though only the recording
    // status is used here.
    SoundException.checkError(SPBGetRecordingStatus(getIntAt(0), outRecordingStatus, outMeterLevel, outTotalSamplesToRecord, outNumberOfSamplesRecorded, outTotalMsecsToRecord, outNumberOfMsecsRecorded));
    // positive: recording, zero: idle, negative: error code
    if (outRecordingStatus[0] > 0)
      return true;
    if (outRecordingStatus[0] == 0)
      return false;
    throw new SoundException(outRecordingStatus[0]);
  }
  
  public short meterLevel() throws SoundException {
    short[] outRecordingStatus = new short[1];
    short[] outMeterLevel = new short[1];
    int[] outTotalSamplesToRecord = new int[1];
    int[] outNumberOfSamplesRecorded = new int[1];
    int[] outTotalMsecsToRecord = new int[1];
    int[] outNumberOfMsecsRecorded = new int[1];
    SoundException.checkError(SPBGetRecordingStatus(getIntAt(0), outRecordingStatus, outMeterLevel, outTotalSamplesToRecord, outNumberOfSamplesRecorded, outTotalMsecsToRecord, outNumberOfMsecsRecorded));
    // Uses the same status query as isRecording but returns only the meter level; a failing query
    // throws before any level is read.
    return outMeterLevel[0];
  }

  /* native methods */
  private static native short SPBRecord(byte[] inParamPtr, byte asynchFlag);
  private static native short SPBPauseRecording(int inRefNum);
  private static native short SPBResumeRecording(int inRefNum);
  private static native short SPBStopRecording(int inRefNum);
  private static native short SPBGetRecordingStatus(int inRefNum, short[] recordingStatus, short[] meterLevel, int[] totalSamplesToRecord, int[] numberOfSamplesRecorded, int[] totalMsecsToRecord, int[] numberOfMsecsRecorded);
}
