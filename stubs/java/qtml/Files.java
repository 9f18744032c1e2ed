package qtml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the File Manager as QTML has it on Windows: an FSSpec is 262
 * bytes, vRefNum at 0, parID at 2 and the full path as a Pascal string at 6.
 * Open files (the data forks that FSpOpenDF and the Movie Toolbox's
 * OpenMovieFile open) have reference numbers in one table. The Standard File
 * dialog is the host's: StandardGetFilePreview shows a java.awt.FileDialog.
 */
public final class Files {
	static final short fnfErr = -43, rfNumErr = -51, permErr = -54;
	/** The open files: refNum -> {File, Boolean writable}. */
	private static final Map open = new HashMap();
	private static short nextRefNum = 1;

	private Files() {
	}

	/** Fills an FSSpec with a path. */
	static void spec(String path, byte[] fsSpec) {
		byte[] p = path.getBytes(StandardCharsets.ISO_8859_1);
		java.util.Arrays.fill(fsSpec, (byte)0);
		fsSpec[6] = (byte)Math.min(p.length, 255);
		System.arraycopy(p, 0, fsSpec, 7, fsSpec[6] & 0xff);
	}

	/**
	 * Opens a file that exists with a permission (1 read, 2 write); its reference number is returned in refNum[0].
	 * @return fnfErr if there is no such file, permErr if it cannot be written
	 */
	static short open(byte[] fsSpec, int permission, short[] refNum) {
		File f = new File(path(fsSpec));
		if (!f.isFile())
			return fnfErr;
		if ((permission & 2) != 0 && !f.canWrite())
			return permErr;
		synchronized (open) {
			refNum[0] = nextRefNum++;
			open.put(Short.valueOf(refNum[0]), new Object[] { f, Boolean.valueOf((permission & 2) != 0) });
		}
		return 0;
	}

	/** Returns the file open with the reference number, or null. */
	static File file(short refNum) {
		synchronized (open) {
			Object[] o = (Object[])open.get(Short.valueOf(refNum));
			return o == null ? null : (File)o[0];
		}
	}

	/** Answers whether the file with the reference number was opened for writing. */
	static boolean writable(short refNum) {
		synchronized (open) {
			Object[] o = (Object[])open.get(Short.valueOf(refNum));
			return o != null && ((Boolean)o[1]).booleanValue();
		}
	}

	static short close(short refNum) {
		synchronized (open) {
			return open.remove(Short.valueOf(refNum)) == null ? rfNumErr : 0;
		}
	}

	/** Opens a file's data fork. */
	public static short FSpOpenDF(byte[] fsSpec, byte permission, short[] refNum) {
		return open(fsSpec, permission, refNum);
	}

	public static short FSClose(short refNum) {
		return close(refNum);
	}

	/** Returns the path that an FSSpec names. */
	public static String path(byte[] fsSpec) {
		return new String(fsSpec, 7, fsSpec[6] & 0xff);
	}

	/**
	 * Shows the Standard File dialog (the host's) as a java.awt.FileDialog of the files
	 * of the types given (a count below 0: all files), a file's type being that of the
	 * importer that knows it. The StandardFileReply holds sfGood at 0, the file's type
	 * at 2 and its FSSpec at 6; sfGood is 0 if the dialog was cancelled.
	 */
	public static void StandardGetFilePreview(int fileFilter, short numTypes, int[] typeList, byte[] reply) {
		java.awt.FileDialog dialog = new java.awt.FileDialog((java.awt.Frame)null, "Open", java.awt.FileDialog.LOAD);
		if (numTypes >= 0)
			dialog.setFilenameFilter((dir, name) -> {
				int type = MovieImportExport.fileType(new File(dir, name));
				for (int i = 0; i < numTypes; i++)
					if (typeList[i] == type)
						return true;
				return false;
			});
		dialog.setVisible(true);
		java.util.Arrays.fill(reply, (byte)0);
		if (dialog.getFile() == null)
			return;
		File f = new File(dialog.getDirectory(), dialog.getFile());
		byte[] spec = new byte[262];
		spec(f.getPath(), spec);
		reply[0] = 1;
		Memory.set(reply, 2, 4, MovieImportExport.fileType(f));
		System.arraycopy(spec, 0, reply, 6, spec.length);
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
