/*
 * Finds an image decompressor component by codec type and an optional component specifier, and
 * wraps the identifier it returns. The lookup returns null rather than throwing when no component
 * matches.
 */
package quicktime.std.image;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;

/**
 * QuickTime Image Decompressor
 */

public final class Decompressor extends CodecComponent implements QuickTimeLib
{
    static {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(Decompressor.class);
    }

    /**
     * Package-private, so code outside this package obtains instances only through findCodec.
     */
    Decompressor(int id) {
        super(id);
    }

    public static Decompressor findCodec(int cType,
                                         CodecComponent spec)
        throws StdQTException {
        int[] result = new int[1];

        // Flags are fixed at 0, and the native routine puts the found component's identifier in
        // result[0]; zero means no match.
        StdQTException.checkError(FindCodec(cType, ID(spec), 0, result));
        if (result[0] == 0)
            return null;
        else
            return new Decompressor(result[0]);
    }

    private static native short FindCodec(int cType, int spec,
                                          int flags, int[] result);
}
