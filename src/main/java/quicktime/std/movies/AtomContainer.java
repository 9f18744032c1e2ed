/*
 * Binds a native atom container to Java: static factories ask another native object for a
 * container reference through a one-element out-array, and instance methods pass this container's
 * _ID() with Atom references to native atom routines. Most native statuses go to checkError right
 * away; calls that return their answer directly have their status read afterwards from
 * GetMoviesError. Atom references of 0 mostly come back as null instead of a wrapped Atom. On
 * Windows the static initializer links the native methods when the class loads, before any of them
 * can run.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.jdirect.QuickTimeVRLib;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.ThreeDMediaHandler;
import quicktime.std.qtcomponents.CompressionDialog;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.QTByteObject;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;
import quicktime.util.QTPointer;
import quicktime.util.QTPointerRef;
import quicktime.util.QTUtils;
import quicktime.vr.QTVRException;
import quicktime.vr.QTVRInstance;

public class AtomContainer extends QTHandleRef implements QuickTimeLib, QuickTimeVRLib {
    static {
        // Native methods are linked only on Win32; on other systems this block does nothing.
        if (QTSession.isCurrentOS(QTSession.kWin32)) {
            JDirectLinker.linkNativeMethods(AtomContainer.class);
        }
    }
// %C1 atomContainer =QTVRGetVRWorld ($I instance) quicktime.vr.QTVRException quicktime.vr.QTVRInstance;
    static private native short QTVRGetVRWorld(int w,int[] container);

	public static AtomContainer fromQTVRInstanceWorld(QTVRInstance instance) 
	    throws quicktime.vr.QTVRException {
    // The native call fills this one-element out-array; it starts at 0 so that a call writing
    // nothing leads to null below.
    int[] container = {0};
    // Errors here go through the VR exception type's checkError, which is why this factory and
    // fromQTVRInstanceNode declare QTVRException instead of StdQTException.
    quicktime.vr.QTVRException.checkError(QTVRGetVRWorld(QTObject.ID(instance),container));
    // A zero reference becomes null rather than an AtomContainer around 0, and the other factories
    // do the same.
    if (container[0] == 0) return null;
    // The wrapper gets a null owner and false as the third argument, as in every native-backed
    // factory here.
    return new AtomContainer(container[0], null, false);
	}


// %C1 atomContainer = QTVRGetNodeInfo ($I instance, $I3 node) quicktime.vr.QTVRException quicktime.vr.QTVRInstance;
    static private native short QTVRGetNodeInfo(int w,int nodeID,int[] container);
	/**
	 * Same pattern as fromQTVRInstanceWorld, with the node number passed through so the container
	 * describes that node.
	 */
	public static AtomContainer fromQTVRInstanceNode(QTVRInstance instance,int node) 
	    throws quicktime.vr.QTVRException{
    int[] container = {0};
    quicktime.vr.QTVRException.checkError(QTVRGetNodeInfo(QTObject.ID(instance),node,container));
    if (container[0] == 0) return null;
    return new AtomContainer(container[0], null, false);
	}


// %C0 atomContainer QTHandle = FromWhom (%I handleID); quicktime.util.QTHandleRef;
	public static AtomContainer fromQTHandle(QTHandleRef handle) {
    // No native call is made: the new wrapper reuses the handle's ID and keeps the handle as its
    // owner, with the handle's lock state as the third constructor argument. An ID of 0 gives
    // null.
    if (QTObject.ID(handle) == 0) return null;
    return new AtomContainer(QTObject.ID(handle), handle, handle.isLocked());
	}


