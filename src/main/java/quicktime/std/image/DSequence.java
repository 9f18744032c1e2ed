/*
 * Wraps a native decompression sequence. A constructor first calls a static begin helper, which
 * makes the destination graphics world current, calls the native begin routine and returns a
 * sequence handle that becomes the base object's identity. Later calls pass that handle, via
 * _ID(), to native routines that decompress frames, test points against frame data, or change the
 * source rectangle, matrix, mask, matte, accuracy and transfer mode. Each method taking encoded
 * data picks a native overload by the data's concrete kind: byte array, int array or raw image.
 * Each native status code is passed to StdQTException.checkError, which turns an error into an
 * exception.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.qd.PixMap;
import quicktime.qd.QDColor;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTException;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.RawEncodedImage;

/**
 * Represents a decompression sequence
 */

public final class DSequence extends CDSequence
{
    static {
        // Native methods are linked explicitly only when running on Win32; on other systems this
        // call is skipped.
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(DSequence.class);
    }

    /**
     * The handle comes from begin, which runs before the base constructor, so a failing begin
     * throws and no DSequence object is built.
     */
    public DSequence(ImageDescription src, QDGraphics dst, QDRect srcRect, Matrix matrix, Region mask, int flags,
                    int accuracy, CodecComponent codec)
            throws QTException {
        super(begin(src, dst, srcRect, matrix, mask, flags, accuracy, codec));
        // Stores the caller's description in the inherited field next to the sequence handle.
        mImageDescription = src;
    }

    /**
     * Like the other constructor, but beginS also hands encoded frame data to the native begin
     * routine; inData must be a ByteEncodedImage, IntEncodedImage or RawEncodedImage, otherwise
     * beginS fails with error -50.
     */
    public DSequence(ImageDescription src, EncodedImage inData, QDGraphics dst, QDRect srcRect, Matrix matrix, Region mask, int flags,
                   int accuracy, CodecComponent codec) throws QTException {
        super(beginS(src, inData, dst, srcRect, matrix, mask, flags, accuracy, codec));
        mImageDescription = src;
    }

    /**
     * The one-element seq array is an out-parameter through which the native routine returns the
     * new sequence handle; the short return value is the status code.
     */
    private static native short DecompressSequenceBegin(int[] seq, int src, int dst, int ptr, byte[] srcRect, byte[] matrix, short mode, int mask,
                                                        short flags, int accuracy, int codec);

    /**
     * The three overloads differ only in how the frame data is passed: as an int array, a byte
     * array, or the int identifier of a raw image.
     */
    private static native short DecompressSequenceBeginS(int[] seq, int src, int[] inData, int size, int dst, int ptr, byte[] srcRect, byte[] matrix, short mode, int mask,
            short flags, int accuracy, int codec);
    private static native short DecompressSequenceBeginS(int[] seq, int src, byte[] inData, int size, int dst, int ptr, byte[] srcRect, byte[] matrix, short mode, int mask,
            short flags, int accuracy, int codec);
    private static native short DecompressSequenceBeginS(int[] seq, int src, int inData, int size, int dst, int ptr, byte[] srcRect, byte[] matrix, short mode, int mask,
            short flags, int accuracy, int codec);

    private static int begin(ImageDescription src, QDGraphics dst, QDRect srcRect,
                                   Matrix matrix, Region mask, int flags, int accuracy,
                                   CodecComponent codec)
        throws StdQTException, QDException
    {
        // Makes dst the current graphics world for the native call; reset below restores the
        // previous one.
        SetGWorld gWorld = new SetGWorld(dst);

        int[] seq = new int[1];
        // A null srcRect or matrix is passed on as null rather than converted; the mode argument
        // and the int argument after dst are both fixed at 0, and flags is narrowed to a short.
        short error = DecompressSequenceBegin(seq, ID(src), ID(dst), 0,
                                              srcRect == null ? null
                                              : srcRect.getRect(),
                                              matrix == null ? null
                                              : matrix.getBytes(),
                                              (short) 0, ID(mask), (short) flags, accuracy,
                                              ID(codec));

        // The graphics world is restored before the error check, so a failing begin still leaves
        // the caller's world current when the exception is thrown.
        gWorld.reset();
        StdQTException.checkError(error);
        // The handle the native routine wrote into seq[0].
        return seq[0];
    }

