package qtml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the File Manager as QTML has it on Windows: an FSSpec is 262
 * bytes, vRefNum at 0, parID at 2 and the full path as a Pascal string at 6.
 * A file whose data fork is open has a reference number.
 */
public final class Files {
	private static final Map open = new HashMap();
	private static short nextRefNum = 1;

	private Files() {
	}

	/** Returns the path that an FSSpec names. */
	public static String path(byte[] fsSpec) {
		return new String(fsSpec, 7, fsSpec[6] & 0xff);
	}

	/** Fills an FSSpec for a path (a Pascal string); -43 (fnfErr) if no such file, but the spec is filled. */
	public static short FSMakeFSSpec(short vRefNum, int dirID, byte[] fileName, byte[] fsSpec) {
		int len = fileName[0] & 0xff;
		java.util.Arrays.fill(fsSpec, (byte)0);
		Memory.set(fsSpec, 0, 2, vRefNum);
		Memory.set(fsSpec, 2, 4, dirID);
		System.arraycopy(fileName, 0, fsSpec, 6, len + 1);
		File f = new File(path(fsSpec));
		if (!f.exists())
			return f.getAbsoluteFile().getParentFile() != null && f.getAbsoluteFile().getParentFile().isDirectory() ? (short)-43 : (short)-120;
		return 0;
	}

	/** Opens a file's data fork; its reference number is returned in refNum[0]. fnfErr if there is no such file, permErr if it cannot be written as asked. */
	public static short FSpOpenDF(byte[] fsSpec, byte permission, short[] refNum) {
		File f = new File(path(fsSpec));
		if (!f.isFile())
			return -43;
		if ((permission & 2) != 0 && !f.canWrite())
			return -54;
		synchronized (open) {
			refNum[0] = nextRefNum++;
			open.put(Short.valueOf(refNum[0]), f);
		}
		return 0;
	}

	/** Closes an open file; rfNumErr if refNum is none. */
	public static short FSClose(short refNum) {
		synchronized (open) {
			return open.remove(Short.valueOf(refNum)) == null ? (short)-51 : 0;
		}
	}

	/** Returns the file open with the reference number, or null. */
	static File file(short refNum) {
		synchronized (open) {
			return (File)open.get(Short.valueOf(refNum));
		}
	}
}
