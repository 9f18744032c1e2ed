package quicktime.std.movies.media;

import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/**
 * DataHandler represents a QuickTime data handler. Data handlers are a generalized mechanism
 *  for moving data in and out of QuickTime.
 * <p>
 * @see DataRef
 */
public final class DataHandler extends Component implements QuickTimeLib {
    /**
     * Wraps an existing native handler ID; only code in this package can call it.
     */
    DataHandler(int id, Object ref) {
        super(id, ref);
    }

    /**
     * Creates a data handler for the given <code>DataRef</code> of the given type code.
     * <p>
     * @param dataRef The data reference object.
     * @param create  If != 0, then a new data handler object is created.
     * @see quicktime.QTSession
     */
    public DataHandler(DataRef dataRef, int create) throws StdQTException {
        // The type code passed on is the DataRef's own type ('alis', 'url ', 'hndl'), not a
        // separate argument.
        super(GetDataHandler(ID(dataRef), dataRef.getType(), create), null); _ID();
    }

    private native static int GetDataHandler(int id, int type, int i);

    static {
        // Native methods are linked through JDirect only when running on Win32.
        if (QTSession.isCurrentOS(QTSession.kWin32))
                JDirectLinker.linkNativeMethods(DataHandler.class);
    }
}