// %C1 atomContainer = GraphicsImportGetMIMETypeList ($I importer) quicktime.std.StdQTException quicktime.std.image.GraphicsImporter;
    static private native int GraphicsImportGetMIMETypeList(int h,int[] int32Result);
	/**
	 * This native status is an int rather than a short, but it is still checked before the
	 * out-array is read.
	 */
	public static AtomContainer fromGraphicsImporterMIME(GraphicsImporter importer) 
		throws StdQTException {
    int[] int32Result = {0};

    // The result is read only after checkError has passed, so a failed call never yields a
    // wrapper.
    quicktime.std.StdQTException.checkError(GraphicsImportGetMIMETypeList(QTObject.ID(importer),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = GraphicsImportGetExportImageTypeList ($I importer) quicktime.std.StdQTException quicktime.std.image.GraphicsImporter;
    static private native int GraphicsImportGetExportImageTypeList(int h,int[] int32Result);
 	/**
 	 * Same steps as fromGraphicsImporterMIME, but the container asked for lists export image
 	 * types.
 	 */
 	public static AtomContainer fromGraphicsImporterExportImage(GraphicsImporter importer) 
		throws StdQTException{
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(GraphicsImportGetExportImageTypeList(QTObject.ID(importer),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = GraphicsImportGetExportSettingsAsAtomContainer ($I importer) quicktime.std.StdQTException quicktime.std.image.GraphicsImporter;
    static private native int GraphicsImportGetExportSettingsAsAtomContainer(int h,int[] int32Result);

    /**
     * Asks the importer for its export settings as a container; a zero reference gives null.
     */
    public static AtomContainer fromGraphicsImporterExportSettings(GraphicsImporter importer) 
    	throws StdQTException{
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(GraphicsImportGetExportSettingsAsAtomContainer(QTObject.ID(importer),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = GetMediaInputMap ($I theMedia) quicktime.std.StdQTException quicktime.std.movies.media.Media;
    static private native short GetMediaInputMap(int m,int[] container);
    /**
     * Asks the media for its input map; this native reports a short status, unlike the
     * int-returning graphics importer calls.
     */
    public static AtomContainer fromMediaInput(Media media) 
		throws StdQTException{
    int[] container = {0}; 
    quicktime.std.StdQTException.checkError(GetMediaInputMap(QTObject.ID(media),container));
    if (container[0] == 0) return null;
    return new AtomContainer(container[0], null, false);
	}


// %C1 atomContainer = GetMediaPropertyAtom ($I theMedia) quicktime.std.StdQTException  quicktime.std.movies.media.Media;
    static private native short GetMediaPropertyAtom(int m,int[] container);
	/**
	 * Same steps as fromMediaInput, asking for the media's property atom container.
	 */
	public static AtomContainer fromMediaProperty(Media media) 
		throws StdQTException{
    int[] container = {0}; 
    quicktime.std.StdQTException.checkError(GetMediaPropertyAtom(QTObject.ID(media),container));
    if (container[0] == 0) return null;
    return new AtomContainer(container[0], null, false);
	}


// %C1 atomContainer = MovieExportGetSettingsAsAtomContainer ($I theComp) quicktime.std.StdQTException quicktime.std.qtcomponents.MovieExporter;
    static private native int MovieExportGetSettingsAsAtomContainer(int c,int[] int32Result);

	/**
	 * Reads the exporter's settings as a container; a zero result gives null.
	 */
	public static AtomContainer fromMovieExporter(MovieExporter me) 
		throws StdQTException {
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(MovieExportGetSettingsAsAtomContainer(QTObject.ID(me),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = MovieImportGetMIMETypeList ($I importer) quicktime.std.StdQTException quicktime.std.qtcomponents.MovieImporter;
    static private native int MovieImportGetMIMETypeList(int c,int[] int32Result);

	/**
	 * Asks the movie importer for its MIME type list; same out-array and null-on-zero steps as the
	 * other factories.
	 */
	public static AtomContainer fromMovieImporterMIME(MovieImporter mi) 
		throws StdQTException {
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(MovieImportGetMIMETypeList(QTObject.ID(mi),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = MovieImportGetSettingsAsAtomContainer ($I theComp) quicktime.std.StdQTException quicktime.std.qtcomponents.MovieImporter;
    static private native int MovieImportGetSettingsAsAtomContainer(int c,int[] int32Result);
	/**
	 * Same steps as fromMovieImporterMIME, asking for the importer's settings container.
	 */
	public static AtomContainer fromMovieImporterSettings(MovieImporter mi) 
		throws StdQTException {
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(MovieImportGetSettingsAsAtomContainer(QTObject.ID(mi),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = Media3DGetNamedObjectList ($I mediaHandler) quicktime.std.StdQTException quicktime.std.movies.media.ThreeDMediaHandler;
    static private native int Media3DGetNamedObjectList(int c,int[] int32Result);

	/**
	 * Gets the named-object list from the 3D media handler; a zero reference gives null.
	 */
	public static AtomContainer fromThreeDMediaHandlerObject(ThreeDMediaHandler mh) 
		throws StdQTException {
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(Media3DGetNamedObjectList(QTObject.ID(mh),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = Media3DGetRendererList ($I handler) quicktime.std.StdQTException quicktime.std.movies.media.ThreeDMediaHandler;
    static private native int Media3DGetRendererList(int c,int[] int32Result);

	/**
	 * Same steps as fromThreeDMediaHandlerObject, asking for the renderer list.
	 */
	public static AtomContainer fromThreeDMediaHandlerRenderer(ThreeDMediaHandler h) 
		throws StdQTException {
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(Media3DGetRendererList(QTObject.ID(h),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


// %C1 atomContainer = SCGetSettingsAsAtomContainer ($I scTypAndSub) quicktime.std.StdQTException quicktime.std.qtcomponents.CompressionDialog;
    static private native int SCGetSettingsAsAtomContainer(int c,int[] int32Result);
	/**
	 * Gets the compression dialog's settings as a container; a zero reference gives null.
	 */
	public static AtomContainer fromCompressionDialog(CompressionDialog cd) 
		throws StdQTException {
    int[] int32Result = {0};
    quicktime.std.StdQTException.checkError(SCGetSettingsAsAtomContainer(QTObject.ID(cd),int32Result));
    if (int32Result[0] == 0) return null;
    return new AtomContainer(int32Result[0], null, false);
	}


	/**
	 * Used by the factories and by subclasses such as EffectsList to wrap an existing reference
	 * without allocating a new one.
	 */
	protected AtomContainer(int id, Object owner, boolean copy) {
		super(id, owner, copy);
	}

    static private native short QTNewAtomContainer(int[] container);
    /**
     * allocate() runs as the argument to super, so a new empty native container exists before the
     * base constructor runs.
     */
    public AtomContainer() throws QTException {
        super(allocate(), null, false);
    }

    /**
     * Throws StdQTException itself on any nonzero status instead of calling checkError, then
     * returns the reference written into the out-array.
     */
    private static int allocate() throws StdQTException {
        int[] container = new int[1];
        short status;
        status = QTNewAtomContainer(container);
        if (status != 0) throw new StdQTException(status);
        return container[0];
    }

    static private native short QTGetAtomDataPtr(int container,int atom,int[] size,int[] data);
    /**
     * Wraps the data pointer and size the native call writes into the two out-arrays, and gives
     * this container to AtomData as owner.
     */
    public AtomData getAtomData(Atom atom) throws StdQTException {
        int[] size = {0};
        int[] data = {0};
        StdQTException.checkError(QTGetAtomDataPtr(_ID(), atom.getAtom(), size, data));
        return new AtomData(data[0], size[0], this);
    }

    static private native int QTGetNextChildType(int container,int parent,int currentChild);
	static private native short GetMoviesError();
    /**
     * The native call returns the type itself rather than a status, so errors are read right after
     * it from GetMoviesError.
     */
    public int getNextChildType(Atom parent, int atomType) throws StdQTException {
        int result;
        result = QTGetNextChildType(_ID(), parent.getAtom(), atomType);
        StdQTException.checkError(GetMoviesError());
        return result;
    }

    static private native short QTCountChildrenOfType(int container,int parent,int atomType);
    /**
     * The native count is a short and is widened to int on return; errors come from
     * GetMoviesError.
     */
    public int countChildrenOfType(Atom parent, int atomType) throws StdQTException {
        short result;
        result = QTCountChildrenOfType(_ID(), parent.getAtom(), atomType);
        StdQTException.checkError(GetMoviesError());
        return result;
    }

    static private native int QTFindChildByIndex(int container,int parent,int atomType,short index,int[] atom);
    /**
     * The index is cast to short, so values outside the short range wrap (65536 becomes 0). The
     * out-array is null, so only the returned atom reference is used, and 0 gives null.
     */
    public Atom findChildByIndex_Atom(Atom parent, int atomType, int index) throws StdQTException {
        int atom;
        atom = QTFindChildByIndex(_ID(), parent.getAtom(), atomType, (short)index, null);
        StdQTException.checkError(GetMoviesError());
        if (atom != 0)
            return new Atom(atom);
        else
            return null;
    }

    /**
     * Uses the same native call but ignores its return value and returns what it writes into the
     * out-array instead, or 0 if it writes nothing.
     */
    public int findChildByIndex_id(Atom parent, int atomType, int index) throws StdQTException {
        int[] atom = {0};
        QTFindChildByIndex(_ID(), parent.getAtom(), atomType, (short)index, atom);
        StdQTException.checkError(GetMoviesError());
        return atom[0];
    }

    static private native int QTFindChildByID(int container,int parent,int atomType,int id,short[] index);
    
    /**
     * Passes null for the index out-array and keeps only the returned atom reference; 0 gives
     * null.
     */
    public Atom findChildByID_Atom(Atom parent, int atomType, int id) throws StdQTException {
        int atom;
        atom = QTFindChildByID(_ID(), parent.getAtom(), atomType, id, null);
        StdQTException.checkError(GetMoviesError());
        if (atom != 0)
            return new Atom(atom);
        else
            return null;
    }
    
    /**
     * Ignores the returned atom and returns the short index the native call writes, widened to
     * int.
     */
    public int findChildByID_index(Atom parent, int atomType, int id) throws StdQTException {
        short[] index = {0};

        QTFindChildByID(_ID(), parent.getAtom(), atomType, id, index);
        StdQTException.checkError(GetMoviesError());
        return index[0];
    }
    
    static private native short QTNextChildAnyType(int container,int parent,int currentChild,int[] nextChild);
    /**
     * Walks siblings one step: the next child of any type is written into the out-array, and 0
     * gives null, which means no further child.
     */
    public Atom nextChildAnyType(Atom parent, Atom currentChild) throws StdQTException {
        int[] atom = {0};

        StdQTException.checkError(QTNextChildAnyType(_ID(), parent.getAtom(), currentChild.getAtom(), atom));
        if (atom[0] != 0)
            return new Atom(atom[0]);
        else
            return null;
    }

    /**
     * These native overloads differ only in how the data travels: a byte array, a raw address as
     * int, an int array or a short array.
     */
    static private native short QTSetAtomData(int container,int atom,int dataSize,byte[] atomData);
    static private native short QTSetAtomData(int container,int atom,int dataSize,int atomData);
    static private native short QTSetAtomData(int container,int atom,int dataSize,int[] atomData);
    static private native short QTSetAtomData(int container,int atom,int dataSize,short[] atomData);
    /**
     * The handle is turned into a pointer so its address can be passed with the handle's size. The
     * status is checked only after the unlock step, so that step runs whether or not the native
     * call succeeded.
     */
    public void setAtomData(Atom atom, QTHandleRef data) throws StdQTException {
        QTPointerRef ptr = data.toQTPointer();
        short res = QTSetAtomData(_ID(), atom.getAtom(), data.getSize(), QTObject.ID(ptr));
        if (!data.isLocked()) data.unlock();
        StdQTException.checkError(res);
    }

    public void setAtomData(Atom atom, QTPointerRef data) throws StdQTException {
        // Passes the pointer's address and size directly, with no conversion.
        StdQTException.checkError(QTSetAtomData(_ID(), atom.getAtom(), data.getSize(), QTObject.ID(data)));
    }

    public void setAtomData(Atom atom, QTByteObject data) throws StdQTException {
        // Passes the object's byte array and its size.
        StdQTException.checkError(QTSetAtomData(_ID(), atom.getAtom(), data.getSize(), data.getBytes()));
    }

    /**
     * Set data of this atom
     *
     * @param atom   input atom
     * @param data   input data
     */
    public void setAtomData(Atom atom, int data) throws StdQTException {
        // The int is boxed into a one-element int array and written as 4 bytes.
        int[] m = { data };
        StdQTException.checkError(QTSetAtomData(_ID(), atom.getAtom(), 4, m));
    }

    /**
     * Set data of this atom
     *
     * @param atom   input atom
     * @param data   input data
     */
    public void setAtomData(Atom atom, short data) throws StdQTException {
        // The short is boxed into a one-element short array and written as 2 bytes.
        short[] m = { data };
        StdQTException.checkError(QTSetAtomData(_ID(), atom.getAtom(), 2, m));
    }

    static private native short QTCopyAtomDataToHandle(int container,int atom,int targetHandle);
    /**
     * A new empty QTHandle is created first and the native call fills it; its constructor is why
     * this method declares QTException.
     */
    public QTHandle copyAtomDataToHandle(Atom atom) throws QTException {
        QTHandle handle = new QTHandle();
        StdQTException.checkError(QTCopyAtomDataToHandle(_ID(), atom.getAtom(), QTObject.ID(handle)));
        return handle;
    }

    static private native short QTCopyAtomDataToPtr(int container,int atom,byte sizeOrLessOK,int targetSize,int targetPtr,int[] size);
    /**
     * The target's size is passed as its capacity, and the boolean travels as byte 1 or 0. The
     * value returned is the size the native call writes into res.
     */
    public int copyAtomDataToPtr(Atom atom, boolean sizeOrLessOK, QTPointer target) throws StdQTException {
        int[] res = new int[1];

        StdQTException.checkError(QTCopyAtomDataToPtr(_ID(), atom.getAtom(), (byte)(sizeOrLessOK ? 1 : 0), target.getSize(), QTObject.ID(target), res));
        return res[0];
    }

    static private native short QTGetAtomTypeAndID(int atomContainer,int atom,int[] type,int[] id);
    /**
     * Passes null for the ID out-parameter, so only the type is fetched.
     */
    public int getAtomType(Atom atom) throws StdQTException {
        int[] res = new int[1];

        StdQTException.checkError(QTGetAtomTypeAndID(_ID(), atom.getAtom(), res, null));
        return res[0];
    }

    /**
     * Passes null for the type out-parameter, so only the ID is fetched.
     */
    public int getAtomID(Atom atom) throws StdQTException {
        int[] res = new int[1];

        StdQTException.checkError(QTGetAtomTypeAndID(_ID(), atom.getAtom(), null, res));
        return res[0];
    }

    static private native short QTCopyAtom(int container,int atom,int[] targetContainer);
    /**
     * The native call writes a new container reference into res, and that reference is wrapped
     * with no owner.
     */
    public AtomContainer copyAtom(Atom atom) throws StdQTException {
        int[] res = new int[1];

        StdQTException.checkError(QTCopyAtom(_ID(), atom.getAtom(), res));
        return new AtomContainer(res[0], null, false);
    }

    static private native short QTLockContainer(int container);
    /**
     * Final, so subclasses such as EffectsList keep this native lock; its returned status is not
     * checked.
     */
    protected final void doLock() {
        QTLockContainer(_ID());
    }

    static private native short QTUnlockContainer(int container);
    /**
     * Counterpart of doLock, also final, and its status is likewise not checked.
     */
    protected final void doUnlock() {
        QTUnlockContainer(_ID());
    }

    static private native short QTInsertChild(int container,int parent,int atomType,int id,short index,int atomDataSize,byte[] atomData,int[] targetAtom);
    static private native short QTInsertChild(int container,int parent,int atomType,int id,short index,int size,int i, int[] targetAtom);
    static private native short QTInsertChild(int container,int parent,int atomType,int id,short index,int size,int[] i, int[] targetAtom);
    static private native short QTInsertChild(int container,int parent,int atomType,int id,short index,int size,short[] s, int[] targetAtom);
    /**
     * Inserts a child with no data by passing size 0 and address 0 through the int overload; the
     * index is cast to short, and a zero result gives null.
     */
    public Atom insertChild(Atom parent, int atomType, int id, int index) throws QTException {
        int[] res = new int[1];

        StdQTException.checkError(QTInsertChild(_ID(), parent.getAtom(), atomType, id, (short)index, 0, 0, res));
        return (res[0] != 0) ? new Atom(res[0]) : null;
    }

    /**
     * Passes the object's byte array and its size as the new child's data.
     */
    public Atom insertChild(Atom parent, int atomType, int id, int index, QTByteObject data) throws StdQTException {
        int[] res = new int[1];

        StdQTException.checkError(QTInsertChild(_ID(), parent.getAtom(), atomType, id, (short)index, data.getSize(), data.getBytes(), res));
        return (res[0] != 0) ? new Atom(res[0]) : null;
    }

    /**
     * Passes the pointer's address and size as the new child's data.
     */
    public Atom insertChild(Atom parent, int atomType, int id, int index, QTPointerRef data) throws StdQTException {
        int[] res = new int[1];

        StdQTException.checkError(QTInsertChild(_ID(), parent.getAtom(), atomType, id, (short)index, data.getSize(), QTObject.ID(data), res));
        return (res[0] != 0) ? new Atom(res[0]) : null;
    }

    /**
     * Converts the handle to a pointer for its address, as setAtomData(Atom, QTHandleRef) does,
     * and runs the unlock step before checking the status.
     */
    public Atom insertChild(Atom parent, int atomType, int id, int index, QTHandleRef data) throws StdQTException {
        int[] res = new int[1];
        QTPointerRef ptr = data.toQTPointer();
        short status = QTInsertChild(_ID(), parent.getAtom(), atomType, id, (short)index, data.getSize(), QTObject.ID(ptr), res);
        if (!data.isLocked()) data.unlock();
        StdQTException.checkError(status);
        return (res[0] != 0) ? new Atom(res[0]) : null;
    }

  /**
   * Insert a new child atom
   *
   * @param parent    the parent atom of the atom to insert
   * @param atomType  type of the atom to insert
   * @param id        atom id of the new atom
   * @param index     the insertion index
   * @param data      the data to insert
   * @return Atom the new atom, or null if none was returned
   */
  public Atom insertChild(Atom parent, int atomType, int id, int index, int data) throws StdQTException {
    // The int is boxed into a one-element array and inserted as 4 bytes of data.
    int[] res = new int[1];
    int[] m = { data };

    StdQTException.checkError(QTInsertChild(_ID(), parent.getAtom(), atomType, id, (short)index, 4,m, res));
    return (res[0] != 0) ? new Atom(res[0]) : null;
  }

  /**
   * Insert a new child atom
   *
   * @param parent    the parent atom of the atom to insert
   * @param atomType  type of the atom to insert
   * @param id        atom id of the new atom
   * @param index     the insertion index
   * @param data      the data to insert
   * @return Atom the new atom, or null if none was returned
   */
  public Atom insertChild(Atom parent, int atomType, int id, int index, short data) throws StdQTException {
    // The short is boxed into a one-element array and inserted as 2 bytes of data.
    int[] res = new int[1];
    short[] m = { data };

    StdQTException.checkError(QTInsertChild(_ID(), parent.getAtom(), atomType, id, (short)index, 2,m, res));
    return (res[0] != 0) ? new Atom(res[0]) : null;
  }


    static private native short QTInsertChildren(int container,int targetParent,int sourceContainer);
    /**
     * Passes the source container's ID with the target parent in this container.
     */
    public void insertChildren(Atom targetParent, AtomContainer source) throws StdQTException {
        StdQTException.checkError(QTInsertChildren(_ID(), targetParent.getAtom(), QTObject.ID(source)));
    }

    static private native short QTRemoveAtom(int container,int atom);
    public void removeAtom(Atom atom) throws StdQTException {
        StdQTException.checkError(QTRemoveAtom(_ID(), atom.getAtom()));
    }

    static private native short QTRemoveChildren(int container,int parent);
    public void removeChildren(Atom theParent) throws StdQTException {
        StdQTException.checkError(QTRemoveChildren(_ID(), theParent.getAtom()));
    }

    static private native short QTReplaceAtom(int container,int targetAtom,int sourceContainer,int sourceAtom);
    /**
     * The replacement comes from sourceAtom in sourceContainer, passed by the source container's
     * ID.
     */
    public void replaceAtom(Atom targetAtom, AtomContainer sourceContainer, Atom sourceAtom) throws StdQTException {
        StdQTException.checkError(QTReplaceAtom(_ID(), targetAtom.getAtom(), QTObject.ID(sourceContainer), sourceAtom.getAtom()));
    }

    static private native short QTSwapAtoms(int container,int child1,int child2);
    public void swapAtoms(Atom child1, Atom child2) throws StdQTException {
        StdQTException.checkError(QTSwapAtoms(_ID(), child1.getAtom(), child2.getAtom()));
    }

    static private native short QTSetAtomID(int container,int atom,int id);
    public void setAtomID(Atom atom, int id) throws StdQTException {
        StdQTException.checkError(QTSetAtomID(_ID(), atom.getAtom(), id));
    }

    static private native short ITextAddString(int container,int atom,short itlMode,byte[] iTextItem);
    public void iTextAddString(Atom parentAtom, int itlMode, String iTextItem) throws StdQTException {
        // QTUtils.String2PString converts the text with 255 as its limit, which is the most a
        // one-byte Pascal length prefix can count.
        StdQTException.checkError(ITextAddString(_ID(), parentAtom.getAtom(), (short)itlMode, QTUtils.String2PString(iTextItem, 255)));
    }


    static private native short ITextRemoveString(int container,int atom,short itlMode,int size);
    public void iTextRemoveString(Atom parentAtom, int itlMode, int size) throws StdQTException {
        StdQTException.checkError(ITextRemoveString(_ID(), parentAtom.getAtom(), (short)itlMode, size));
    }


    static private native short ITextGetString(int container,int atom,short itlMode,short[] itlTaglanguagePtr,byte[] iTextItem);
    /**
     * A 256-byte buffer holds a length byte plus up to 255 characters. The language code comes
     * back through lang, and both are returned together as an IStringInfo.
     */
    public IStringInfo iTextGetString(Atom parentAtom, int itlMode) throws StdQTException {
        short[] lang = new short[1];
        byte[] res = new byte[256];

        StdQTException.checkError(ITextGetString(_ID(), parentAtom.getAtom(), (short)itlMode, lang, res));
        return new IStringInfo(QTUtils.PString2String(res, 0), lang[0]);
    }
}
