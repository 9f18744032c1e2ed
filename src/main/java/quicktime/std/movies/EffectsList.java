package quicktime.std.movies;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

/** An EffectsList is a handle to a list of effects. */
public final class EffectsList extends AtomContainer implements QuickTimeLib {
    static {
        // Native methods are linked explicitly only on Win32, as in AtomContainer.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(EffectsList.class);
        }
    }
    static private native short QTGetEffectsList(int[] effectsList,int startTime,int startOffset,int flags);

    /**
     * Get the effects list.
     *
     * @param startTime the start time
     * @param startOffset the offset from the start time
     * @param flags the flags passed to QTGetEffectsList
     * @throws StdQTException if the list cannot be obtained
     */
    public EffectsList(int startTime, int startOffset, int flags)
            throws StdQTException {
        // allocate is static because it runs before super(). The list handle becomes this
        // container with a null owner.
        super(allocate(startTime, startOffset, flags), null, false);
    }

    private static int allocate(int startTime, int startOffset, int flags)
            throws StdQTException {
        int[] effectsList = new int[1];
        // checkError throws on a non-zero status, so no EffectsList is built around a failed
        // result.
        StdQTException.checkError(QTGetEffectsList(
                effectsList,startTime, startOffset, flags));
        return effectsList[0];
    }

}