    private static int beginS(ImageDescription src, EncodedImage inData, QDGraphics dst, QDRect srcRect,
            Matrix matrix, Region mask, int flags, int accuracy,
            CodecComponent codec)
    throws StdQTException, QDException
    {
        SetGWorld gWorld = new SetGWorld(dst);

        int[] seq = new int[1];

        // Starts at error -50 so that if inData is null or of any other EncodedImage kind, no
        // native call is made and checkError throws.
        short error = -50;
        if (inData instanceof ByteEncodedImage) {
            error = DecompressSequenceBeginS(seq, ID(src),
                    ((ByteEncodedImage) inData).getBytes(), inData.getSize(), ID(dst), 0,
                    srcRect == null ? null : srcRect.getRect(),
                    matrix == null ? null : matrix.getBytes(), (short) 0, ID(mask), (short) flags, accuracy,
                    ID(codec));
        } else if (inData instanceof IntEncodedImage) {
            error = DecompressSequenceBeginS(seq, ID(src),
                    ((IntEncodedImage) inData).getInts(), inData.getSize(), ID(dst), 0,
                    srcRect == null ? null : srcRect.getRect(),
                    matrix == null ? null : matrix.getBytes(), (short) 0, ID(mask), (short) flags, accuracy,
                    ID(codec));
        } else if (inData instanceof RawEncodedImage) {
            error = DecompressSequenceBeginS(seq, ID(src),
                    ID((RawEncodedImage) inData), inData.getSize(), ID(dst), 0,
                    srcRect == null ? null : srcRect.getRect(),
                    matrix == null ? null : matrix.getBytes(), (short) 0, ID(mask), (short) flags, accuracy,
                    ID(codec));
        }
        // As in begin, the world is restored first so the error path also puts it back.
        gWorld.reset();
        StdQTException.checkError(error);
        return seq[0];
    }

    /**
     * Dispatches on the runtime kind of data, testing RawEncodedImage, then IntEncodedImage, then
     * ByteEncodedImage; null or any other kind throws StdQTException with error -50. These S
     * variants also pass the data size to the native routine.
     */
    public int decompressFrameS(EncodedImage data, int frameTime) throws StdQTException {
        if (data instanceof RawEncodedImage)
            return decompressFrameS((RawEncodedImage) data, frameTime);
        else if (data instanceof IntEncodedImage)
            return decompressFrameS((IntEncodedImage) data, frameTime);
        else if (data instanceof ByteEncodedImage)
            return decompressFrameS((ByteEncodedImage) data, frameTime);
        else
            throw new StdQTException(-50);
    }

    public int decompressFrameS(ByteEncodedImage data, int frameTime) throws StdQTException {
        // result is a one-element out-parameter the native routine fills. frameTime is narrowed to
        // a short, so only its low 16 bits reach the native call; for example, 70000 arrives as
        // 4464.
        short[] result = new short[1];
        StdQTException.checkError(DecompressSequenceFrameS(_ID(), data.getBytes(), data.getSize(), (short) frameTime, result, 0));
        // The short result is widened to int with its sign kept.
        return result[0];
    }

    public int decompressFrameS(IntEncodedImage data, int frameTime) throws StdQTException {
        short[] result = new short[1];
        StdQTException.checkError(DecompressSequenceFrameS(_ID(), data.getInts(), data.getSize(), (short) frameTime, result, 0));
        return result[0];
    }

    public int decompressFrameS(RawEncodedImage data, int frameTime) throws StdQTException {
        short[] result = new short[1];
        // ID(data) passes the raw image's int identifier instead of a Java array.
        StdQTException.checkError(DecompressSequenceFrameS(_ID(), ID(data), data.getSize(), (short) frameTime, result, 0));
        return result[0];
    }

    /**
     * Callers always pass 0 for the trailing ptr argument.
     */
    private static native short DecompressSequenceFrameS(int seq, byte[] data, int size, short frameTime, short[] result,
                                                         int ptr);
    private static native short DecompressSequenceFrameS(int seq, int[] data, int size, short frameTime, short[] result,
            int ptr);
    private static native short DecompressSequenceFrameS(int seq, int data, int size, short frameTime, short[] result,
            int ptr);

    /**
     * Uses the same dispatch order and the same -50 failure as decompressFrameS, but these
     * variants send no data size to the native routine.
     */
    public int decompressFrame(EncodedImage data, int frameTime) throws StdQTException {
        if (data instanceof RawEncodedImage)
            return decompressFrame((RawEncodedImage) data, frameTime);
        else if (data instanceof IntEncodedImage)
            return decompressFrame((IntEncodedImage) data, frameTime);
        else if (data instanceof ByteEncodedImage)
            return decompressFrame((ByteEncodedImage) data, frameTime);
        else
            throw new StdQTException(-50);
    }

    public int decompressFrame(ByteEncodedImage data, int frameTime) throws StdQTException {
        short[] result = new short[1];
        StdQTException.checkError(DecompressSequenceFrame(_ID(), data.getBytes(), (short) frameTime, result, 0));
        return result[0];
    }

