package qtml;

import java.io.File;

/**
 * Stand-in for the File Manager as QTML has it on Windows: an FSSpec is 262
 * bytes, vRefNum at 0, parID at 2 and the full path as a Pascal string at 6.
 */
public final class Files {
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
}
