/*
 * Carries a native result code together with the path it concerned. checkError throws only for
 * negative results, so zero and positive codes pass as success.
 */
package quicktime.io;

import quicktime.QTException;

/**
 * An exception class for the i/o package
 **/
public class QTIOException extends QTException {
    private String path;

    public QTIOException(String path) {
	super(-1);
	this.path = path;
    }
    public QTIOException(int result, String path) {
	super(result);
	this.path = path;
    }
    public static void checkError(int result, String path) throws QTIOException {
	if (result < 0) {
	    throw new QTIOException(result, path);
	}
    }
    public String getFilePath() { return this.path; }
}
