package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.Pict;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;
import quicktime.std.qtcomponents.MovieImportInfo;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.util.QTHandleRef;
import quicktime.util.QTUtils;

/**
  A track of a QuickTime movie: it places the data of one media
  in the movie's time line. This class wraps the Movie Toolbox
  routines that create and edit tracks.
*/
public final class Track extends QTObject implements QuickTimeLib {
	static {
		// On Win32 the natives of this class are linked by JDirectLinker when the class loads. On
		// other systems this block does nothing.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(Track.class);
		}
	}

	/**
	*	The object (usually the Movie) that holds this track; the Movie
	*	clears it when the track is removed.
	*/
	Object owner;

	// STATIC METHODS: movie import into a track

	/**
	*  Import a file into a movie with a movie importer.
	*  @param mi The importer.
	*  @param file The file to import.
	*  @param movie The movie that receives the data.
	*  @param targetTrack The track to import into, or null.
	*  @param atTime The movie time the data is inserted at.
	*  @param inFlags The import flags.
	*  @return The track used, the duration added and the output flags.
	*/
	public static MovieImportInfo fromMovieImporterFile(MovieImporter mi, QTFile file, Movie movie, Track targetTrack, int atTime, int inFlags) throws QTException {
		// One-element arrays act as out parameters. The native writes the used track, the added
		// duration and the output flags into element 0.
		int[] usedTrack = new int[1];
		int[] addedDuration = new int[1];
		int[] outFlags = new int[1];
		// The error check comes before any out value is read, so a failed import never builds a
		// MovieImportInfo.
		StdQTException.checkError(MovieImportFile(QTObject.ID(mi), file.getFSSpec(true, QTFile.kReadPermission), QTObject.ID(movie), QTObject.ID(targetTrack), usedTrack, atTime, addedDuration, inFlags, outFlags));
		return importInfo(movie, usedTrack[0], addedDuration[0], outFlags[0]);
	}

	/**
	*  Import the data of a handle into a movie with a movie importer.
	*  @param mi The importer.
	*  @param dataH The handle holding the data.
	*  @param movie The movie that receives the data.
	*  @param targetTrack The track to import into, or null.
	*  @param atTime The movie time the data is inserted at.
	*  @param inFlags The import flags.
	*  @return The track used, the duration added and the output flags.
	*/
	public static MovieImportInfo fromMovieImporterHandle(MovieImporter mi, QTHandleRef dataH, Movie movie, Track targetTrack, int atTime, int inFlags) throws QTException {
		int[] usedTrack = new int[1];
		int[] addedDuration = new int[1];
		int[] outFlags = new int[1];
		StdQTException.checkError(MovieImportHandle(QTObject.ID(mi), QTObject.ID(dataH), QTObject.ID(movie), QTObject.ID(targetTrack), usedTrack, atTime, addedDuration, inFlags, outFlags));
		return importInfo(movie, usedTrack[0], addedDuration[0], outFlags[0]);
	}

	/**
	*  Import the data a data reference names into a movie with a movie importer.
	*  @param mi The importer.
	*  @param dataRef The data reference.
	*  @param movie The movie that receives the data.
	*  @param targetTrack The track to import into, or null.
	*  @param atTime The movie time the data is inserted at.
	*  @param inFlags The import flags.
	*  @return The track used, the duration added and the output flags.
	*/
	public static MovieImportInfo fromMovieImporterDataRef(MovieImporter mi, DataRef dataRef, Movie movie, Track targetTrack, int atTime, int inFlags) throws QTException {
		int[] usedTrack = new int[1];
		int[] addedDuration = new int[1];
		int[] outFlags = new int[1];
		// The importer is given both the ID of the data reference and its type.
		StdQTException.checkError(MovieImportDataRef(QTObject.ID(mi), QTObject.ID(dataRef), dataRef.getType(), QTObject.ID(movie), QTObject.ID(targetTrack), usedTrack, atTime, addedDuration, inFlags, outFlags));
		return importInfo(movie, usedTrack[0], addedDuration[0], outFlags[0]);
	}

	/**
	 * A usedTrack of 0 means the importer reported no track, so the info holds null. Otherwise the
	 * new Track wraps that ID with the movie as its owner.
	 */
	private static MovieImportInfo importInfo(Movie movie, int usedTrack, int addedDuration, int outFlags) {
		return new MovieImportInfo((usedTrack != 0) ? new Track(usedTrack, movie) : null, addedDuration, outFlags);
	}

	private static native int MovieImportFile(
		int ci,
		byte[] theFile,
		int theMovie,
		int targetTrack,
		int[] usedTrack,
		int atTime,
		int[] addedDuration,
		int inFlags,
		int[] outFlags
	);

	private static native int MovieImportHandle(
		int ci,
		int dataH,
		int theMovie,
		int targetTrack,
		int[] usedTrack,
		int atTime,
		int[] addedDuration,
		int inFlags,
		int[] outFlags
	);

	private static native int MovieImportDataRef(
		int ci,
		int dataRef,
		int dataRefType,
		int theMovie,
		int targetTrack,
		int[] usedTrack,
		int atTime,
		int[] addedDuration,
		int inFlags,
		int[] outFlags
	);

	private static native short GetMoviesError();

	// Track object methods and initializers

	Track(int id, Object owner) {
		// The owner is given to QTObject and also kept in a field of its own, which the Movie
		// clears when the track is removed.
		super(id, owner);
		this.owner = owner;
	}

	/**
	* Create a new track in a movie.
	* @param theMovie The movie the track is added to.
	* @param width The width of the track.
	* @param height The height of the track.
	* @param trackVolume The volume of the track (1.0 is full volume).
	*/
	public Track(Movie theMovie, float width, float height, float trackVolume) throws QTException {
		// allocate runs before the object exists, so a failed NewMovieTrack throws and no Track is
		// built.
		this(allocate(theMovie, width, height, trackVolume), theMovie);
	}

	private static int allocate(Movie theMovie, float width, float height, float trackVolume) throws StdQTException {
		// Width, height and volume are converted to the fixed-point forms the toolbox takes. The
		// volume goes in a short.
		int track = NewMovieTrack(QTObject.ID(theMovie), QTUtils.X2Fix(width), QTUtils.X2Fix(height), QTUtils.X2ShortFix(trackVolume));
		// NewMovieTrack reports failure only through GetMoviesError, so the error is read right
		// after the call and before any other toolbox call.
		StdQTException.checkError(GetMoviesError());
		return track;
	}

	private static native int NewMovieTrack(
		int movie,
		int width,
		int height,
		short trackVolume
	);

	/**
	*	Insert a segment of the track's media into the track.
	*	@param trackStart The track time the segment is inserted at.
	*	@param mediaTime The start of the segment in the media.
	*	@param mediaDuration The duration of the segment in media time.
	*	@param mediaRate The rate the segment plays at.
	*/
	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws StdQTException {
		// The rate is passed in fixed point, like the track size.
		StdQTException.checkError(InsertMediaIntoTrack(_ID(), trackStart, mediaTime, mediaDuration, QTUtils.X2Fix(mediaRate)));
	}

	private static native short InsertMediaIntoTrack(
		int track,
		int trackStart,
		int mediaTime,
		int mediaDuration,
		int mediaRate
	);

	/**
	*	Get the track's picture at the given time.
	*/
	public Pict getPict(int time) throws QTException {
		return Pict.fromTrack(this, time);
	}

	// TRACK STATE: gets and sets track state based on the edit history

	/**
	*	Save the track's current edit state.
	*/
	public TrackEditState newEditState() throws QTException {
		// NewTrackEditState also reports failure only through GetMoviesError.
		int state = NewTrackEditState(_ID());
		StdQTException.checkError(GetMoviesError());
		// The state keeps a reference to this track.
		return new TrackEditState(this, state);
	}

	/**
	*	Restore the track from the given edit state.
	*/
	public void useEditState(TrackEditState state) throws StdQTException {
		StdQTException.checkError(UseTrackEditState(_ID(), QTObject.ID(state)));
	}

	private static native int NewTrackEditState(int track);

	private static native short UseTrackEditState(int track, int state);
}
