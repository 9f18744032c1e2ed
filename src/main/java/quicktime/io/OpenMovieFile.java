package quicktime.io;

import quicktime.QTException;

/**
 * A movie file opened with the Movie Toolbox (OpenMovieFile); its
 * QuickTime identifier is the file's reference number.
 */
public final class OpenMovieFile extends OpenedFile {

	private OpenMovieFile(QTFile file, int perm) throws QTException {
		super(file, perm, kMovie);
	}

	/**
	 * Opens a movie file for reading.
	 * @param file the file
	 * @return the opened file
	 * @exception QTException if the file cannot be opened
	 */
	public static OpenMovieFile asRead(QTFile file) throws QTException {
		return new OpenMovieFile(file, QTFile.kReadPermission);
	}

	/**
	 * Opens a movie file for writing (as addResource and updateResource need).
	 * @param file the file
	 * @return the opened file
	 * @exception QTException if the file cannot be opened
	 */
	public static OpenMovieFile asWrite(QTFile file) throws QTException {
		return new OpenMovieFile(file, QTFile.kWritePermission);
	}
}
