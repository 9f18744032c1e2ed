/*
 * Opens a QTFile through native calls, either as a movie file or as a plain data fork, and keeps
 * the returned reference number as the object's ID. The constructor checks Java security, maps the
 * permission bits to a native byte and opens the file. close, also reached through _dispose, calls
 * the native close that matches the fileType fixed at construction, so that one value chooses both
 * the open call and the close call.
 */
package quicktime.io;

import java.io.IOException;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;

/**
  This abstract class provides the basic functionality for opened movies and opened std files.
  It's not much use by itself.
**/

public abstract class OpenedFile extends QTObject implements QuickTimeLib
{
  /**
   * Native permission bits. allocate combines them, so read plus write gives 0x03.
   */
  private static final byte rPerm = (byte) 0x01;
  private static final byte wPerm = (byte) 0x02;

  static {
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      JDirectLinker.linkNativeMethods(OpenedFile.class);
    }
  }
	/**
	 * fileType selectors. Any other value makes both allocate and close throw with result -50.
	 */
	static final int kMovie = 0x01;
	static final int kStd = 0x02;

  /**
   * Set only after a native close succeeds, so a close that failed can be called again.
   */
  private boolean closed = false;
  private QTFile file;
  private int fileType;
  OpenedFile(QTFile file, int perm, int fileType) throws QTException {
    // allocate runs inside the super call, so the native reference exists before any field is
    // assigned.
    super(allocate(file, perm, fileType));
    this.file = file;
    this.fileType = fileType;
  }
  private static int allocate(QTFile file, int perm, int fileType) throws QTIOException {
    try {
      QTFile.checkSecurity(file.getCanonicalPath(), perm);
    } catch (IOException ex) {
      throw new QTIOException(ex.getMessage());
    }
    short[] resId = new short[1];
    // Example: perm 0x300 (read and write) gives rPerm|wPerm, and kWritePermission alone gives
    // wPerm. With neither bit set the call throws SecurityException, although checkSecurity would
    // already have thrown for such a perm when a SecurityManager is installed.
    byte _perm = 0;
    if ((perm & QTFile.kReadPermission) != 0) {
      _perm = (perm & QTFile.kWritePermission) != 0 ? (byte) (rPerm | wPerm) : rPerm;
    } else if ((perm & QTFile.kWritePermission) != 0) {
      _perm = wPerm;
    } else {
      throw new SecurityException(file.getPath());
    }
    short result;
		if (fileType == kMovie) {
			result = OpenMovieFile(file.getFSSpec(true, perm), resId, _perm);
		} else if (fileType == kStd) {
			result = FSpOpenDF(file.getFSSpec(true, perm), _perm, resId);
		} else throw new QTIOException(-50, file.getPath()+":Unknown File Type="+fileType);
    QTIOException.checkError(result, file.getPath());
    return resId[0];
  }
  /** Perform a close  */
  public final void close() throws QTIOException {
    // Calls after a successful close, and objects whose ID is 0, return without making a native
    // call.
    if (closed) return;
		if (QTObject.ID(this) == 0) return;
		short result;
		if (fileType == kMovie) {
			result = CloseMovieFile((short)_ID());
		} else if (fileType == kStd) {
			result = FSClose((short) _ID());
		} else throw new QTIOException(-50, file.getPath()+":Unknown File Type:"+fileType);
    QTIOException.checkError(result, file.getPath());
    closed = true;
  }
  /** Returns the QTFile that this opened file was created from  */
  public final QTFile getFile() { return file; }

  final protected void _dispose() throws QTIOException { close(); }

  private static native short OpenMovieFile(byte[] file, short[] resId, byte perm);
  private static native short CloseMovieFile(short resId);
	
  private static native short FSpOpenDF(byte[] file, byte perm, short[] resId);
  private static native short FSClose(short resId);

}
