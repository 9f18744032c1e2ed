package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.sg.SGChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTHandle;
import quicktime.util.QTPointer;

/**
 * I represent the user data collections associated with movies,
 * tracks, media data and sequence grabber channels.
 */
public final class UserData
	extends QTObject
	implements QuickTimeLib
{
	public static UserData fromMovie(Movie movie) throws StdQTException {
		int id = GetMovieUserData(ID(movie));
		StdQTException.checkError(GetMoviesError());
		// The movie is passed as the owner argument, like the track and media variants.
		return new UserData(id, movie);
	}

	public static UserData fromSequenceGrabber(SequenceGrabber grabber)
		throws StdQTException
	{
		int[] id = new int[1];
		// The collection id comes back through id[0] with flags 0. No owner is recorded, unlike
		// the movie, track and media variants.
		StdQTException.checkError(SGGetSettings(ID(grabber), id, 0));
		return new UserData(id[0], null);
	}

	public static UserData fromSGChannel(SGChannel chan) throws StdQTException {
		int[] id = new int[1];
		StdQTException.checkError
			(SGGetChannelSettings(ID(chan.getSequenceGrabber()),
								  ID(chan), id, 0));
		return new UserData(id[0], null);
	}

	public static UserData fromTrack(Track track) throws StdQTException {
		int id = GetTrackUserData(ID(track));
		StdQTException.checkError(GetMoviesError());
		// Only the track variant maps an id of 0 to null. fromMovie and fromMedia wrap whatever id
		// they receive.
		if (id == 0) return null;
		return new UserData(id, track);
	}

	public static UserData fromMedia(Media media) throws StdQTException {
		int id = GetMediaUserData(ID(media));
		StdQTException.checkError(GetMoviesError());
		return new UserData(id, media);
	}

	/**
	 * Constructs a new empty user data container.
	 * @see #UserData(QTHandle)
	 */
	public UserData() throws StdQTException {
		// allocate runs before the private constructor, so a failed NewUserData throws and no
		// instance is built.
		this(allocate(), null);
	}

	/**
	 * Converts the data contained in a Handle into user data
	 * according to QuickTime's internal rules.
	 * @see #putIntoHandle
	 */
	public UserData(QTHandle qth) throws StdQTException {
		this(allocate(qth), null);
	}

	/**
	 * Serializes a UserData instance into a Handle.
	 * @see #UserData(QTHandle)
	 */
	public QTHandle putIntoHandle() throws QTException {
		QTHandle qth = new QTHandle();
		// The handle starts empty and the native call fills it. If the call reports an error, an
		// exception is thrown and the handle is never returned.
		StdQTException.checkError(PutUserDataIntoHandle(_ID(), ID(qth)));
		return qth;
	}

	/**
	 * Reads the user data chunk at a given index of a given type.
	 * @see #addData
	 */
	public QTHandle getData(int type, int index) throws QTException {
		// index picks among items sharing the same type, and the result is copied into a fresh
		// handle.
		QTHandle qth = new QTHandle();
		StdQTException.checkError(GetUserData(_ID(), ID(qth), type, index));
		return qth;
	}

	/**
	 * Adds a raw data item to user data.
	 * @see #getData
	 */
	public void addData(QTHandle qth, int type) throws StdQTException {
		StdQTException.checkError(AddUserData(_ID(), ID(qth), type));
	}

	/**
	 * @see #addData
	 */
	public void removeData(int type, int index) throws StdQTException {
		StdQTException.checkError(RemoveUserData(_ID(), type, index));
	}

	/**
	 * Returns the number of user data instances of a given type.
	 */
	public short countType(int type) throws StdQTException {
		// The count comes back as the return value, so failure can only be detected through
		// GetMoviesError. That call must come right after the count to reflect it.
		short ret = CountUserDataType(_ID(), type);
		StdQTException.checkError(GetMoviesError());
		return ret;
	}

	/**
	 * Returns the type of the next chunk following a given type.
	 */
	public int getNextType(int type) throws StdQTException {
		// As with countType, the error is read from GetMoviesError after the value is taken.
		int ret = GetNextUserDataType(_ID(), type);
		StdQTException.checkError(GetMoviesError());
		return ret;
	}

	/**
	 * Returns the actual data of a user data instance in a
	 * QTPointer.
	 */
	public QTPointer getDataItem(int size, int type, int index)
		throws QTException
	{
		// The caller must know the item size in advance. The buffer's own size is passed as the
		// limit for the copy.
		QTPointer ret = new QTPointer(size, true);
		StdQTException.checkError
			(GetUserDataItem(_ID(), ID(ret), ret.getSize(),
							 type, index));
		return ret;
	}

	/**
	 * @see #getDataItem
	 */
	public void setDataItem(QTPointer data, int type, int index)
		throws StdQTException
	{
		StdQTException.checkError
			(SetUserDataItem(_ID(), ID(data), data.getSize(),
							 type, index));
	}

	/**
	 * I add a new text instance to user data.
	 */
	public void addText(QTHandle data, int type, int index,
						short itlRegionTag)
		throws StdQTException
	{
		// The same type, index and region tag address this item again in getText and removeText.
		StdQTException.checkError(AddUserDataText(_ID(), ID(data), type,
												  index, itlRegionTag));
	}

	/**
	 * I return a text instance.
	 */
	public QTHandle getText(int type, int index, short itlRegionTag)
		throws QTException
	{
		QTHandle ret = new QTHandle();
		StdQTException.checkError
			(GetUserDataText(_ID(), ID(ret), type, index, itlRegionTag));
		return ret;
	}
	
	/**
	 * I remove a text instance from user data.
	 */
	public void removeText(int type, int index, short itlRegionTag)
		throws StdQTException
	{
		StdQTException.checkError
			(RemoveUserDataText(_ID(), type, index, itlRegionTag));
	}

	static {
		// Native methods are bound explicitly only on Win32.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods
				(UserData.class);
		}
	}
	/**
	 * Private, so instances come only from the static factories and the allocate-based public
	 * constructors.
	 */
	private UserData(int id, Object owner) {
		super(id, owner);
	}

	// ------------------------------------------------------------
	// private methods
	// ------------------------------------------------------------

	private static int allocate() throws StdQTException {
		// id[0] is meaningful only when NewUserData reports no error.
		int[] id = new int[1];
		StdQTException.checkError(NewUserData(id));
		return id[0];
	}

	private static int allocate(QTHandle qth) throws StdQTException {
		int[] id = new int[1];
		StdQTException.checkError(NewUserDataFromHandle(ID(qth), id));
		return id[0];
	}

	private static native int GetMovieUserData(int movie);
	private static native short GetMoviesError();
	private static native int SGGetSettings(int seqGrab, int[] data, int flags);
	private static native int SGGetChannelSettings(int seqGrab, int chan,
												   int[] data, int flags);
	private static native int GetTrackUserData(int track);
	private static native int GetMediaUserData(int media);
	private static native short NewUserData(int[] data);			
	private static native short NewUserDataFromHandle(int qth, int[] data);		
	private static native short PutUserDataIntoHandle(int data, int qth);			
	private static native short GetUserData(int data, int qth, int type, int index);
	private static native short AddUserData(int data, int qth, int type);
	private static native short RemoveUserData(int data, int type, int index);
	private static native short CountUserDataType(int data, int type);
	private static native int GetNextUserDataType(int data, int type);
	private static native short GetUserDataItem(int data, int ptr,
												int psz,
												int type, int index);
	private static native short SetUserDataItem(int data, int ptr,
												int psz,
												int type, int index);
	private static native short AddUserDataText(int data, int qth, int type,
											   int index, short itlTag);
	private static native short GetUserDataText(int data, int qth, int type,
											   int index, short itlTag);
	private static native short RemoveUserDataText(int data, int type,
												  int index, short itlTag);
	private static native int MediaSetGraphicsMode(int media, int gm,
												   byte[] rgb);
	private static native int MediaGetGraphicsMode(int media, int[] gm,
												   byte[] rgb);
	private static native int MediaGetTrackOpaque(int media, byte[] ret);
}
