package quicktime.io;

import quicktime.QTException;

/**
 * The data fork of a file opened with the File Manager (FSpOpenDF); its
 * QuickTime identifier is the file's reference number.
 */
public final class OpenFile extends OpenedFile {

	private OpenFile(QTFile file, int perm) throws QTException {
		super(file, perm, kStd);
	}

	/**
	 * Opens the data fork of a file for reading.
	 * @param file the file
	 * @return the opened file
	 * @exception QTException if the file cannot be opened
	 */
	public static OpenFile asRead(QTFile file) throws QTException {
		return new OpenFile(file, QTFile.kReadPermission);
	}

	/**
	 * Opens the data fork of a file for writing (as the destination of
	 * ImageCompressionDialog.compressPictureFile).
	 * @param file the file
	 * @return the opened file
	 * @exception QTException if the file cannot be opened
	 */
	public static OpenFile asWrite(QTFile file) throws QTException {
		return new OpenFile(file, QTFile.kWritePermission);
	}
}
