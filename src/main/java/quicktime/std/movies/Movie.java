package quicktime.std.movies;

import java.io.IOException;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.IOConstants;
import quicktime.io.OpenFile;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.jdirect.QuickTimeVRLib;
import quicktime.qd.ColorTable;
import quicktime.qd.GDevice;
import quicktime.qd.Pict;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.qd.SetGWorld;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.Clock;
import quicktime.std.clocks.TimeBase;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.image.Matrix;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.UserData;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.MovieImporter;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTHandle;
import quicktime.util.QTPointer;
import quicktime.util.QTUtils;

/**
  A QuickTime movie: a time-based sequence of video and sound data.
  This class wraps the Movie Toolbox routines that create, play, edit,
  flatten and convert movies.
*/
public final class Movie extends QTObject implements QuickTimeLib,QuickTimeVRLib {
	/**
	 * Kept only to hold the handle or DataRef the movie was built from or flattened into, so it
	 * stays reachable for as long as this Movie is.
	 */
	private Object dataRef;// holds a reference to a datareference - 
    // this is so the reference isn't garbage collected
    // from underneath this movie if the movie has been created
    // from data that is passed in a datareference.
    
    private Dispatcher drawingUPP;
    /**
     * Each Dispatcher wraps a Java callback whose ID is handed to native code; holding it in a
     * field keeps the closure reachable while the movie may still call it, and each is released
     * with cleanupMethodClosure() before it is replaced or cleared.
     */
    private Dispatcher preUPP, progUPP;
     
   	/**
   	 * Shared by every Movie so that native MoviesTask calls, whether for one movie or for all,
   	 * never run at the same time from two threads.
   	 */
   	final static Object LOCK = new Object();
    
