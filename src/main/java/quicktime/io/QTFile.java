/*
 * Extends java.io.File with a cached native file-spec byte array and wraps native file calls:
 * dialogs, alias resolution, movie-file creation, conversion and deletion. A path becomes a spec
 * through pathName2QT, a Pascal string and FSMakeFSSpec, and a spec becomes a path through
 * spec2Path. On Mac OS these conversions also decode escapes, resolve aliased folders and walk the
 * catalog. Each public operation first gets its spec from getFSSpec, which runs the
 * SecurityManager checks for the requested permission bits and returns a copy. Negative native
 * results become a QTIOException that carries the path.
 */
package quicktime.io;

import java.io.File;
import java.io.IOException;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.PrimitivesLib;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.image.GraphicsImporterInfo;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.media.DataRef;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTByteObject;
import quicktime.util.QTUtils;
import quicktime.util.UtilException;

/** 
  A file that <em>knows how to interact with the QuickTime platform</em>. Every I/O request 
  that interacts with the QuickTime platform will accept a QTFile.
  <P>
  This class also has several helper methods that make it easier to
  interact with the QuickTime platform.
**/

public final class QTFile extends File implements QuickTimeLib
{
  /**
   * Holds exactly four type codes, which matches the four-entry cap that getNumTypes applies.
   */
  public static final int[] kStandardQTFileTypes = new int[] { 1299148630, 1413830740, 1903454566, 1346978644 };
  private static final long serialVersionUID = -6758549946124497353L;
    
