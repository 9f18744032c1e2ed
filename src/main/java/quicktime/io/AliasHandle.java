package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandleRef;

/** A handle to an Alias record. 
  <p>
    <strong>This class is <em>available</em> for Windows.</strong>
    <p>
**/

public final class AliasHandle extends QTHandleRef implements QuickTimeLib
{
  static {
    if (QTSession.isCurrentOS(QTSession.kWin32)) {
      JDirectLinker.linkNativeMethods(AliasHandle.class);
    }
  }

	private boolean minimal;

  /**
   * Requires the file to exist and checks both read and write permission before the alias is made.
   * The new handle has no owner and is unlocked.
   */
  static AliasHandle fromQTFile(QTFile file, boolean minimal) throws QTException {
    int[] id = new int[1];
    QTIOException.checkError(QTNewAlias(file.getFSSpec(true, QTFile.kReadPermission | QTFile.kWritePermission), id, (byte) (minimal ? 1 : 0)), file.getPath());
    return new AliasHandle(id[0], null, false, minimal);
  }

  /** Constructs an AliasHandle from a DataRef
    <p>
    @param ref 
               a DataRef
    @throws QTException if the DataRef doesn't contain an alias record
  **/
  public static AliasHandle fromDataRef(DataRef ref) throws QTException {
	  // Any other DataRef type is rejected with an error code instead of being read as an alias.
	  if (ref.getType() != 1634494835) throw new QTException(-50);
		// The handle shares the DataRef's ID, keeps the DataRef as owner and copies its lock
		// state. It is always reported as non-minimal.
		return new AliasHandle(QTObject.ID(ref), ref, ref.isLocked(), false);
  }

	private AliasHandle(int id, Object owner, boolean locked, boolean minimal) {
		super(id, owner, locked);
		this.minimal = minimal;
	}

	/** Tell if it is a minimal alias record or not  */
	public boolean isMinimal() { return minimal; }

	/** Resolve this AliasHandle */
	public QTFile resolve() throws QTException { return QTFile.resolveAlias(this); }

  // ---- native methods ----

  private static native short QTNewAlias(byte[] file, int[] aliasH, byte minimal);
}
