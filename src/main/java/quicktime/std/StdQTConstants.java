package quicktime.std;

/**
 * Constants of the QuickTime toolbox.
 */
public interface StdQTConstants {

	/** Movie flag: the new movie is active. */
	int newMovieActive = 1 << 0;

	/** Compression flag: update the previous frame buffer. */
	int codecFlagUpdatePrevious = 1 << 2;

	/** Component type of movie importers, 'eat '. */
	int movieImportType = 0x65617420;
}
