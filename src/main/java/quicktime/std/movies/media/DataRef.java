package quicktime.std.movies.media;

import java.io.File;
import java.io.IOException;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTSession;
import quicktime.io.AliasHandle;
import quicktime.io.QTFile;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;
import quicktime.util.StringHandle;

/**
 * A DataRef represents a Data Reference. 
 * <p>
 */
public final class DataRef extends QTHandle implements QuickTimeLib {
    private int dataRefType;
    private int dataRefAttributes;
    private QTHandleRef hdl;

    private native static short GetMovieDefaultDataRef(int id, int[] dataRef, int[] type);

    /** 
     * Creates a DataRef object from the data reference of the given movie.
     * <p>
     * @param movie The destination movie for which to retrieve the default data reference.
     */
    public static DataRef fromMovie(Movie movie) throws QTException {
        // Single-element arrays receive the native out-parameters.
        int dataRef[] = { 0 }; int dRT[] = { 0 };
        StdQTException.checkError(GetMovieDefaultDataRef(ID(movie), dataRef, dRT));
        // A movie's default data reference carries no attributes, so 0 is stored.
        return new DataRef(dataRef[0], dRT[0], 0);
    }

    private native static short GetMediaDataRef(int id, short index, int[] dataRef, int[] type, int[] attributes);

    /** 
     * Returns a DataRef based on the data reference specified by the given
     * media and the <code>dataRefIndex</code> within that list.
     * <p>
     * @param media The source media for which to retrieve the specified data reference. 
     * @param dataRefIndex An index into the media's list of data references.
     */
    public static DataRef fromMedia(Media media, int dataRefIndex)
        throws QTException {
        int dataRef[] = { 0 }; int dRT[] = { 0 };
        int dataRefAttributes[] = { 0 };
        // The index is narrowed to a short, so values outside the short range wrap.
        StdQTException.checkError(GetMediaDataRef(ID(media), (short)dataRefIndex, dataRef, dRT, dataRefAttributes));
        return new DataRef(dataRef[0], dRT[0], dataRefAttributes[0]);
    }

    private native static int SGGetDataRef(int id, int[] dataRef, int[] dataRefType, int[] dataRefAttributes);

    /**
     * Creates a DataRef object from the data reference of the given <code>SequenceGrabber</code>.
     * <p>
     * @param grabber The destination <code>SequenceGrabber</code> for which to get the data reference.
     */
    public static DataRef fromSequenceGrabber(SequenceGrabber grabber) throws StdQTException {
        int dataRef[] = { 0 }; int dataRefType[] = { 0 };
        int dataRefAttributes[] = { 0 };

        StdQTException.checkError(SGGetDataRef(ID(grabber), dataRef, dataRefType, dataRefAttributes));

        // The grabber is passed on as the handle's reference object.
        return new DataRef(dataRef[0], dataRefType[0], dataRefAttributes[0], grabber);
    }

    /**
     * Creates a DataRef. <p>
     * @param ref A file URL, which is resolved to an alias, or any other URL.
     */
    public DataRef(String ref) throws QTException {
        // Starts as a 4-byte handle, which setAliasHandle or setURLDataRef then resizes to the
        // real content.
        super(4, false);
        if (ref.startsWith("file")) {
            setAliasHandle(new QTFile(ref.substring(7).replace('/', File.separatorChar)).newAlias(true));
        } else {
            // Any other reference is stored as a C string.
            setURLDataRef(QTUtils.String2CString(ref));
        }
    }

    /** 
     * Creates a DataRef. <p>
     * @param file file to use to create the DataRef.
     * @see quicktime.io.QTFile#newAlias(boolean)
     */
    public DataRef(QTFile file) throws QTException {
        super(4, false);
        setAliasHandle(file.newAlias(true));
    }

    /**
     * Creates a DataRef from the given alias.
     */
    public DataRef(AliasHandle aliasHandle) throws IOException, QTException {
        super(4, false);
        setAliasHandle(aliasHandle);
    }

    /**
     * Creates a handle data reference ('hndl') to the given handle.
     */
    public DataRef(QTHandleRef qthandle) throws QTException {
        // A 'hndl' reference holds the 4-byte handle ID at offset 0. hdl keeps a Java reference to
        // the wrapped handle for this object's lifetime.
        super(4, true);
        dataRefType = 0x686E646C; // 'hndl'
        hdl = qthandle;
        setIntAt(0, ID(qthandle));
    }