    public int decompressFrame(IntEncodedImage data, int frameTime) throws StdQTException {
        short[] result = new short[1];
        StdQTException.checkError(DecompressSequenceFrame(_ID(), data.getInts(), (short) frameTime, result, 0));
        return result[0];
    }

    public int decompressFrame(RawEncodedImage data, int frameTime) throws StdQTException {
        short[] result = new short[1];
        // The raw variant passes the image's identifier; the other two pass their Java arrays
        // directly.
        StdQTException.checkError(DecompressSequenceFrame(_ID(), ID(data), (short) frameTime, result, 0));
        return result[0];
    }

    private static native short DecompressSequenceFrame(int seq, int inData, short frameTime, short[] result,
                                                        int ptr);

    private static native short DecompressSequenceFrame(int seq, byte[] inData, short frameTime, short[] result,
            int ptr);

    private static native short DecompressSequenceFrame(int seq, int[] inData, short frameTime, short[] result,
            int ptr);

    /**
     * Uses the same dispatch as decompressFrameS; flags is narrowed to a short, and frameTime is
     * sent in its byte form.
     */
    public int decompressFrameWhen(EncodedImage inData, int flags, ICMFrameTime frameTime) throws StdQTException {
        if (inData instanceof RawEncodedImage)
            return decompressFrameWhen((RawEncodedImage) inData, flags, frameTime);
        else if (inData instanceof IntEncodedImage)
            return decompressFrameWhen((IntEncodedImage) inData, flags, frameTime);
        else if (inData instanceof ByteEncodedImage)
            return decompressFrameWhen((ByteEncodedImage) inData, flags, frameTime);
        else
            throw new StdQTException(-50);
    }

    public int decompressFrameWhen(ByteEncodedImage inData, int flags, ICMFrameTime frameTime) throws StdQTException {
        short[] result = new short[1];
        // A null frameTime throws NullPointerException before the native call, because its
        // getBytes is called while the arguments are built.
        StdQTException.checkError(DecompressSequenceFrameWhen(_ID(), inData.getBytes(), inData.getSize(), (short) flags,
                                                      result, 0, frameTime.getBytes()));
        return result[0];
    }

    public int decompressFrameWhen(IntEncodedImage inData, int flags, ICMFrameTime frameTime) throws StdQTException {
        short[] result = new short[1];
        StdQTException.checkError(DecompressSequenceFrameWhen(_ID(), inData.getInts(), inData.getSize(), (short) flags,
                result, 0, frameTime.getBytes()));
        return result[0];
    }

    public int decompressFrameWhen(RawEncodedImage inData, int flags, ICMFrameTime frameTime) throws StdQTException {
        short[] result = new short[1];
        StdQTException.checkError(DecompressSequenceFrameWhen(_ID(), ID(inData), inData.getSize(), (short) flags,
                                                      result, 0, frameTime.getBytes()));
        return result[0];
    }

    private static native short DecompressSequenceFrameWhen(int seq, int inData, int inBufferSize, short flags,
                                                            short[] result, int ptr, byte[] time);

    private static native short DecompressSequenceFrameWhen(int seq, byte[] inData, int inBufferSize, short flags,
                                                            short[] result, int ptr, byte[] time);

    private static native short DecompressSequenceFrameWhen(int seq, int[] inData, int inBufferSize, short flags,
            short[] result, int ptr, byte[] time);

    public void setGraphicsMode(GraphicsMode mode) throws StdQTException {
        // Sends the mode number narrowed to a short, together with the mode's color in RGB byte
        // form.
        StdQTException.checkError(SetDSequenceTransferMode(_ID(), (short) mode.getGraphicsMode(),
                mode.getColor().getRGBColor()));
    }

    public void setTransferMode(int mode, QDColor c) throws StdQTException {
        // Packs the mode and color into a GraphicsMode so both setters share one native path.
        setGraphicsMode(new GraphicsMode(mode, c));
    }
    
    private static native short SetDSequenceTransferMode(int seq, short mode, byte[] opColor);

    public void setSrcRect(QDRect srcRect) throws StdQTException {
        // srcRect must be non-null, since getRect is called on it directly.
        StdQTException.checkError(SetDSequenceSrcRect(_ID(), srcRect.getRect()));
    }

    private static native short SetDSequenceSrcRect(int component, byte[] srcRect);

    public void setMatrix(Matrix m) throws StdQTException {
        StdQTException.checkError(SetDSequenceMatrix(_ID(), m.getBytes()));
    }

    private static native short SetDSequenceMatrix(int seq, byte[] matrix);

