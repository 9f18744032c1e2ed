package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.movies.Track;

/**
 * A media of type 'qtvr', for the tests' VR movies: the library has no class of
 * its own for it, so a test makes one as its media classes do.
 */
public final class QTVRTestMedia extends Media {
	private static final int QTVR = 0x71747672;

	/** Makes the track's 'qtvr' media, its data in the movie's file. */
	public QTVRTestMedia(Track t, int timeScale) throws QTException {
		// A null data reference keeps the media's data in the movie's file.
		super(t, QTVR, timeScale, null);
	}

	/**
	 * Descriptions of this media carry nothing but its type.
	 */
	SampleDescription makeDescription() throws QTException {
		return new SampleDescription(QTVR);
	}

	MediaHandler makeHandler(int h, Object toHang) {
		return new MediaHandler(h, toHang);
	}
}