	static {
		// Native methods are linked explicitly only on Win32; on other systems this block links
		// nothing.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(Movie.class);
		}
	}

	// STATIC METHODS: from Movies.i

	/**
	*	Give time to the movie tasks.
	*/

	public static void taskAll(int milliseconds) throws QTException {
        // Passing 0 as the movie asks the native call to service every active movie, not one.
        synchronized(LOCK) {
            MoviesTask(0, milliseconds);
        }
		StdQTException.checkError(GetMoviesError());
	}

	private static native void MoviesTask(
		int     movie,  		/* can be 0 */
		int     numMilliSecs 	/* 0 is no time */
	);

	private static native short GetMoviesError();


	/**
	*  Create a new movie file
	*  @param where Specifies the file to create or replace.
	*  @param creator The movie file's creator type.
	*  @param flags Flags
	*  @return Returns the new Movie object.
	*/

	public static Movie createMovieFile(QTFile where, int creator, int flags) throws QTException {
		// check security
		if ((flags & 0x80000000) != 0) {
			// Only when the top flag bit is set is the target path checked before the file is
			// created; an IOException from resolving the canonical path is rethrown as
			// QTIOException carrying only its message.
			try {
				QTFile.checkSecurity(where.getCanonicalPath(), 1024);
			}
			catch (IOException e) {
				throw new QTIOException(e.getMessage());
			}
		}
		int[] movie = new int[1];
		// This flag bit is always cleared before the native call, and a different bit is always
		// added in the call below, whatever the caller passed.
		if ((flags & 0x40000000) != 0) {
			flags ^= 0x40000000;
		}
		// The scratch graphics world is made current only around the native call, and reset() runs
		// before the error check so a failure never leaves it current.
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		short err = CreateMovieFile(where.getFSSpec(false, QTFile.kWritePermission), creator, (short)IOConstants.smSystemScript, flags | 0x20000000, null, movie);
		sg.reset();
		StdQTException.checkError(err);

		// Unlike the other factories, this one does not call init(), so the movie box keeps
		// whatever origin the native call gave it.
		return new Movie(movie[0], null);
	}

	private static native short CreateMovieFile(
		byte[] fileSpec,
		int creator,
		short script,
		int createMovieFileFlags,
		short[] resRefNum,
		int[] newmovie
	);

	/**
	*  Get a Movie object from a SequenceGrabber
	*  @see quicktime.std.sg.SequenceGrabber
	*/

	public static Movie fromSequenceGrabber(SequenceGrabber s) {
		// The grabber is passed on as the owner, where the other factories pass null.
		return new Movie(SGGetMovie(QTObject.ID(s)), s);
	}

	private static native int SGGetMovie(int seqGrab);

	// STATIC METHODS: From Scraps.i

	/**
	*  Create a movie from a scrap.
	*  @see quicktime.qd.Scrap
	*  @return Returns the new Movie object.
	*/

	public static Movie fromScrap(int createMovieFlags) throws QTException {
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		int movie = NewMovieFromScrap(createMovieFlags);
		sg.reset();
		// A zero movie is reported as -2010 whatever the error state, and is checked before the
		// error state is read.
		if (movie == 0)
			throw new StdQTException(-2010);
		StdQTException.checkError(GetMoviesError());
		Movie m = new Movie(movie, null);
		// init() may throw after the native movie exists; in that case the Movie object is not
		// returned to the caller.
		m.init();
		return m;
	}

	private static native int  NewMovieFromScrap(
		int     newMovieFlags 	/* flags set to 0 */
	);

	// STATIC METHODS: from Movies.i



	/**
	*  Create a movie from an open movie file.
	*  @param where The opened movie file.
	*  @return Returns the new Movie object.
	*/
	public static Movie fromFile(OpenMovieFile where) throws QTException {
		return Movie.fromFile(where, StdQTConstants.newMovieActive, null);
	}

	/**
	*  Create a movie from an open movie file.
	*  @param fileRef The opened movie file.
	*  @param movieFlags Flags.
	*  @param info An empty MovieInfo object, that will be filled with information on the movie.
	*  @return Returns the new Movie object.
	*/

	public static Movie fromFile(OpenMovieFile fileRef, int movieFlags, MovieInfo info) throws QTException {
		// resid, name and dataRefWasChanged are native out parameters; name is 256 bytes so it can
		// hold a Pascal string of a length byte and up to 255 characters.
		int[] movie = new int[1];
		short id = (short)QTObject.ID(fileRef);
		short[] resid = new short[1];
		byte[] name = new byte[256];
		byte[] dataRefWasChanged = new byte[1];
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		short err = NewMovieFromFile(movie, id, resid, name, (short)movieFlags, dataRefWasChanged);
		sg.reset();
		// Checked before err, so a zero movie always surfaces as -2010 even when err holds a
		// different code.
		if (movie[0] == 0)
			throw new StdQTException(-2010);
		StdQTException.checkError(err);
		// info is optional; the flag counts as set only when the native byte is exactly 1.
		if (info != null)
			info.setMovieInfo(resid[0], dataRefWasChanged[0] == 1, QTUtils.PString2String(name, 0));
		Movie m = new Movie(movie[0], null);
		m.init();
		return m;
	}
	
	private static native short NewMovieFromFile(
		int[] newMovie,
		short  	refNum,
		short[] resId,
		byte[] name,
		short newMovieFlags,
		byte[] dataRefWasChanged
	);


	/**
	*  Create a movie from a handle.
	*  [WARNING -- if you have the movie open and play it the handle you pass in must have the same lifetime
	*  as the movie.]
	*  @param h The handle holding the movie.
	*  @return Returns the new Movie object.
	*/

		
	public static Movie fromHandle(QTHandle h) throws QTException {
		return Movie.fromHandle(h, StdQTConstants.newMovieActive, null);
	}
	/**
	*  Create a movie from a handle.
	*  [WARNING -- if you have the movie open and play it the handle you pass in must have the same lifetime
	*  as the movie.]
	*  @param h The handle holding the movie.
	*  @param movieFlags Flags.
	*  @param ownerMovie An empty MovieInfo object, that will be filled with information on the movie.
	*  @return Returns the new Movie object.
	*/
	 
	public static Movie fromHandle(QTHandle h, int movieFlags,MovieInfo ownerMovie) throws QTException {
		int[] movie = new int[1];
		int handle = QTObject.ID(h);
		byte[] dataRefWasChanged = new byte[1];
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		short err = NewMovieFromHandle(movie, handle, (short)movieFlags, dataRefWasChanged);
		sg.reset();
		if (movie[0] == 0)
			throw new StdQTException(-2010);
		StdQTException.checkError(err);
		if (ownerMovie != null)
			ownerMovie.setMovieInfo(0, dataRefWasChanged[0] == 1, null);
		Movie m = new Movie(movie[0], null);
		m.init();
		// Set after init() so the handle stays reachable for the movie's lifetime, which the
		// warning above requires while the movie is open and playing.
		m.dataRef = h;
		return m;
	}
	
	private static native short NewMovieFromHandle(
		int[] newMovie,
		int h,
		short newMovieFlags,
		byte[] dataRefWasChanged
	);

	/**
	*  Create a movie from the data fork of an open file.
	*  @param filePtr The opened file.
	*  @param offset The offset into the file.
	*  @param movieFlags Flags.
    *  @param ownerMovie An empty MovieInfo object, that will be filled with information on the movie.
	*  @return Returns the new Movie object.
	*/

	public static Movie fromDataFork(OpenFile filePtr,int offset, int movieFlags,MovieInfo ownerMovie) throws QTException,QDException {
		int[] movie = new int[1];
		short refNum = (short)QTObject.ID(filePtr);
		byte[] dataRefWasChanged = new byte[1];
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		// offset is a byte offset into the open file's data fork.
		short err = NewMovieFromDataFork(movie, refNum, offset, (short)movieFlags, dataRefWasChanged);
		sg.reset();
		if (movie[0] == 0)
			throw new StdQTException(-2010);
		StdQTException.checkError(err);
		// Here the movie name is always reported as the empty string, while fromHandle reports
		// null.
		if (ownerMovie != null)
			ownerMovie.setMovieInfo(0, dataRefWasChanged[0] == 1, "");
		Movie m = new Movie(movie[0], null);
		m.init();
		return m;
	}
	

	private static native short NewMovieFromDataFork(
		int[] newMovie,
		short fileRefNum,
		int fileOffset,			/* byte offset within file*/
		short newMovieFlags,
		byte[] dataRefWasChanged
	);

	/**
	 * Create a movie from a data reference; the DataRef is kept in dataRef so it stays reachable
	 * while the movie uses it.
	 */
	public static Movie fromDataRef(DataRef dr, int movieFlags) throws QTException {
		int[] movie = new int[1];
		short[] resid = new short[1];
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		// A null DataRef sends type 0.
		short err = NewMovieFromDataRef(movie, (short)movieFlags, resid, QTObject.ID(dr), (dr == null) ? 0 : dr.getType());
		sg.reset();
		if (movie[0] == 0)
			throw new StdQTException(-2012);
		StdQTException.checkError(err);
		Movie m = new Movie(movie[0], null);
		m.init();
		m.dataRef = dr;		// protect datarefs...
		return m;
	}

	private static native short NewMovieFromDataRef(
		int[] newMovie,
		short flags,
		short[] outflags,
		int h,
		int dataRefType
	);


	// Movie object methods and initializers


	Movie(int id, Object owner) {
		// Wraps an existing native movie ID; owner is handed on to QTObject unchanged, and every
		// caller here passes null except fromSequenceGrabber.
		super(id, owner);
	}

	/**
	* Create a new instance of a Movie
	*
	*/

	public Movie() throws QTException {
		this(StdQTConstants.newMovieActive);
	}

	/**
	* Create a new instance of a Movie
	* @param flags a int that specifies the new movie flags you want to use
	*/

	public Movie(int flags) throws QTException {
		// allocate() runs before the superclass constructor because it is its argument, so a zero
		// result throws before any object state exists.
		super(allocate(flags));
		this.init();
	}

	/**
	 * Creates the native movie with the scratch graphics world current, and rejects a zero result
	 * with -2010 before reading the error state.
	 */
	private static int allocate(int flags) throws StdQTException,QDException {
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		int allocated = NewMovie(flags);
		sg.reset();
		if (allocated == 0)
			throw new StdQTException(-2010);
		StdQTException.checkError(GetMoviesError());
		return allocated;
	}

	/**
	 * Run by the public constructors and by fromScrap, fromFile, fromHandle, fromDataFork and
	 * fromDataRef, so those movies start with their box at the origin.
	 */
	private void init() throws StdQTException {
		QDRect box = this.getBounds();

		// move the movie box's origin to 0,0
		box.setX(0);
		box.setY(0);
		this.setBounds(box);
	}

	private static native int NewMovie(
		int newMovieFlags
	);


	// METHODS: from Movies.i

	/**
	*	Add a movie to an open movie file.
	*/

	public int addResource(OpenMovieFile resRefNum, int resId, String resName) throws StdQTException {
		// resId is passed in and out: the requested ID goes in, and the ID actually used comes
		// back and is returned.
		short[] i = { (short)resId };
		// Names are converted to a Pascal string limited to 255 characters; a null name is passed
		// through as null.
		byte[] name = (resName != null) ? QTUtils.String2PString(resName, 255) : null;
		StdQTException.checkError(AddMovieResource(_ID(), (short)QTObject.ID(resRefNum), i, name));
		return i[0];
	}

	private static native short AddMovieResource(
		int     	movie,
		short     	resRefNum,
		short[]  	resId, 				 // on input, the requested resource ID; on output, the actual ID
		byte[]     	resName
	);



	/**
	 * Rewrite the movie's resource in the given file, using the same name handling as addResource.
	 */
	public void updateResource(OpenMovieFile resRefNum, int resId, String resName) throws StdQTException {
		byte[] name = (resName != null) ? QTUtils.String2PString(resName, 255) : null;
		StdQTException.checkError(UpdateMovieResource(_ID(), (short)QTObject.ID(resRefNum), (short)resId, name));
	}

	private static native short UpdateMovieResource(
		int     movie,
		short     resRefNum,
		short   resId,
		byte[]  resName
	);


	/**
	 * Remove a movie resource; only the file and resource ID are passed, not this movie.
	 */
	public void removeResource(OpenMovieFile resRefNum, int resId) throws StdQTException {
		StdQTException.checkError(RemoveMovieResource((short)QTObject.ID(resRefNum), (short)resId));
	}


	private static native short RemoveMovieResource(
		short     resRefNum,
		short      resId
	);


	// METHODS: from Movies.i

	/**
	*	give the movies some time
	*/

	public void task(int maxMilliSecToUse) throws QTException {
        synchronized(LOCK) {
            MoviesTask(_ID(), maxMilliSecToUse);
        }
		StdQTException.checkError(GetMoviesError());
	}


	/**
	*	Set the movie drawing completion routine. 
	*/

	public void setDrawingCompleteProc(int flags, MovieDrawingComplete proc) throws StdQTException {
		// A null proc unregisters the callback rather than registering a no-op.
		if (proc == null) {
			removeDrawingCompleteProc();
		} else {
			// Any earlier callback is removed first, which also clears the native registration, so
			// the old closure is never released while still registered.
			if (drawingUPP != null) 
				removeDrawingCompleteProc();
			drawingUPP = Dispatcher.make(this, proc);
            SetMovieDrawingCompleteProc(_ID(), flags, drawingUPP.ID(), 0);
			StdQTException.checkError(GetMoviesError());
		}
	}
	/**
	 * Stop the movie from calling back the java code
	 * for the movie drawing complete routine.
	*/

	public void removeDrawingCompleteProc() throws StdQTException {
		// The native callback is cleared before the closure is released, so the movie no longer
		// points at it by the time it is cleaned up.
		this.SetMovieDrawingCompleteProc(_ID(), 0, 0,0);
		if (drawingUPP != null)
			drawingUPP.cleanupMethodClosure();
		drawingUPP = null;
		StdQTException.checkError(GetMoviesError());
	}





	private static native void SetMovieDrawingCompleteProc(
		int	movie,
		int		flags,
		int		drawingCompleteCallBack,
		int		refCon
	);



	/**
	*	Preroll the movie.
	*/

	public void preroll(int time, float rate) throws StdQTException {
		// The rate crosses the native boundary as a 16.16 Fixed value, for example 1.0 becomes
		// 65536.
		StdQTException.checkError(PrerollMovie(_ID(), time, QTUtils.X2Fix(rate)));
	}

	private static native short PrerollMovie(
		int			movie,
		int		time,
		int		rate
	);

	/**
    *
	*	preroll with callbacks
	*/
	public void prePreroll(int time, float rate) throws StdQTException {
		prePreroll(time, rate, null);
	}

	/**
	*	preroll with callbacks
	*/
	public void prePreroll(int time, float rate, MoviePrePreroll proc) throws StdQTException {
		// On QuickTime 3 no native prepreroll is done: the callback, if any, runs at once with
		// flags 0 and nothing is registered.
		if(QTSession.getQTMajorVersion() == 3) {
			if(proc != null)
				proc.execute(this, 0);
			return;		
		}
	
		if(proc == null) {			
			// A no-op callback is supplied so the native call always gets a valid completion
			// routine.
			proc = new MoviePrePreroll() { public void execute(Movie movie, int flags) { } } ;
		}

		// Only one prepreroll callback is held at a time; the previous closure is released before
		// it is replaced.
		if (preUPP != null)
			preUPP.cleanupMethodClosure();
		preUPP = Dispatcher.make(this, proc);
		StdQTException.checkError(PrePrerollMovie(_ID(), time, QTUtils.X2Fix(rate), preUPP.ID(), 0));
	}

	private static native short PrePrerollMovie(
		int			movie,
		int		time,
		int		rate,
		int	prePrerollCompleteProc,
		int		refCon
	);

	/**
	*	abort prepreroll
	*	@param flags the abort flags
	*/
	public void abortPrePreroll(int flags) throws StdQTException {
		// Nothing is registered on QuickTime 3, so there is nothing to abort.
		if(QTSession.getQTMajorVersion() == 3)
			return;

		// The abort's result is not checked; the stored callback is released afterwards either
		// way.
		AbortPrePrerollMovie(_ID(), (short)flags);
		if (preUPP != null)
			preUPP.cleanupMethodClosure();
		preUPP = null;
	}

	private static native void AbortPrePrerollMovie(
		int movie,	
		short	flags	
	);


	/**
	*	Load the given part of the movie into memory.
	*/

	public void loadIntoRam(int time, int duration, int flags) throws StdQTException {
		StdQTException.checkError(LoadMovieIntoRam(_ID(), time, duration, flags));
	}

	private static native short LoadMovieIntoRam(
		int				theMovie,
		int			time,
		int			duration,
		int			flags
	);

	public void setActive(boolean flag) throws StdQTException {
		// Native booleans are passed as a byte of 1 or 0.
		SetMovieActive(_ID(), (byte)(flag ? 1 : 0));
		StdQTException.checkError(GetMoviesError());
	}

	private static native void SetMovieActive(
		int  movie,
		byte flag
	);


	public boolean getActive() throws StdQTException {
		byte result = GetMovieActive(_ID());
		StdQTException.checkError(GetMoviesError());
		// Only a byte of exactly 1 counts as true here and in the other byte-returning queries;
		// needsTimeTable instead treats any nonzero value as true.
		return (result == 1) ? true : false;
	}

	private static native byte GetMovieActive(
		int theMovie
	);



	public void start() throws StdQTException {
		StartMovie(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	public void stop() throws StdQTException {
		StopMovie(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	public void goToBeginning() throws StdQTException {
		GoToBeginningOfMovie(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	public void goToEnd() throws StdQTException {
		GoToEndOfMovie(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	public boolean isDone() throws StdQTException {
		byte result = IsMovieDone(_ID());
		StdQTException.checkError(GetMoviesError());
		return (result == 1) ? true : false;
	}

	public boolean getPreviewMode() throws StdQTException {
		byte result = GetMoviePreviewMode(_ID());
		StdQTException.checkError(GetMoviesError());
		return (result == 1) ? true : false;
	}

	public void setPreviewMode(boolean flag) throws StdQTException {
		SetMoviePreviewMode(_ID(), (byte)(flag ? 1 : 0));
		StdQTException.checkError(GetMoviesError());
	}

	public void showPoster() throws StdQTException {
		ShowMoviePoster(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	public void playPreview() throws StdQTException {
		// Both callback arguments are passed as 0, so no audio or progress routine is involved.
		PlayMoviePreview(_ID(), 0, 0);
		StdQTException.checkError(GetMoviesError());
	}

	private static native void StartMovie(int movie);

	private static native void StopMovie(int movie);

	private static native void GoToBeginningOfMovie(int movie);

	private static native void GoToEndOfMovie(int movie);

	private static native byte IsMovieDone(int movie);

	private static native byte GetMoviePreviewMode(int movie);
	
	private static native void SetMoviePreviewMode(int movie, byte flag);

	private static native void ShowMoviePoster(int movie);

	private static native void PlayMoviePreview(
		int movie, int audioCalLoop, int progProc
	);



	/**
	*	Get the movie's graphics world.
	*/

	public QDGraphics getGWorld() throws StdQTException {
		return QDGraphics.fromMovie(this);
	}


	/**
	*	Set the movie's graphics world.
	*/

	public void setGWorld(QDGraphics g, GDevice d) throws StdQTException {
		// A null graphics world or device is passed on as whatever QTObject.ID gives for it.
		SetMovieGWorld(_ID(), QTObject.ID(g), QTObject.ID(d));
		StdQTException.checkError(GetMoviesError());
	}


	/**
	*	get the movie's natural bounds rectangle
	*/

	public QDRect getNaturalBoundsRect() throws StdQTException {
		QDRect rect = new QDRect();
		// The native call fills the QDRect's backing bytes directly.
		GetMovieNaturalBoundsRect(_ID(), rect.getRect());
		StdQTException.checkError(GetMoviesError());
		return rect;
	}

	private static native void SetMovieGWorld(int movie, int port, int gdh);

	private static native void GetMovieNaturalBoundsRect(int movie, byte[] naturalBounds);



	// METHODS: from Movies.i

	public Track getNextTrackForCompositing(Track t) throws QTException {
		// Unlike getTrack, a zero result is not turned into null here; a Track is always built.
		int next = GetNextTrackForCompositing(_ID(), QTObject.ID(t));
		StdQTException.checkError(GetMoviesError());
		return new Track(next, this);
	}

	public Track getPrevTrackForCompositing(Track t) throws QTException {
		int prev = GetPrevTrackForCompositing(_ID(), QTObject.ID(t));
		StdQTException.checkError(GetMoviesError());
		return new Track(prev, this);
	}

	public Pict getPict(int atTime) throws QTException {
		return Pict.fromMovie(this, atTime);
	}

	public Pict getPosterPict()	throws QTException {
		return Pict.fromMovie(this);
	}

	public void update() throws StdQTException {
		StdQTException.checkError(UpdateMovie(_ID()));
	}

	public void invalidateRegion(Region r) throws StdQTException {
		StdQTException.checkError(InvalidateMovieRegion(_ID(), QTObject.ID(r)));
	}

	private static native int GetNextTrackForCompositing(int movie, int track);

	private static native int GetPrevTrackForCompositing(int movie, int track);

	private static native short UpdateMovie(int movie);

	private static native short InvalidateMovieRegion(int movie, int invalidRgn);

	// PROPERTIES: accessors for movie things

	public QDRect getBounds() throws StdQTException {
		QDRect qdr = new QDRect();
		GetMovieBox(_ID(), qdr.getRect());
		StdQTException.checkError(GetMoviesError());
		return qdr;
	}

	/**
	 * Same as getBounds().
	 */
	public QDRect getBox() throws StdQTException { return getBounds(); }

	public void setBounds(QDRect r) throws StdQTException {
		SetMovieBox(_ID(), r.getRect());
		StdQTException.checkError(GetMoviesError());
	}

	/**
	 * Same as setBounds().
	 */
	public void setBox(QDRect r) throws StdQTException { setBounds(r); }

	public Region getDisplayClipRgn() throws QTException {
		return Region.fromMovieDisplayClip(this);
	}

	public void setDisplayClipRgn(Region clip) throws StdQTException {
		SetMovieDisplayClipRgn(_ID(), QTObject.ID(clip));
		StdQTException.checkError(GetMoviesError());
	}

	public Region getClipRgn() throws QTException {
		return Region.fromMovieClip(this);
	}

	public void setClipRgn(Region clip) throws StdQTException {
		SetMovieClipRgn(_ID(), QTObject.ID(clip));
		StdQTException.checkError(GetMoviesError());
	}

	public Region getDisplayBoundsRgn() throws QTException {
		return Region.fromMovieDisplayBounds(this);
	}

	public Region getBoundsRgn() throws QTException {
		return Region.fromMovieBounds(this);
	}

	/**
	 * Writes the movie into the caller's handle; the handle is not kept by this movie.
	 */
	public void putIntoHandle(QTHandle handle) throws StdQTException {
		StdQTException.checkError(PutMovieIntoHandle(_ID(), QTObject.ID(handle)));
	}

	/**
	 * offset and maxSize are byte values within the open file's data fork.
	 */
	public void putIntoDataFork(OpenMovieFile fRefNum, int offset, int maxSize) throws StdQTException {
		StdQTException.checkError(PutMovieIntoDataFork(_ID(), (short)QTObject.ID(fRefNum), offset, maxSize));
	}

	private static native void GetMovieBox(int movie, byte[] boxRect);

	private static native void SetMovieBox(int movie, byte[] boxRect);

	private static native void SetMovieDisplayClipRgn(int movie, int theClip);

	private static native void SetMovieClipRgn(int movie, int theClip);

	private static native short PutMovieIntoHandle(int movie, int publicMovie);

	private static native short PutMovieIntoDataFork(int movie, short fRefNum, int offset, int maxSize);

	// TIME PROPERTIES: get/set various time related movie properties


	public int getCreationTime() throws StdQTException { 
		int r = GetMovieCreationTime(_ID());
		StdQTException.checkError(GetMoviesError());
		return r; 
	}

	public int getModificationTime() throws StdQTException {
		int r = GetMovieModificationTime(_ID());
		StdQTException.checkError(GetMoviesError());
		return r; 
	}

	public int getTimeScale() throws StdQTException {
		int r = GetMovieTimeScale(_ID());
		StdQTException.checkError(GetMoviesError());
		return r; 
	}

	public void setTimeScale(int timeScale) throws StdQTException {
		SetMovieTimeScale(_ID(), timeScale);
		StdQTException.checkError(GetMoviesError());
	}

	public int getDuration() throws StdQTException {
		int r = GetMovieDuration(_ID());
		StdQTException.checkError(GetMoviesError());
		return r; 
	}

	public float getRate() throws StdQTException {
		int r = GetMovieRate(_ID());
		StdQTException.checkError(GetMoviesError());
		// Rates are 16.16 Fixed natively: 65536 reads back as 1.0, 32768 as 0.5.
		return QTUtils.Fix2X(r); 
	}

	public void setRate(float rate) throws StdQTException {
		SetMovieRate(_ID(), QTUtils.X2Fix(rate));
		StdQTException.checkError(GetMoviesError());
	}

	public float getPreferredRate() throws StdQTException {
		int r = GetMoviePreferredRate(_ID()); 
		StdQTException.checkError(GetMoviesError());
		return QTUtils.Fix2X(r); 
	}

	public void setPreferredRate(float r) throws StdQTException {
		SetMoviePreferredRate(_ID(), QTUtils.X2Fix(r));
		StdQTException.checkError(GetMoviesError());
	}

	public float getPreferredVolume() throws StdQTException {
		short r = GetMoviePreferredVolume(_ID());
		StdQTException.checkError(GetMoviesError());
		// Volumes are 8.8 fixed natively: 256 reads back as 1.0, 128 as 0.5.
		return QTUtils.ShortFix2X(r); 
	}

	public void setPreferredVolume(float f) throws StdQTException {
		SetMoviePreferredVolume(_ID(), QTUtils.X2ShortFix(f));
		StdQTException.checkError(GetMoviesError());
	}

	public float getVolume() throws StdQTException {
		short r = GetMovieVolume(_ID());
		StdQTException.checkError(GetMoviesError());
		return QTUtils.ShortFix2X(r); 
	}

	public void setVolume(float volume) throws StdQTException {
		SetMovieVolume(_ID(), QTUtils.X2ShortFix(volume));
		StdQTException.checkError(GetMoviesError());
	}

	public Matrix getMatrix() throws StdQTException {
		Matrix matrix = new Matrix();
		// The Matrix's backing bytes are filled in place by the native call.
		GetMovieMatrix(_ID(), matrix.getBytes());
		StdQTException.checkError(GetMoviesError());
		return matrix;
	}

	public void setMatrix(Matrix matrix) throws StdQTException {
		SetMovieMatrix(_ID(), matrix.getBytes());
		StdQTException.checkError(GetMoviesError());
	}

	public TimeInfo getPreviewTime() throws StdQTException {
		int[] time = new int[1];
        int[] duration = new int[1];
		GetMoviePreviewTime(_ID(), time, duration);
		StdQTException.checkError(GetMoviesError());
		return new TimeInfo(time[0], duration[0]);
	}

	public void setPreviewTime(TimeInfo timeInfo) throws StdQTException {
		SetMoviePreviewTime(_ID(), timeInfo.time, timeInfo.duration);
		StdQTException.checkError(GetMoviesError());
	}

	public void setPreviewTime(int time, int duration) throws StdQTException {
		SetMoviePreviewTime(_ID(), time, duration);
		StdQTException.checkError(GetMoviesError());
	}


	/***
	 * get the movie's poster time.  The time for this movie's poster.
	 * @return the poster time
	*/
	public int getPosterTime() throws StdQTException {
		int time = GetMoviePosterTime(_ID());
		StdQTException.checkError(GetMoviesError());
		return time;
	}


	/***
 	 * set the movie's poster time.  The time for this movie's poster.
 	 * @param time the new poster time
	*/
	public void setPosterTime(int time) throws StdQTException {
		SetMoviePosterTime(_ID(), time);
		StdQTException.checkError(GetMoviesError());
	}


	/***
	 * get the movie's selection time.
	 * @return the selection's time (and duration).
	*/
	public TimeInfo getSelection() throws StdQTException {
		int[]  time     = new int[1];
		int[]  duration = new int[1];
		GetMovieSelection(_ID(), time, duration);
		StdQTException.checkError(GetMoviesError());
		return new TimeInfo(time[0], duration[0]);
	}


	/***
	 * set the movie's selection time
	 * @param timeInfo an object that encapsulates time and duration of the selection
 	*/
	public void setSelection(TimeInfo timeInfo) throws StdQTException {
		SetMovieSelection(_ID(), timeInfo.time, timeInfo.duration);
		StdQTException.checkError(GetMoviesError());
	}

	/***
 	 * set the movie's selection time
 	 * @param time the selection's time
 	 * @param duration the selection's duration
 	*/
	public void setSelection(int time, int duration) throws StdQTException {
		SetMovieSelection(_ID(), time, duration);
		StdQTException.checkError(GetMoviesError());
	}


	/***
 	 * set the movie's active segment
 	 * @param timeInfo an object that encapsulates time and duration of the active segment
 	*/
	public void setActiveSegment(TimeInfo timeInfo) throws StdQTException {
		SetMovieActiveSegment(_ID(), timeInfo.time, timeInfo.duration);
		StdQTException.checkError(GetMoviesError());
	}


	/***
 	 * get the movie's active segment
 	 * @return an object that contains the active segment's time and duration
 	*/
	public TimeInfo getActiveSegment() throws StdQTException {
		int[]  outStartTime = new int[1];
		int[]  outDuration  = new int[1];
		GetMovieActiveSegment(_ID(), outStartTime, outDuration);
		StdQTException.checkError(GetMoviesError());
		return new TimeInfo(outStartTime[0], outDuration[0]);
	}
    

	/***
 	 * get the movie's time
 	 * @return the movie's time
 	*/
	public int getTime() throws StdQTException {
		// Passing 0 for the time record returns the time as a plain value; getTRTime passes a
		// record to be filled instead.
		int time = GetMovieTime(_ID(), 0);
		StdQTException.checkError(GetMoviesError());
		return time;
	}


	/***
 	 * get the movie's time as a TimeRecord
 	 * @return the movie's time
 	*/
	public TimeRecord getTRTime() throws QTException {
		TimeRecord tr = new TimeRecord();
		GetMovieTime(_ID(), QTObject.ID(tr));
		StdQTException.checkError(GetMoviesError());
		return tr;
	}


	/***
 	 * set the movie's time
 	 * @param tr the new movie time
 	*/
	public void setTime(TimeRecord tr) throws StdQTException {
		SetMovieTime(_ID(), QTObject.ID(tr));
		StdQTException.checkError(GetMoviesError());
	}

	/***
 	 * set the movie's time int value
 	 * @param t the new movie time
 	*/
	public void setTimeValue(int t) throws StdQTException {
		SetMovieTimeValue(_ID(), t);
		StdQTException.checkError(GetMoviesError());
	}

	private static native int GetMovieCreationTime(int movie);

	private static native int GetMovieModificationTime(int movie);

	private static native int GetMovieTimeScale(int movie);

	private static native void SetMovieTimeScale(int movie, int timeScale);

	private static native int GetMovieDuration(int movie);

	private static native int GetMovieRate(int movie);

	private static native void SetMovieRate(int movie, int rate);

	private static native int GetMoviePreferredRate(int movie);

	private static native void SetMoviePreferredRate(int movie, int rate);

	private static native short GetMoviePreferredVolume(int movie);

	private static native void SetMoviePreferredVolume(int movie, short volume);

	private static native short GetMovieVolume(int movie);

	private static native void SetMovieVolume(int movie, short volume);

	private static native void GetMovieMatrix(int movie, byte[] matrix);

	private static native void SetMovieMatrix(int movie, byte[] matrix);

	private static native void GetMoviePreviewTime(int movie, int[] previewTime, int[] previewDuration);

	private static native void SetMoviePreviewTime(int movie, int previewTime, int previewDuration);

	private static native int GetMoviePosterTime(int movie);

	private static native void SetMoviePosterTime(int movie, int posterTime);

	private static native void GetMovieSelection(int movie, int[] selectionTime, int[] selectionDuration);

	private static native void SetMovieSelection(int movie, int selectionTime, int selectionDuration);

	private static native void SetMovieActiveSegment(int movie, int startTime, int duration);

	private static native void GetMovieActiveSegment(int movie, int[] startTime, int[] duration);

	private static native int GetMovieTime(int movie, int currentTime);

	private static native void SetMovieTime(int movie, int newtime);

	private static native void SetMovieTimeValue(int movie, int newtime);

	// CONTAINER PROPERTIES: properties used with other containers inside the movie


	public UserData getUserData() throws StdQTException { 
		return UserData.fromMovie(this);
	}


	// TRACK OBJECTS

	/**
	*	Get the track count.
	*/

	public int getTrackCount() throws StdQTException {
		int r =  GetMovieTrackCount(_ID());
		StdQTException.checkError(GetMoviesError());
		return r;
	}

	/**
	*	Get the track with the given ID.
	*/

	public Track getTrack(int trackID) throws QTException {
		// A zero track ID from native code is returned as null rather than as a Track wrapping 0.
		int track =  GetMovieTrack(_ID(), trackID);
		StdQTException.checkError(GetMoviesError());
		if (track == 0)
			return null;
		return new Track(track, this);
	}

	/**
	*	Get the track at the index.
	*/

	public Track getIndTrack(int index) throws QTException {
		int track = GetMovieIndTrack(_ID(), index);
		StdQTException.checkError(GetMoviesError());
		if (track == 0)
			return null;
		return new Track(track, this);
	}

	public Track getIndTrackType(int index, int trackType, int flags) throws QTException {
		int track = GetMovieIndTrackType(_ID(), index, trackType, flags);
		StdQTException.checkError(GetMoviesError());
		if (track == 0)
			return null;
		return new Track(track, this);
	}

	/**
	 * Dispose a track that belongs to this movie; a track from another movie is rejected with
	 * -2010 before anything is disposed.
	 */
	public void removeTrack(Track track) throws StdQTException {
		int movie = GetTrackMovie(QTObject.ID(track));
		StdQTException.checkError(GetMoviesError());
		if (movie != _ID())
			StdQTException.checkError(-2010);
		DisposeMovieTrack(QTObject.ID(track));
		StdQTException.checkError(GetMoviesError());
		// Cleared only after a successful dispose, so the Track no longer names this movie as its
		// owner.
		track.owner = null;
	}

	/**
	*	Enable/disable a movie's alternate tracks.
	*/

	public void setAutoTrackAlternatesEnabled(boolean enable) throws StdQTException {
		SetAutoTrackAlternatesEnabled(_ID(), (byte)(enable ? 1 : 0));
		StdQTException.checkError(GetMoviesError());
	}

	/**
	*	Reselect all enabled tracks, based on alternate switch groups.
	*/

	public void selectAlternates() throws StdQTException {
		SelectMovieAlternates(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	private static native int GetMovieTrackCount(int movie);

	private static native int GetMovieTrack(int movie, int trackID);

	private static native int GetMovieIndTrack(int movie, int index);

	private static native int GetMovieIndTrackType(int movie, int index, int trackType, int flags);

	private static native int GetTrackMovie(int track);

	private static native void DisposeMovieTrack(int track);

	private static native void SetAutoTrackAlternatesEnabled(int movie, byte enable);

	private static native void SelectMovieAlternates(int movie);

	// CONTAINER UTILITIES: to help work with containers in the movie


	/**
	*	Get the next interesting time.
	*/

	public TimeInfo getNextInterestingTime(int interestingTimeFlags, int[] mediaTypes, int time, float rate) throws StdQTException {
        int[] outTime = new int[1];
        int[] outDuration = new int[1];
		// A null mediaTypes array means a count of 0; the count is narrowed to a short, so arrays
		// longer than 32767 entries do not fit.
		short count = 0;
		if (mediaTypes != null)
			count = (short)mediaTypes.length;
	
		// The rate goes out as 16.16 Fixed, the same as in preroll.
		GetMovieNextInterestingTime(_ID(), (short)interestingTimeFlags, count, mediaTypes, time, QTUtils.X2Fix(rate), outTime, outDuration);
		StdQTException.checkError(GetMoviesError());
		return new TimeInfo(outTime[0], outDuration[0]);
	}

	private static native void GetMovieNextInterestingTime(
		int movie,
		short interestingTimeFlags,
		short numMediaTypes,
		int[] whichMediaTypes,
		int time,
		int rate,
		int[] interestingTime,
		int[] interestingDuration
	);

	// MEDIA EDITING: various editing operations for the media data in the movie

	/**
	*	Insert an empty segment.
	*/

	public void insertEmptySegment(int startTime, int duration) throws StdQTException {
		StdQTException.checkError(InsertEmptyMovieSegment(_ID(), startTime, duration));
	}

	/**
	*	Insert a segment.
	*/

	public void insertSegment(Movie srcMovie, int srcIn, int srcDuration, int dstIn) throws StdQTException {
		StdQTException.checkError(InsertMovieSegment(_ID(), QTObject.ID(srcMovie), srcIn, srcDuration, dstIn));
	}

	/**
	*	Delete a segment.
	*/

	public void deleteSegment(int startTime, int duration) throws StdQTException {
		StdQTException.checkError(DeleteMovieSegment(_ID(), startTime, duration));
	}

	/**
	*	Scale a segment.
	*/

	public void scaleSegment(int startTime, int oldDuration, int newDuration) throws StdQTException {
		StdQTException.checkError(ScaleMovieSegment(_ID(), startTime, oldDuration, newDuration));
	}

	/**
	*	Cut the media selection out.
	*/

	public Movie cutSelection() throws QTException {
		int m = CutMovieSelection(_ID());
		StdQTException.checkError(GetMoviesError());
		// The selection is returned as a new Movie with no owner and without init(), so its box
		// keeps its native origin.
		return new Movie(m, null);
	}

	/**
	*	Copy the media selection
	*/

	public Movie copySelection() throws QTException {
		int m = CopyMovieSelection(_ID());
		StdQTException.checkError(GetMoviesError());
		return new Movie(m, null);
	}

	/**
	*	Paste the media selection
	*/

	public void pasteSelection(Movie srcMovie) throws StdQTException {
		PasteMovieSelection(_ID(), QTObject.ID(srcMovie));
		StdQTException.checkError(GetMoviesError());
	}

	/**
	*	Add the media selection
	*/

	public void addSelection(Movie srcMovie) throws StdQTException {
		AddMovieSelection(_ID(), QTObject.ID(srcMovie));
		StdQTException.checkError(GetMoviesError());
	}

	/**
	*	Clear the media selection
	*/

	public void clearSelection() throws StdQTException {
		ClearMovieSelection(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	/**
	*	Handle paste.
	*/

	public void pasteHandle(QTHandle dataH, int handleType, int flags, MovieImporter dstMI) throws StdQTException {
		StdQTException.checkError(PasteHandleIntoMovie(QTObject.ID(dataH), handleType, _ID(), flags, QTObject.ID(dstMI)));
	}
	
	/**
	*	Get the movie into a handle of the specified type.
	*/

	public QTHandle putIntoTypedHandle(Track targetTrack, int handleType, int start, int dur, int flags, MovieExporter userComp) throws QTException {
		// A null target track is sent as 0.
		int track = 0;
		if (targetTrack != null)
			track = QTObject.ID(targetTrack);
		// An empty handle is created here and filled by the native call; the caller gets it back
		// and this movie keeps no reference to it.
		QTHandle h = new QTHandle(0, true);
		StdQTException.checkError(PutMovieIntoTypedHandle(_ID(), track, handleType, QTObject.ID(h), start, dur, flags, QTObject.ID(userComp)));
		return h;
	}

	private static native short InsertEmptyMovieSegment(int movie, int startTime, int duration);

	private static native short InsertMovieSegment(int dstMovie, int srcMovie, int srcIn, int srcDuration, int dstIn);

	private static native short DeleteMovieSegment(int movie, int startTime, int duration);

	private static native short ScaleMovieSegment(int movie, int startTime, int oldDuration, int newDuration);

	private static native int CutMovieSelection(int movie);

	private static native int CopyMovieSelection(int movie);

	private static native void PasteMovieSelection(int movie, int src);

	private static native void AddMovieSelection(int movie, int src);

	private static native void ClearMovieSelection(int movie);

	private static native short PasteHandleIntoMovie(int h, int handleType, int movie, int flags, int userComp);

	private static native short PutMovieIntoTypedHandle(
		int movie,
		int targetTrack,
		int handleType,
		int publicMovie,
		int start,
		int dur,
		int flags,
		int userComp
	);

	// MOVIE MUTATION: utilities that built or mutate existing movies

	/**
	*	Copy the movie settings.
	*/

	public void copySettings(Movie dstMovie) throws StdQTException {
		StdQTException.checkError(CopyMovieSettings(_ID(), QTObject.ID(dstMovie)));
	}

	private static native short CopyMovieSettings(int srcMovie, int dstMovie);


	// TRACK CREATION/EDITING: support for track editing capabilities

	public Track addEmptyTrack(Track existingTrack, DataRef dataRef) throws QTException {
		int[] track = new int[1];
		// dataRef must be non-null because its type is read directly.
		StdQTException.checkError(AddEmptyTrackToMovie(QTObject.ID(existingTrack), _ID(), QTObject.ID(dataRef), dataRef.getType(), track));
		return new Track(track[0], this);
	}

	public Track newTrack(float width, float height, float trackVolume) throws QTException {
		return addTrack(width, height, trackVolume);
	}

	public Track addTrack(float width, float height, float trackVolume) throws QTException {
		// Same as newTrack; both build the Track through its own constructor.
		return new Track(this, width, height, trackVolume);
	}

	private static native short AddEmptyTrackToMovie(int srcTrack, int dstMovie, int dataRef, int dataRefType, int[] dstTrack);


	// MOVIE STATE: gets and sets movie state based on the edit history

	public MovieEditState newEditState() throws QTException {
		int state = NewMovieEditState(_ID());
		StdQTException.checkError(GetMoviesError());
		// The returned state is tied to this movie and can be passed back to useEditState.
		return new MovieEditState(this, state);
	}

	/**
	*	Restore the movie from the given edit state.
	*/

	public void useEditState(MovieEditState moviestate) throws StdQTException {
		StdQTException.checkError(UseMovieEditState(_ID(), QTObject.ID(moviestate)));
	}

	private static native int NewMovieEditState(int movie);

	private static native short UseMovieEditState(int movie, int toState);

	// MOVIE DATA: size of the movie's data

	public int getDataSize(int maxOffset, int maxTime) throws StdQTException {
		int result = GetMovieDataSize(_ID(), maxOffset, maxTime);
		StdQTException.checkError(GetMoviesError());
		return result;
	}


	public boolean pointInMovie(QDPoint pt) throws StdQTException {
		// The point is passed as a packed int taken from QDPoint.
		byte result = PtInMovie(_ID(), pt.getPoint());
		StdQTException.checkError(GetMoviesError());
		return (result == 1) ? true : false;
	}

	public void setLanguage(int language) throws StdQTException {
		SetMovieLanguage(_ID(), language);
		StdQTException.checkError(GetMoviesError());
	}

	private static native int GetMovieDataSize(int movie, int startTime, int duration);

	private static native byte PtInMovie(int movie, int pt);

	private static native void SetMovieLanguage(int movie, int language);

	// USER INTERACTION: monitoring of what the user is doing to the movie

	/**
	*	whether the movie has been changed
	*/

	public boolean hasChanged() throws StdQTException {
		byte b = HasMovieChanged(_ID());
		StdQTException.checkError(GetMoviesError());
		return (b == 1) ? true : false;
	}

	/**
	*	clear the modification flag
	*/

	public void clearChanged() throws StdQTException {
		ClearMovieChanged(_ID());
		StdQTException.checkError(GetMoviesError());
	}

	private static native byte HasMovieChanged(int movie);

	private static native void ClearMovieChanged(int movie);

	// RESOURCE REFERENCE: ways to remember references to things outside the movie


	public void setDefaultDataRef(DataRef defaultRef) throws StdQTException {
		// The reference is stored only after the check, so a failed call keeps the previous one
		// reachable.
		StdQTException.checkError(SetMovieDefaultDataRef(_ID(), QTObject.ID(defaultRef), defaultRef.getType()));
		this.dataRef = defaultRef;
	}

	/**
	*	default output data type handler
	*/

	public DataRef getDefaultDataRef() throws QTException {
		return DataRef.fromMovie(this);
	}

	private static native short SetMovieDefaultDataRef(int movie, int dataRef, int dataRefType);


	// COLOR TABLE:  moves movie palette info in and out of the movie 


	public void setColorTable(ColorTable ctab) throws StdQTException {
		StdQTException.checkError(SetMovieColorTable(_ID(), QTObject.ID(ctab)));
	}

	public ColorTable getColorTable() throws QTException {
		return ColorTable.fromMovie(this);
	}

	private static native short SetMovieColorTable(int movie, int ctab);

	// USING QTMOVIEFLATTEN WITH THE MOVIE OBJECT

	/**
	*	Flatten the movie into a file.
	*	@return The resource ID of the movie.
	*/

	public int flatten(int movieFlags, QTFile where, int creator, int scriptTag, int createMovieFileFlags, int resId, String resName) throws QTException {
		// resID is passed in and out: the requested ID goes in and the ID used comes back as the
		// return value.
		short[] resID = new short[1];
		resID[0] = (short)resId;
		byte[] theName = null;
		if (resName != null)
			theName = QTUtils.String2PString(resName, 255);

		// FlattenMovie returns nothing, so failure is read from the movies error state below.
		FlattenMovie(_ID(), movieFlags, where.getFSSpec(false, QTFile.kWritePermission), creator, (short)scriptTag, createMovieFileFlags, resID, theName);
		StdQTException.checkError(GetMoviesError());
		return resID[0];
	}
	
	private static native void FlattenMovie(
		int								theMovie,
		int 					movieFlags,
		byte[]								fileSpec,
		int									creator,
		short								scriptTag,
		int 					createMovieFileFlags,
		short[] 								resID,
		byte[]								resName 
	);


 	/**
	* Flatten movie data 
 	*/

	public Movie flattenData(int movieFlags, QTFile where, int creator, int scriptTag, int flags) throws QTException {
		// The scratch graphics world is current only during the native call and is reset before
		// the error is checked.
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		int m = FlattenMovieData(_ID(), movieFlags, where.getFSSpec(false, QTFile.kWritePermission), creator, (short)scriptTag, flags);
		sg.reset();
		StdQTException.checkError(GetMoviesError());
		// A zero result with no error gives null rather than a Movie.
		if (m != 0)
			return new Movie(m,null);
		return null;
	}


	/**
	* Flatten movie data into a handle
 	*/

	public Movie flattenData(int movieFlags, QTHandle h) throws QTException {
		// handle data reference: data handler sub type followed by the handle
		byte[] dataRef = new byte[8];
		// Bytes 0 to 3 hold a fixed data handler subtype, bytes 4 to 7 the handle's ID, giving an
		// 8-byte data reference.
		setIntInArray(dataRef, 0, 1752065132);
		setIntInArray(dataRef, 4, QTObject.ID(h));
		SetGWorld sg = new SetGWorld(QDGraphics.scratch);
		// An extra flag bit is always added to movieFlags for this form, and creator and file
		// flags are always 0.
		int m = FlattenMovieData(_ID(), movieFlags | 0x10, dataRef, 0, (short)IOConstants.smSystemScript, 0);
		sg.reset();
		StdQTException.checkError(GetMoviesError());
		Movie newMovie = null;
		if (m != 0) {
			newMovie = new Movie(m,null);
			// The handle is kept for the movie's lifetime, since the new movie's data lives in it.
			newMovie.dataRef = h; // need to keep a ref so this doesn't get collected
			// The new movie is made active before it is returned; if this throws, the caller gets
			// no movie.
			newMovie.setActive(true);
		}
        
		return newMovie;
	}

	private static native int FlattenMovieData(			  
		int	src,			
		int flags,	
		byte[] where,		
		int creator,	
		short scriptCode,	
		int createMovieFileFlags
	);

	// write the integer value into 4 bytes of the array at the given offset

	private static native void setIntInArray(byte[] array, int offset, int value);


	/**
	 * Resets the progress routine and releases any stored closure; setProgressProc(null) comes
	 * here.
	 */
	public void setProgressProc() throws StdQTException {
		SetMovieProgressProc(_ID(), -1, 0);
		if (progUPP != null) {
			progUPP.cleanupMethodClosure();
			progUPP = null;
		}
		StdQTException.checkError(GetMoviesError());
	}

	public void setProgressProc(MovieProgress proc) throws StdQTException {
		if (proc == null) {
			setProgressProc();
		} else {
			// The previous closure is released before the new one is built, so only one progress
			// callback is held.
			if (progUPP != null)
				progUPP.cleanupMethodClosure();
			progUPP = Dispatcher.make(this, proc);
			SetMovieProgressProc(_ID(), progUPP.ID(), 0);
			StdQTException.checkError(GetMoviesError());
		}
	}

	private static native void SetMovieProgressProc(
		int	theMovie,
		int	proc,
		int		refcon
	);

	/**
	*	Search for text in the movie.
	*	@param textToFind The text to find.
	*	@param flags Flags to control search.
	*	@param searchTrack An initialized Track object -- the search will start with this track.
	*	@param searchTime The start time to begin searching.
	*	@param searchOffset The offset to begin the search.
	*	@return Returns a SearchResult object with the search result.
	*/

	public SearchResult searchText(QTPointer textToFind, int flags, Track searchTrack, int searchTime, int searchOffset) throws QTException {
		// tk, ti and so are in-out values: they carry the start track, time and offset in and the
		// match position back out.
		int[] tk = new int[1];
		int[] ti = new int[1];
		int[] so = new int[1];
		tk[0] = QTObject.ID(searchTrack);
		ti[0] = searchTime;
		so[0] = searchOffset;
		StdQTException.checkError(MovieSearchText(_ID(), QTObject.ID(textToFind), textToFind.getSize(), flags, tk, ti, so));
		
		// The found position is read from the in-out arrays; the track is wrapped even if its ID
		// is 0.
		return new SearchResult(new Track(tk[0], this), ti[0], so[0]);
	}


	/**
	*	Search for text in the movie.
	*	@param textToFind The text to find.
	*	@param flags Flags to control search.
	*	@param searchTime The start time to begin searching.
	*	@param searchOffset The offset to begin the search.
	*	@return Returns a SearchResult object with the search result.
	*/

	public SearchResult searchText(QTPointer textToFind, int flags, int searchTime, int searchOffset) throws QTException {
		int[] tk = new int[1];
		int[] ti = new int[1];
		int[] so = new int[1];
		// A start track of 0 is sent, unlike the other form, which starts from the given track.
		tk[0] = 0;
		ti[0] = searchTime;
		so[0] = searchOffset;
		StdQTException.checkError(MovieSearchText(_ID(), QTObject.ID(textToFind), textToFind.getSize(), flags, tk, ti, so));
		
		return new SearchResult(new Track(tk[0], this), ti[0], so[0]);
	}


	private static native short MovieSearchText(
		int src,
		int text,
		int textLen,
		int flags,
		int[] searchTrack,
		int[] searchTime,
		int[] searchOffset
	);

	/**
	*	get the poster box
	*/

	public QDRect getPosterBox() throws StdQTException {
		QDRect rect = new QDRect();
		GetPosterBox(_ID(), rect.getRect());
		StdQTException.checkError(GetMoviesError());
		return rect;
	}

	/**
	*	set the poster box
	*/

	public void setPosterBox(QDRect rect) throws StdQTException {
		SetPosterBox(_ID(), rect.getRect());
		StdQTException.checkError(GetMoviesError());
	}

	private static native void GetPosterBox(int movie, byte[] boxRect);

	private static native void SetPosterBox(int movie, byte[] boxRect);


	// SEGMENT DISPLAY: support for segment display

	public Region getSegmentDisplayBoundsRgn(int theTime, int duration) throws QTException {
		return Region.fromMovieSegment(this, theTime, duration);
	}


	// MISC MOVIE:STUFF from Movies.i

	/**
	*	Get the current movie status.
	*/

	public StatusInfo getStatus() throws QTException {
		int[] problemTrack = new int[1];
		// GetMoviesError is not consulted here; a status of 0 means no problem and returns null.
		int status = GetMovieStatus(_ID(), problemTrack);
		if (status != 0)
			return new StatusInfo(status, new Track(problemTrack[0], this));
		return null;
	}

	private static native int GetMovieStatus(
		int     	movie,
		int[]		firstProblemTrack
	);

	/**
	*	Show movie information
	*/

	public void showInformation() throws StdQTException {
		// No filter procedure and a zero refCon are passed.
		ShowMovieInformation(_ID(), 0, 0);
		StdQTException.checkError(GetMoviesError());
	}

	private static native void ShowMovieInformation(
		int movie,
		int filterProc,		/* can be NULL*/
		int refCon
	);

	/**
	*	Put movie on the clipboard.
	*	@see quicktime.qd.Scrap
	*/

	public void putOnScrap(int flags) throws StdQTException {
		StdQTException.checkError(PutMovieOnScrap(_ID(), flags));
	}

	private static native short PutMovieOnScrap(
		int movie,
		int flags
	);

	/**
	*	Set the movie play hints.
	*/

	public void setPlayHints(int hints, int hintsMask) throws StdQTException {
		SetMoviePlayHints(_ID(), hints, hintsMask);
		StdQTException.checkError(GetMoviesError());
	}

	private static native void SetMoviePlayHints(
		int     movie,
		int hints,
		int hintsMask
	);


	// time base connection support

	public TimeBase getTimeBase() throws StdQTException {
		return TimeBase.fromMovie(this);
	}

	public void setMasterTimeBase(TimeBase tb, TimeRecord slaveZero) throws StdQTException {
		SetMovieMasterTimeBase(_ID(), QTObject.ID(tb), QTObject.ID(slaveZero));
		StdQTException.checkError(GetMoviesError());
	}

	public void setMasterClock(Clock theClock, TimeRecord slaveZero) throws StdQTException {
		SetMovieMasterClock(_ID(), QTObject.ID(theClock), QTObject.ID(slaveZero));
		StdQTException.checkError(GetMoviesError());
	}

	private static native void SetMovieMasterTimeBase(int movie, int tb, int slaveZero);

	private static native void SetMovieMasterClock(int movie, int clockMeister, int slaveZero);


	
	public int convertToFile(Track src, QTFile where, int fileType, int creator, int scriptTag) throws QTException {
		// Converts only the given track, with flags 0 and no exporter.
		return convertToFile(src, where, fileType, creator, scriptTag, 0, null);
	}

	public int convertToFile(QTFile where, int fileType, int creator, int scriptTag) throws QTException {
		// A null track is sent, so the whole movie is converted, with flags 0 and no exporter.
		return convertToFile(null, where, fileType, creator, scriptTag, 0, null);
	}

	public int convertToFile(QTFile where, int fileType, int creator, int scriptTag, int flags) throws QTException {
		return convertToFile(null, where, fileType, creator, scriptTag, flags, null);
	}


	/**
	*	Convert a movie to a file.
	*	@return The resource ID of the movie.
	*/

	public int convertToFile(Track onlyTrack, QTFile where, int fileType, int creator, int scriptTag, int flags, MovieExporter mi) throws QTException {
		// The native call reports the resource ID through this one-element array.
		short[] id = new short[1];
		StdQTException.checkError(ConvertMovieToFile(_ID(), QTObject.ID(onlyTrack), where.getFSSpec(false, QTFile.kWritePermission), fileType, creator, (short)scriptTag, id, flags, QTObject.ID(mi)));
		return id[0];
	}


	private static native short ConvertMovieToFile(
		int					movie,
		int				onlyTrack,
		byte[]					where,
		int					fileType,
		int					creator,
		short				scriptTag,
		short[]				resID,	
		int					flags,
		int					userComp
	);


	public Track getQTVRTrack(int trackType) throws QTException {
		// A zero result means no such track and gives null; the movies error state is not checked
		// here.
		int t = QTVRGetQTVRTrack(_ID(), trackType);
		if (t == 0)
			return null;
		return new Track(t, this);
	}
	
	
	public String toString() {
        try {
        	// getBounds can fail on a disposed or invalid movie, so toString falls back to a fixed
        	// message instead of throwing.
        	return super.toString() + "[bounds="+getBounds()+"]";
        } catch (quicktime.std.StdQTException e) {
            return super.toString() + "[Error getting movie information.]";
        }
    }

    /**
     *	get flag do we need time table?
     */
    public final boolean needsTimeTable() throws StdQTException {
            byte[] needs = new byte[1];
            StdQTException.checkError(QTMovieNeedsTimeTable(_ID(), needs));
            // Any nonzero byte counts as true here, unlike the byte queries above that require
            // exactly 1.
            return (needs[0] != 0) ? true : false;
    }
    
    
    /**
     *	get max loaded time in movie    
     */
    public final int maxLoadedTimeInMovie() throws StdQTException {
        int[] time = new int[1];
    	// The native call writes the time into this one-element array.
    	StdQTException.checkError(GetMaxLoadedTimeInMovie(_ID(), time));
    	return time[0];
    }



	private static native int QTVRGetQTVRTrack(int movieH, int trackID);

	private static native short QTMovieNeedsTimeTable(int theMovie, byte[] needsIt);
    
	private static native short GetMaxLoadedTimeInMovie(int theMovie,int[] time);
}