    /**
     * Creates a handle data reference ('hndl') to the given handle with an
     * extension of the given type ('ext ', 'ftyp' or 'mime').
     */
    public DataRef(QTHandleRef qthandle, int type, String file) throws QTException {
        super(4, true);
        dataRefType = 0x686E646C; // 'hndl'
        hdl = qthandle; 
        setIntAt(0, ID(qthandle));

        switch (type) {
            case 0x65787420: // 'ext '
                // Appends "X." plus the extension after the handle ID, so "mov" is stored as
                // "X.mov".
                concatenate(new StringHandle("X." + file, 2));
                break;
            case 0x66747970: // 'ftyp'
                // QuickTime 3 rejects this form with error -50.
                if (QTSession.getQTVersion() == 3) throw new QTException(-50);
                // The layout is 4 bytes of handle ID, a zero byte at 4, then a 12-byte big-endian
                // atom (size, 'ftyp', OSType). 4 + 1 + 12 = 17.
                setSize(17);
                setByteAt(4, (byte)0);
                setIntAt(5, EndianOrder.flipNativeToBigEndian32(12));
                setIntAt(9, EndianOrder.flipNativeToBigEndian32(0x66747970));
                setIntAt(13, EndianOrder.flipNativeToBigEndian32(QTUtils.toOSType(file)));
                break;
            case 0x6D696D65: // 'mime'
                if (QTSession.getQTVersion() == 3) throw new QTException(-50);
                byte[] pstring = QTUtils.String2PString(file, 255);
                // The same layout holds a Pascal string. The total is length + 13 and the atom
                // size is length + 8, so a 10-byte string gives 23 and 18.
                setSize(pstring.length + 13);
                setByteAt(4, (byte)0);
                setIntAt(5, EndianOrder.flipNativeToBigEndian32(pstring.length+8));
                setIntAt(9, EndianOrder.flipNativeToBigEndian32(0x6D696D65));
                setBytesAt(13, pstring.length, pstring, 0);
                break;
            // Unsupported extension types fail with error -50.
            default:
                throw new QTException(-50);
        }
    }

    /**
     * Wraps a data reference that native code returned; only the factory methods use this.
     */
    private DataRef(int dataRef, int dataRefType, int attributes, Object reference) {
        super(dataRef, reference, false);
        this.dataRefType = dataRefType; this.dataRefAttributes = attributes;
    }

    private DataRef(int dataRef, int dataRefType, int attributes) throws QTException {
        super(dataRef, null, false);
        this.dataRefType = dataRefType; this.dataRefAttributes = attributes;
    }

    /**
     * Copies the alias bytes first, then marks the type 'alis'.
     */
    private void setAliasHandle(AliasHandle aliasHandle) throws QTException {
        copyFromHandle(aliasHandle);
        this.dataRefType = 0x616C6973; // 'alis'
    }

    private void setURLDataRef(byte[] url) throws QTException {
        setSize(url.length);
        copyFromArray(0, url, 0, url.length);
        this.dataRefType = 0x75726C20; // 'url '

        try {
            // The constructor runs for its checks; the handler is not kept. A null-pointer failure
            // is reported as QTException -2012.
            new DataHandler(this, 1/*create*/);
        } catch (QTNullPointerException npee) {
            throw new QTException(-2012);
        }
    }

    private void copyFromHandle(QTHandleRef handle) throws QTException {
        // The handle is resized before copying so the whole source fits.
        setSize(handle.getSize());
        copyFromHandle(0, handle, 0, handle.getSize());
    }

    /**
     * Returns the data reference type.
     * <p>
     * @see #getUniversalResourceLocator()
     */
    public int getType() {
        return dataRefType;
    }
    
    /**
     * Returns the data reference attributes.
     */
    public int getAttributes() {
        return dataRefAttributes;
    }

    /**
     * Gets the Universal Resource Locator describing the source of the data.
     * For a URL data reference this is the stored C string, for an alias
     * the path of the resolved file; other types return null. <p>
     * @see #getType()
     */
    public String getUniversalResourceLocator() throws QTException {
        if (dataRefType == 0x75726C20) { // 'url '
            return getCStringAt(0);
        } else if (dataRefType == 0x616C6973) { // 'alis'
            // The alias is resolved to a file, and that file's path is returned.
            return (QTFile.resolveAlias(AliasHandle.fromDataRef(this))).getPath();
        } else {
            return null;
        }
    }

    static {
        if (QTSession.isCurrentOS(QTSession.kWin32))
            JDirectLinker.linkNativeMethods(DataRef.class);
    }
}
