/*
 * Manages a data source attached to a CDSequence, either created with a data reference or looked
 * up by type and client ID. Callers hand image data to the source with setSourceData and signal
 * changes with changedSourceData. dispose releases the native source and marks the object invalid,
 * after which both data calls throw error -50. Native failures surface through
 * StdQTException.checkError.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.util.ByteEncodedImage;
import quicktime.util.EncodedImage;
import quicktime.util.IntEncodedImage;
import quicktime.util.QTHandleRef;
import quicktime.util.RawEncodedImage;

public final class ImageSequenceDataSource extends QTObject implements QuickTimeLib {
    static {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(ImageSequenceDataSource.class);
    }
    /**
     * Cleared only by a successful dispose, and checked before every data call.
     */
    private boolean isValid = true;

    private static int allocate(CDSequence cdSeq, int dataSourceType, int clientID, QTHandleRef dataRef)
        throws StdQTException {
        int[] outI = new int[1];
        // Creates a new source, passing 0 for both the dispose procedure and its refcon.
        StdQTException.checkError(
            CDSequenceNewDataSource(
                ID(cdSeq),
                outI,
                dataSourceType,
                clientID,
                ID(dataRef),
                0,
                0));
        return outI[0];
    }

    private static int allocate(CDSequence cdSeq, int dataSourceType, int clientID)
        throws StdQTException {
        int[] outI = new int[1];
        // Looks up an existing source on the sequence instead of creating one, so no data
        // reference is involved.
        StdQTException.checkError(
            CDSequenceGetDataSource(
                ID(cdSeq),
                outI,
                dataSourceType,
                clientID));
        return outI[0];
    }

    public ImageSequenceDataSource(
        CDSequence cdSeq,
        int dataSourceType,
        int clientID,
        QTHandleRef dataRef)
        throws QTException {
        super(allocate(cdSeq, dataSourceType, clientID, dataRef));
    }

    public ImageSequenceDataSource(
        CDSequence cdSeq,
        int dataSourceType,
        int clientID)
        throws QTException {
        super(allocate(cdSeq, dataSourceType, clientID));
    }

    public void changedSourceData() throws StdQTException {
        if (!isValid)
            throw new StdQTException(-50);
        StdQTException.checkError(CDSequenceChangedSourceData(_ID()));
    }

    public void setSourceData(EncodedImage data) throws StdQTException {
        if (!isValid)
            throw new StdQTException(-50);
        // Starts at -50, so null or any EncodedImage of another type is rejected through
        // checkError.
        short err = -50;

        // Byte and int images pass their arrays and raw images pass their native ID, with getSize
        // as the length in each case.
        if (data instanceof ByteEncodedImage)
            err =
                CDSequenceSetSourceData(
                    _ID(),
                    ((ByteEncodedImage) data).getBytes(),
                    data.getSize());
        else if (data instanceof IntEncodedImage)
            err =
                CDSequenceSetSourceData(
                    _ID(),
                    ((IntEncodedImage) data).getInts(),
                    data.getSize());
        else if (data instanceof RawEncodedImage)
            err =
                CDSequenceSetSourceData(
                    _ID(),
                    ID((RawEncodedImage) data),
                    data.getSize());

        StdQTException.checkError(err);
    }

    public void dispose() throws StdQTException {
        StdQTException.checkError(CDSequenceDisposeDataSource(_ID()));
        // The flag is cleared only after the native dispose succeeds. If dispose reports an error,
        // the exception leaves the object marked valid, so the data calls still go through.
        isValid = false;
    }

    private static native short CDSequenceNewDataSource(int seq, int[] out, int dataSourceType, int clientID, int dataRef, int dataDisposeProc, int dataDisposeRefcon );
    private static native short CDSequenceGetDataSource(int seq, int[] out, int dataSourceType, int clientID);
    private static native short CDSequenceChangedSourceData(int dataSource);
    private static native short CDSequenceSetSourceData(int dataSource, byte[] data, int dataSize);
    private static native short CDSequenceSetSourceData(int dataSource, int[] data, int dataSize);
    private static native short CDSequenceSetSourceData(int dataSource, int dataSourceUnreleasable, int dataSize);
    private static native short CDSequenceDisposeDataSource(int dataSource);
}
