package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.std.movies.media.SampleDescription;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;
import quicktime.util.QTUtils;

/** A concrete subclass of {@link SampleDescription SampleDescription}
 * for time code media. In addition, this class provides some convenience
 * methods for getting at the {@link TimeCodeDef TimeCodeDef} it contains.
 */
public final class TimeCodeDescription extends SampleDescription implements
        PrimitivesLib {
    public final static int kNativeSize = 38;

    private static EndianDescriptor ed;

    /**
     * Extends the base layout with one 32-bit value at 16, then three at 20. These three are the
     * flags, time scale and frame duration of the TimeCodeDef stored at offset 20.
     */
    protected static EndianDescriptor makeED () {
        EndianDescriptor ed = SampleDescription.makeED();
        EndianFlipSpec efs = new EndianFlipSpec(16, EndianFlipSpec.kFlip32BitValue, 1);
        ed.addFlipSpec(efs);
        efs = new EndianFlipSpec(20, EndianFlipSpec.kFlip32BitValue, 3);
        ed.addFlipSpec(efs);
        return ed;
    }

    /**
     * Built on the first call and cached in a static field.
     */
    public static EndianDescriptor getEndianDescriptor () {
        if (ed == null) {
            ed = makeED();
        }
        return ed;
    }

    /**
     * Create a TimeCodeDescription object with the default size.
     */

    public TimeCodeDescription () throws QTException {
        super(kNativeSize, true, 1953325924); // 'tmcd'
    }

    /**
     * Internal constructor which wraps an existing handle.
     */
    private TimeCodeDescription (int h) {
        super(h, null, false);
    }

    public Object clone () {
        return new TimeCodeDescription(makeAndCopyHandle());
    }

    /**
     * @return A {@link TimeCodeDef TimeCodeDef} structure copied
     *         from the underlying handle.
     */
    public TimeCodeDef getTimeCodeDef () {
        // The TimeCodeDef lives at offset 20 of the handle. The returned object is a copy, so
        // edits to it must go back through setTimeCodeDef.
        int p = lockAndDeref(20);
        TimeCodeDef t = new TimeCodeDef(p);
        if (!isLocked()) {
            unlock();
        }
        return t;
    }

    /**
     * @param t
     *            A {@link TimeCodeDef TimeCodeDef} structure to be copied into
     *            the underlying handle.
     * @see #getTimeCodeDef
     */
    public void setTimeCodeDef (TimeCodeDef t) {
        // Writes exactly TimeCodeDef.kNativeSize (14) bytes, starting at offset 20 of the handle.
        copyArrayToPointer(t.getBytes(), 0, lockAndDeref(20), 0, TimeCodeDef.kNativeSize);
        if (!isLocked()) {
            unlock();
        }
    }

    public String toString() {
        return ""
                + getClass().getName()
                + "[format="
                + QTUtils.fromOSType(getDataFormat())
                + getTimeCodeDef()
                + "]";
    }

    private static native void copyArrayToPointer(byte[] source, int sourceOffset, int dest, int destOffset, int size);

    static {
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(TimeCodeDescription.class);
        }
    }
}