    public void setMask(Region mask) throws StdQTException {
        StdQTException.checkError(SetDSequenceMask(_ID(), ID(mask)));
    }

    private static native short SetDSequenceMask(int seq, int mask);

    public void setMatte(PixMap matte, QDRect srcRect) throws StdQTException {
        // The matte is passed by its identifier, and the rectangle in byte form.
        StdQTException.checkError(SetDSequenceMatte(_ID(), ID(matte), srcRect.getRect()));
    }

    private static native short SetDSequenceMatte(int seq, int matte, byte[] srcRect);

    public void setAccuracy(int val) throws StdQTException {
        StdQTException.checkError(SetDSequenceAccuracy(_ID(), val));
    }

    private static native short SetDSequenceAccuracy(int seq, int accuracy);

    public QDGraphics getImageBuffer() throws StdQTException {
        // The buffer is produced by QDGraphics from this sequence.
        return QDGraphics.fromDSequenceImage(this);
    }

    public QDGraphics getScreenBuffer() throws StdQTException {
        return QDGraphics.fromDSequenceScreen(this);
    }

    /**
     * The native routine writes a one-byte flag into result, and any nonzero value means the point
     * lies in the data. Because error starts at -50, a null or unrecognized inData throws instead
     * of returning an answer.
     */
    public boolean ptInData(EncodedImage inData, QDPoint where) throws StdQTException {
        short error = -50;
        byte[] result = new byte[1];
        if (inData instanceof ByteEncodedImage)
            error =  PtInDSequenceData(_ID(), ((ByteEncodedImage)inData).getBytes(), inData.getSize(), where.getPoint(), result);
        else if (inData instanceof IntEncodedImage)
            error =  PtInDSequenceData(_ID(), ((IntEncodedImage)inData).getInts(), inData.getSize(), where.getPoint(), result);
        else if (inData instanceof RawEncodedImage)
            error =  PtInDSequenceData(_ID(), ID((RawEncodedImage) inData), inData.getSize(), where.getPoint(), result);

        StdQTException.checkError(error);
        if (result[0] == 0) return false;
        else return true;
    }

    
    private static native short PtInDSequenceData(int seq, byte[] data, int dataSize, int pt, byte[] result);
    private static native short PtInDSequenceData(int seq, int[] data, int dataSize, int pt, byte[] result);
    private static native short PtInDSequenceData(int seq, int data, int dataSize, int pt, byte[] result);

    public boolean hitTestData(EncodedImage inData, QDPoint where, int flags) throws StdQTException {
        short error = 0;
        int[] result = new int[1];
        // flags is passed on unchanged; the native routine writes a hit value into result[0].
        if (inData instanceof ByteEncodedImage)
            error =  HitTestDSequenceData(_ID(), ((ByteEncodedImage)inData).getBytes(), inData.getSize(), where.getPoint(), result, flags);
        else if (inData instanceof IntEncodedImage)
            error =  HitTestDSequenceData(_ID(), ((IntEncodedImage)inData).getInts(), inData.getSize(), where.getPoint(), result, flags);
        else if (inData instanceof RawEncodedImage)
            error =  HitTestDSequenceData(_ID(), ID((RawEncodedImage) inData), inData.getSize(), where.getPoint(), result, flags);

        StdQTException.checkError(error);
        // Only zero versus nonzero matters here, so the exact hit value is discarded.
        if (result[0] == 0)
            return false;
        else
            return true;
    }

    private static native short HitTestDSequenceData(int seq, byte[] data, int dataSize, int pt, int[] hitResult, int flags);
    private static native short HitTestDSequenceData(int seq, int[] data, int dataSize, int pt, int[] hitResult, int flags);
    private static native short HitTestDSequenceData(int seq, int data, int dataSize, int pt, int[] hitResult, int flags);

    public void flush() throws StdQTException {
        // Status is checked like every other native call on the sequence handle.
        StdQTException.checkError(CDSequenceFlush(_ID()));
    }

    private static native short CDSequenceFlush(int seq);

    public void invalidate(Region region) throws StdQTException {
        // The region is passed to the native routine by its identifier.
        StdQTException.checkError(CDSequenceInvalidate(_ID(), ID(region)));
    }

    private static native short CDSequenceInvalidate(int seq, int region);

    private void setDataProc(Object dataUpdateProc, int routineDescriptor) {
    }

    public void shieldCursor() throws StdQTException {
        // Takes only the sequence handle; any failure status becomes a StdQTException.
        StdQTException.checkError(ICMShieldSequenceCursor(_ID()));
    }

    private static native short ICMShieldSequenceCursor(int seq);
}