  static {
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      JDirectLinker.linkNativeMethods(QTFile.class);
    }
  }

 /** Constructs a QTFile from a GraphicsImporter using
    GraphicsImportGetDataFile. If the GraphicsImporter refers
    to a URLDataHandler, figuring out the filename associated
    with the data may not work.
  @param gi the graphics importer
  @throws QTException 
  **/
  public static QTFile fromGraphicsImporter(GraphicsImporter gi) throws QTException {
    // makeFSSpec sizes the buffer for the platform and the native call fills it. The private
    // byte[] constructor then derives the path from the buffer and caches the buffer as the spec.
    byte[] spec = makeFSSpec();
    StdQTException.checkError(GraphicsImportGetDataFile(QTObject.ID(gi), spec));
    return new QTFile(spec);
  }

  /** Displays a file dialog that lets you save a GraphicsImporter
   * to a file. This behaves exactly like GraphicsImportDoExportImageFileDialog.
   <br>
   <br>
  @param gi graphics importer used to write the image data
  @param preFile The default file to display (can be null)
  @param prePrompt The file type prompt to display (can be null)
  @throws QTException 
  **/

  public static GraphicsImporterInfo fromGraphicsImporter(GraphicsImporter gi, QTFile preFile, String prePrompt) throws QTException {
    // count and script are single-element out-parameters that the native dialog writes into. A
    // null preFile or prePrompt is passed to the native call as null in that position.
    int[] count = new int[1];
    byte[] spec = makeFSSpec();
    short[] script = new short[1];
    StdQTException.checkError(GraphicsImportDoExportImageFileDialog(QTObject.ID(gi),
                                                                    preFile != null ? preFile.getFSSpec(true, kWritePermission) : null,
                                                                    prePrompt != null ? QTUtils.String2PString(prePrompt, 255) : null,
                                                                    0, count, spec, script));
    return new GraphicsImporterInfo(count[0], new QTFile(spec), script[0]);
  }

  /** Constructs a QTFile by calling SGGetDataOutput
   * @throws QTException
   * @see SequenceGrabber#getDataOutput
   **/
  public static QTFile fromSequenceGrabber(SequenceGrabber sg) throws QTException {
    byte[] spec = makeFSSpec();
    int[] flags = new int[1];
    StdQTException.checkError(SGGetDataOutput(QTObject.ID(sg), spec, flags));
    return new QTFile(spec);
  }

  /**
   * Bits that can be ORed together. checkSecurity checks each bit that is set, and OpenedFile maps
   * the read and write bits onto its native permission byte.
   */
  public static final int kReadPermission        =     0x100;
  public static final int kWritePermission       =     0x200;
  public static final int kDeletePermission      =     0x400;

  /**
   * With no SecurityManager installed, nothing is checked and nothing is thrown. With one
   * installed, each set bit triggers its own check, in the order read, write, delete, and a
   * SecurityException from the manager propagates. A perm with none of the three bits, such as 0
   * or kReadPermission>>1, throws even though no check ran.
   */
  public static void checkSecurity(String file, int perm) {
    SecurityManager sm = System.getSecurityManager();
    boolean setPermiss = false;
    if (sm != null) {
      if ((perm & kReadPermission) != 0) {
        sm.checkRead(file);
        setPermiss = true;
      }
      if ((perm & kWritePermission) != 0) {
        sm.checkWrite(file);
        setPermiss = true;
      }
      if ((perm & kDeletePermission) != 0) {
        sm.checkDelete(file);
        setPermiss = true;
      }
      if (!setPermiss) {
        throw new SecurityException(file + "," +
				    "Unknown permission request:0x" + Integer.toHexString(perm));
      }
    }
  }
  /** Constructs a QTFile from an alias record
    @throws QTException If something bad occurs
  **/

  public static QTFile resolveAlias(AliasHandle alias) throws QTException {
    // On failure, the error path is read from the name field at offset 6 of the spec buffer. The
    // read check on the resolved file does anything only when a SecurityManager is present.
    byte[] spec = makeFSSpec();
    byte[] b = new byte[1];
    QTIOException.checkError(ResolveAlias(null, QTObject.ID(alias), spec, b), QTUtils.PString2String(spec, 6));
    QTFile file = new QTFile(spec);
    if (System.getSecurityManager() != null) {
      try {
	QTFile.checkSecurity(file.getCanonicalPath(), kReadPermission);
      } catch (IOException ex) {
	throw new QTIOException(ex.getMessage());
      }
    }
    return file;
  }
  private static int getNumTypes(int[] types) {
    // Null or empty gives -1, which standardGetFilePreview passes as numTypes. Longer arrays are
    // capped, so six entries give 4.
    if (types == null) return -1;
    int typesLength = types.length;
    if (typesLength == 0) return -1;
    if (typesLength > 4) {
      return 4;
    }
    return typesLength;
  }
    
   /** This calls StandardGetFilePreview to display a standard file dialog. The types
      parameter is used to indicate the types of files to display in the standard
      dialog.<p>
      @param types the file types to display (maximum of 4) or null for all files
  */
  public static QTFile standardGetFilePreview(int[] types) throws QTException {
    int numTypes = getNumTypes(types);
    byte[] reply = makeStdFileReply();
    StandardGetFilePreview(0, (short) numTypes, types, reply);
    // If the first reply byte is zero, the method throws QTIOException -128 with an empty path.
    // Otherwise the spec is copied out from offset 6 of the reply.
    if (reply[0] == 0) {
      throw new QTIOException(-128, "");
    }
    byte[] spec = makeFSSpec();
    System.arraycopy(reply, 6, spec, 0, spec.length);
    return new QTFile(spec);
  }

  /**
   * The path constructors leave spec null, so getFSSpec builds it on first use.
   */
  public QTFile(String pathName) {
    super(pathName);
  }

  public QTFile(File file) {
    this(file.getPath());
  }

  /**
   * The path is derived first so that File receives a real path. The spec is then cached so that
   * getFSSpec skips path2Spec.
   */
  private QTFile(byte[] spec) throws QTIOException { this(spec2Path(spec), spec); }

  private QTFile(String path, byte[] spec) {
    super(path);
    this.spec = spec;
  }

  /**
   * Transient, so a deserialized QTFile rebuilds its spec lazily from its path.
   */
  private transient byte[] spec;

  public final byte[] getFSSpec(boolean fileMustExist, int perm) throws QTIOException {
    // The spec is built only once. fileMustExist matters only on that first build, so a later call
    // with true does not re-check that the file exists.
    if (spec == null)
      spec = path2Spec(getPath(), fileMustExist);
    try {
      QTFile.checkSecurity(getCanonicalPath(), perm);
    } catch (IOException ex) {
      throw new QTIOException(ex.getMessage());
    }
    // Callers get a copy, so native calls that write into the array, as resolveAlias(boolean)
    // does, leave the cached spec unchanged.
    byte[] tmp = new byte[spec.length];
    System.arraycopy(spec, 0, tmp, 0, tmp.length);
    return tmp;
  }

  /**
   * The default import flag (ConvertFileToMovieFile)
   */
  public void convertToMovieFile(QTFile destFile, int fileType, int flags) throws QTException {
    convertToMovieFile(destFile, fileType, flags, null, null);
  }

  /**
   * Calls ConvertFileToMovieFile
   */
  public void convertToMovieFile(QTFile destFile, int fileType, int flags, MovieImporter quickTimeImporter) throws QTException {
    convertToMovieFile(destFile, fileType, flags, quickTimeImporter, null);
  }

 /**
  Converts this file to a movie file.<p>
  @param destFile the destination file
  @param fileType The file type
  @param flags The flags
  @param mi The optional MovieImporter
  @param mp An optional MovieProgress which needs to handle IdleMessages
  @exception QTException
  @see MovieImporter#convertToMovieFile
  @category Movies
  */
  public void convertToMovieFile(QTFile destFile, int fileType, int flags, MovieImporter mi, MovieProgress mp) throws QTException {
    byte[] file = getFSSpec(true, kReadPermission);
    byte[] resFile = destFile.getFSSpec(false, kWritePermission);
    // A set high flag bit may delete an existing destination, so delete permission is also
    // checked. This check runs after the read and write checks made by the two getFSSpec calls
    // above.
    if ((flags & 0x80000000) != 0) {
      try {
        checkSecurity(destFile.getCanonicalPath(), kDeletePermission); // Deleting a possibly existing file
      } catch (IOException ex) {
        throw new QTIOException(ex.getMessage());
      }
    }
    // -1 is passed when mp is null. Otherwise a Dispatcher wraps mp and its ID goes to the native
    // side as the progress procedure.
    int progressProc = -1;
    if (mp != null) {
      Dispatcher callback = Dispatcher.make(null, mp);
      progressProc = callback.ID();
    }
    // Creator -1, a null script tag and refCon 0 are fixed. A null mi is passed through
    // QTObject.ID. The error path joins the source and destination paths with a comma.
    QTIOException.checkError(ConvertFileToMovieFile(file, resFile, fileType, (short) -1, null, flags, QTObject.ID(mi), progressProc, 0), getPath()+","+destFile.getPath());
  }

  public void createMovieFile(int creator, int flags) throws QTIOException {
    if ((flags & 0x80000000) != 0) {
      try {
	checkSecurity(getCanonicalPath(), kDeletePermission); // Deleting a possibly existing file
      } catch (IOException ex) {
	throw new QTIOException(ex.getMessage());
      }
    }
    // Two extra flag bits are always ORed into the caller's flags. fileMustExist is false, so the
    // target need not exist yet.
    QTIOException.checkError(CreateMovieFile(getFSSpec(false, kWritePermission),
	creator,
	(short) -1,
	flags | 0x20000000 | 0x40000000, null, null), getPath());
  }

  /** Creates a shortcut movie for a given URL or HREF
    @param creator        The file creator
    @param scriptTag      A script tag (smSystemScript, smRoman, etc)
    @param flags          The flags to use (delete an existing file, etc)
    @param dataRef        An address of a file or a web page
    @throws QTException
    @category Movies
  **/
  public void createShortcutMovieFile(int creator, int scriptTag, int flags, DataRef dataRef) throws QTException {
    // A QuickTime major version below 4 fails with -50 before any security check runs.
    if (QTSession.getQTMajorVersion() < 4) {
      throw new QTException(-50);
    }
    if ((flags & 0x80000000) != 0) {
      try {
	checkSecurity(getCanonicalPath(), kDeletePermission); // Deleting a possibly existing file
      } catch (IOException ex) {
	throw new QTIOException(ex.getMessage());
      }
    }
    // scriptTag is narrowed to a short, and every IOConstants value fits.
    QTIOException.checkError(CreateShortcutMovieFile(getFSSpec(false, kWritePermission),
	    creator,
	    (short) scriptTag,
      flags,
      QTObject.ID(dataRef), dataRef.getType()), getPath());
  }
 
 /** Create an AliasHandle for this file.
  * @throws QTException
  * @see AliasHandle
  **/
  public AliasHandle newAlias(boolean minimal) throws QTException { return AliasHandle.fromQTFile(this, minimal); }

 /** Resolves an alias file.<p>
  * @param resolveAliasChains Whether to resolve multiple aliases
  * @return QTFile The resolved file.
  * @exception QTException
  * @see QTFile#resolveAlias
  **/
  public QTFile resolveAlias(boolean resolveAliasChains) throws QTIOException {
    byte _resolveAliasChains = (byte)(resolveAliasChains?1:0);
    byte[] outFlags = new byte[1];
    byte[] outAliasWasUsed = new byte[1];
    // This spec copy is rewritten in place by ResolveAliasFile and then becomes the cached spec of
    // the returned QTFile. This file's own cache keeps the unresolved spec.
    byte[] inOutFSSS = getFSSpec(true, kReadPermission);
    QTIOException.checkError(ResolveAliasFile(inOutFSSS, _resolveAliasChains, outFlags, outAliasWasUsed), QTUtils.PString2String(inOutFSSS, 6));
    return new QTFile(inOutFSSS);
  }

  /** Safely delete the file */
  public boolean delete() {
    try {
      // A QTException, including a QTIOException from building the spec or a negative native
      // result, falls back to File.delete. An IOException from getCanonicalPath becomes a
      // SecurityException. A SecurityException thrown by the delete check itself propagates.
      QTIOException.checkError(DeleteMovieFile(getFSSpec(true, kDeletePermission)), getCanonicalPath());
			return true;
    } catch (IOException ex) {
      throw new SecurityException(ex.getMessage());
    } catch (QTException ex) {
      return super.delete();
    }
  }
  private final static byte[] makeStdFileReply() { 
   	// The buffer size depends on whether the platform is Mac OS, and makeFSSpec() follows the same
   	// rule.
   	return new byte[(QTSession.isCurrentOS(QTSession.kMacOS)) ? 88 : 280];
  }
  private final static byte[] makeFSSpec() {
   	return new byte[(QTSession.isCurrentOS(QTSession.kMacOS)) ? 70 : 262];
  }
  private static byte[] path2Spec(String pathName, boolean fileMustExist) throws QTIOException {
    // Free memory is checked only after the spec is made, and a failure of that check is reported
    // as -108 with the original path.
    byte[] fss = makeFSSpec(QTUtils.String2PString(pathName2QT(pathName), 255), fileMustExist);
    try {
      QTUtils.checkFreeMemory();
    } catch (UtilException ex) {
      throw new QTIOException(-108, pathName);
    }
    return fss;
  }
  private static String spec2Path(byte[] spec) throws QTIOException {
    String name;
    if (QTSession.isCurrentOS(QTSession.kMacOS)) {
      try {
        QTUtils.checkFreeMemory();
      } catch (UtilException ex) {
        throw new QTIOException(-108, "");
      }
      name = MacFSSpec_getFullName(spec);
    } else {
      // Off Mac OS the path is read as the Pascal string at offset 6 of the spec, with no catalog
      // walk.
      name = QTUtils.PString2String(spec, 6);
    }
    return name;
  }
  private final static byte[] makeFSSpec(byte[] name, boolean fileMustExist) throws QTIOException {
  	byte[] fs = makeFSSpec();
    short result = FSMakeFSSpec((short) 0, 0, name, fs);
    // Result -43 is ignored when fileMustExist is false, so a spec for a file that is about to be
    // created is still returned. Any other nonzero result goes to checkError, which throws only
    // when the result is negative.
    if (result != 0) {
      if (result == -43) {
        if (fileMustExist) {
          QTIOException.checkError(result, QTUtils.PString2String(name, 0));
        }
      } else {
        QTIOException.checkError(result, QTUtils.PString2String(name, 0));
      }
    }
    return fs;
  }
  /**
   * A leading slash is dropped only when File does not treat the path as absolute. For example, on
   * Win32 "/movies/a.mov" becomes "movies/a.mov" and then "movies\a.mov" after the separator swap.
   */
  private static String pathName2QT(String pathName) throws QTIOException {
    // strip a leading slash
    if(pathName.charAt(0) == '/' && !new File(pathName).isAbsolute())
      pathName = pathName.substring(1);

    // On Mac OS the path is made colon-separated, its %XX escapes are decoded, and a path through
    // an aliased folder is rewritten to its target, in that order, so the alias lookup sees the
    // decoded colon form.
    if (QTSession.isCurrentOS(QTSession.kMacOS)) {
      pathName = MacFSSpec_pathName2QT(pathName);
      pathName = cleanUpPathName(pathName);
      pathName = MacFSSpec_checkAndResolveAlias(pathName);
    }		
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      pathName = pathName.replace('/', File.separatorChar);
    }
    return pathName;
  }
  private final static String cleanUpPathName(String str) {
    int len = str.length();
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < len; i++) {
      // Only a percent sign followed by two hex digits is decoded. For example, "My%20Movie"
      // becomes "My Movie", while a trailing "%4" is copied unchanged. i+=2 together with the loop
      // increment skips the two digits.
      if (str.charAt(i) == '%' && i + 2 < len && Character.digit(str.charAt(i+1), 16) >= 0 && Character.digit(str.charAt(i+2), 16) >= 0) {
        buffer.append((char)Integer.parseInt(str.substring(i+1, i+3), 16));
        i+=2;
      } else {
        buffer.append(str.charAt(i));
      }
    }
    return new String(buffer);
  }
  private static String MacFSSpec_pathName2QT(String fileName) {
    // Example: "/Volumes/a/b" becomes "Volumes:a:b". Only one leading ':' or '/' is dropped.
    if (fileName.charAt(0) == ':' || fileName.charAt(0) == '/') {
      fileName = fileName.substring(1);
    }
    return fileName.replace('/', ':');
  }
  private static String MacFSSpec_checkAndResolveAlias(String file) throws QTIOException {
    try {
      QTUtils.checkFreeMemory();
    } catch (QTException ex) {
      throw new QTIOException(-108, file);
    }
    // Builds a Pascal string, with a length byte at index 0 and the name bytes after it.
    byte[] tmp = new byte[file.length() + 1];
    System.arraycopy(file.getBytes(), 0, tmp, 1, file.length());
    tmp[0] = (byte) file.length();
    byte[] fileSpec = new byte[70];
    // Only result -120 leads to alias handling. The length byte is shortened to the folder part,
    // so the second FSMakeFSSpec sees the path only up to the last colon, and that folder is then
    // resolved through alias chains.
    if (FSMakeFSSpec((short) 0, 0, tmp, fileSpec) == -120) {
      final String folder = file.substring(0, file.lastIndexOf(':'));
      System.arraycopy(file.getBytes(), 0, tmp, 1, file.length());
      tmp[0] = (byte) folder.length();
      FSMakeFSSpec((short) 0, 0, tmp, fileSpec);	
      byte[] outFlags = new byte[1];
      byte[] outAliasWasUsed = new byte[1];
      short result = ResolveAliasFile(fileSpec, (byte) 1, outFlags, outAliasWasUsed);
      // If an alias was used, the resolved folder path is returned with the last element appended,
      // for example "Disk:Link:movie" becomes "Disk:Target:movie". A result other than 0 or -43
      // throws. In every other case the input is returned unchanged.
      if (result == 0 || result == -43) {
        if (outAliasWasUsed[0] != 0) {
          final String alias = MacFSSpec_pathName2QT(MacFSSpec_getFullName(fileSpec));
          return alias + file.substring(file.lastIndexOf(':'));
        }
      } else {
        throw new QTIOException(result, file);
      }
    }
    return file;
  }
  private static String MacFSSpec_getFullName(byte[] fss) throws QTIOException {
    String name, aDirName;
    final CInfoPBRec info = new CInfoPBRec();
    // Reads the volume from offset 0, the directory ID from offset 2 and the name from offset 6.
    // The loop then fetches catalog info for each directory in turn and prepends its name.
    info.setVRefNum(getShortFromArray(fss, 0));
    info.setNamePtr(getPStringAt(fss, 6));
    info.setFileDirIndex((short) -1);
    info.setFileDirID(getIntFromArray(fss, 2));
    name = new String(getPStringAt(fss, 6));
    int dirID = getIntFromArray(fss, 2);
    final int rootDir = 2;
    while (true) {
      aDirName = "";
      info.setFileDirID(dirID);
      int result = PBGetCatInfoSync(info.getBytes());
      QTIOException.checkError(result, name);
      // At root directory ID 2 the volume name is added in front, which gives "/Volume/dir/file"
      // joined with File.separator.
      if (info.getFileDirID() == rootDir) {
        String volName = info.getName();
        volName += File.separator;
        volName += name;
        return File.separator + volName;
      }
      // Otherwise the walk moves to the parent directory ID for the next catalog call.
      dirID = info.getDirParID();
      aDirName = info.getName();
      aDirName += File.separator;
      name = aDirName + name;
    }
  }
  private static String getPStringAt(byte[] buf, int index) {
    // The byte at index gives the count of name bytes that follow it.
    byte len = buf[index++];
    byte[] pstr = new byte[len];
    System.arraycopy(buf, index, pstr, 0, len);
    return new String(pstr);
  }
  static private native short getShortFromArray(byte[] buf, int index);
  static private native int getIntFromArray(byte[] buf, int index);

  private static native int NewPtrClear(int length);
  private static native void DisposePtr(int ptr);

  /**
   * A 108-byte parameter block read and written at fixed offsets. Loading this class on Win32
   * throws, so only the Mac OS code paths reach it.
   */
  private static class CInfoPBRec extends QTByteObject implements PrimitivesLib {
    static {
      if (QTSession.isCurrentOS(QTSession.kWin32)) throw new QTRuntimeException("Class Not Required on Win32");
    }
    CInfoPBRec() { super(108); }

    short  getVRefNum()        { return getShortAt(22); }
    /**
     * Follows the pointer stored at offset 18 and reads the Pascal string found there.
     */
    String getName() throws QTIOException           { return getPString(getIntAt(18)); }
    int    getFileDirID()      { return getIntAt(48); }
    int    getDirParID()       { return getIntAt(100); }

    void setVRefNum(short n)   { setShortAt(22,n); }
    void setNamePtr(String str) throws QTIOException
    {
      // A name longer than 255 characters cannot fit its length byte, so it fails with -50. The
      // name is copied into a 256-byte block from NewPtrClear, length byte first, and the block
      // address is stored at offset 18.
      if(str.length()>255)
	throw new QTIOException(-50, str);
      int ptr =  QTFile.NewPtrClear(256);
      if(ptr==0)
	throw new QTIOException(-108, str);
      setByteInPointer(ptr, 0, (byte)str.length());
      copyArrayToPointer(str.getBytes(),0,ptr,1,str.length());
      setIntAt(18,ptr);
    }
    void setFileDirID(int n)   { setIntAt(48,n); }
    void setFileDirIndex(short n) { setShortAt(28,n); } // ioFDirIndex

    private String getPString(int ptr) {
      byte len = getByteFromPointer(ptr, 0);
      byte[] pstr = new byte[len];
      copyPointerToArray(ptr, 1, pstr, 0, len);
      return new String(pstr);
    }

    protected final void finalize() throws Throwable {
      // A zero at offset 18 means there is no block to release.
      if(getIntAt(18)!=0)
	QTFile.DisposePtr(getIntAt(18));
      super.finalize();
    }

    private static native void copyArrayToPointer(byte[] array, int arrayOffset, int ptr, int ptrOffset, int length);
    private static native void copyPointerToArray(int ptr, int ptrOffset, byte[] array, int arrayOffset, int length);
    private static native void setByteInPointer(int ptr, int offset, byte b);
    private static native byte getByteFromPointer(int ptr, int offset);
  }

  private static native short FSMakeFSSpec(short vRefNum, int dirID, byte[] fileName, byte[] fsSpec);
  private static native short PBGetCatInfoSync(byte[] pb /* CInfoPBRec * pb*/);
  private static native short ResolveAlias(byte[] fileName, int alias /* AliasHandle */, byte[] fsSpec, byte[] outAliasWasUsed);
  private static native short ResolveAliasFile(byte[] fsSpec, byte resolveAliasChains, byte[] outFlags, byte[] outAliasWasUsed);

  private static native int GraphicsImportGetDataFile(int importerInstance, byte[] fsSpec);
  private static native int GraphicsImportDoExportImageFileDialog(int importerInstance, byte[] preDataFile, byte[] prePrompt, int prePromptSize, int[] outExportTypeList, byte[] fileSpec, short[] outScriptCode);
  private static native int SGGetDataOutput(int id, byte[] outDataOutput, int[] flags);
  private static native short ConvertFileToMovieFile(byte[] inputFile, byte[] inputFSS, int outputFileType, short creator, short[] scriptTag, int flags, int userComp, int progressProc, int refCon);
  private static native void StandardGetFilePreview(int proc, short numtypes, int[] typelist, byte[] reply);
	
  private static native short DeleteMovieFile(byte[] fsSpec);
  private static native short CreateMovieFile(byte[] fsSpec, int creator, short scriptTag, int flags, short[] refNum, int[] newMovie);	
	private static native short CreateShortcutMovieFile(byte[] fsSpec, int creator, short scriptTag, int flags, int dataRef, int dataRefType);

}
