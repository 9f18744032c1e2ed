package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.Dispatcher;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.SampleDescription;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * Movie exporters allow an application to repackage movies or convert them to
 * other media types.
 * For example, you can use a movie exporter to create an AIFF sound file from
 * the sound track of a movie.
 */
public final class MovieExporter extends Component implements QuickTimeLib
{
	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32))
			JDirectLinker.linkNativeMethods(MovieExporter.class);
	}

	/*
	 * Store the UPP so that we can dispose of it.
	 */
	private Dispatcher	progUPP;

	/**
	   Creates a <code>MovieExporter</code> object
	 * @param type the exporter subtype
	*/
	public MovieExporter(int type) throws QTException
	{
		// A progress dispatcher is installed at construction, so progUPP is non-null from here
		// until _dispose.
		super(1936746868 /* 'spit' */, type);
		setProgressProc(null);
	}

	public MovieExporter(ComponentIdentifier componentID) throws QTException
	{
		super(componentID, 1936746868 /* 'spit' */);
		setProgressProc(null);
	}

	/**
	   Sets the movie export percent-complete callback.
	   @param theProc A callback which is to be called each time that the
	   movie export percentage completion value changes. If the value of the
	   theProc parameter is null, a dispatcher for this exporter is installed instead.
	 */
	public void setProgressProc(MovieProgress theProc) throws StdQTException
	{
		// The earlier dispatcher's closure is released before it is replaced, so repeated calls do
		// not leave old closures alive.
		if (progUPP != null)
			progUPP.cleanupMethodClosure();
		// With no callback given, the dispatcher targets this exporter itself, so some progress
		// callback is always installed.
		if (theProc == null)
			progUPP = Dispatcher.make(this);
		else
			progUPP = Dispatcher.make(theProc);
		// The new dispatcher is registered only after the old one is cleaned up; if registration
		// fails, progUPP still holds the new dispatcher.
		StdQTException.checkError(MovieExportSetProgressProc(_ID(), progUPP.ID(), 0));
	}

	/**
	   Initiates movie export processing to a file from a movie track.
	   @param theFile The file to which converted data is to be saved.
	   @param theMovie The movie from which the source track is to be
	    extracted.
	   @param theTrack Identifies the Track from the source movie whose
	    data is to be converted.
	 */
	public void toFile(QTFile theFile, Movie theMovie, Track theTrack, int starttime, int settingsFlags)
	             throws QTException
	{
		StdQTException.checkError(MovieExportToFile(_ID(), theFile.getFSSpec(true, QTFile.kWritePermission), ID(theMovie), ID(theTrack), starttime, settingsFlags));
	}

	/**
	   Saves converted data to a new Handle.
	   @param theMovie The movie from which the source track is to be
	    extracted.
	   @param theTrack Identifies the Track from the source movie whose
	    data is to be converted.
	 */
	public QTHandle toHandle(Movie theMovie, Track theTrack, int starttime, int settingsFlags)
	           throws QTException
	{
		// A new handle is created to receive the output and is returned only if the native call
		// reports no error.
		QTHandle	resultH = new QTHandle();
		StdQTException.checkError(MovieExportToHandle(_ID(), ID(resultH), ID(theMovie), ID(theTrack), starttime, settingsFlags));
		return resultH;
	}

	/**
	   Saves converted data to a DataRef.
	   @param theDataRef An existing data reference to which the exported
	    data is added.
	   @param theMovie The movie from which the source track is to be
	    extracted.
	   @param theTrack Identifies the Track from the source movie whose
	    data is to be converted.
	 */
	public void toDataRef(DataRef theDataRef, Movie theMovie, Track theTrack, int starttime, int settingsFlags)
	             throws StdQTException
	{
		// The data ref's own type is passed along with its ID, so callers do not supply it
		// separately.
		StdQTException.checkError(MovieExportToDataRef(_ID(), ID(theDataRef), theDataRef.getType(), ID(theMovie), ID(theTrack), starttime, settingsFlags));
	}

	/**
	   Gets auxiliary file data from a completed movie export operation
	   and adds it to a handle.
	   @return the type of the auxiliary data
	 */
	public int getAuxiliaryData(QTHandle h) throws StdQTException
	{
		// The auxiliary data is added to h, and the native call writes its type into slot zero.
		int[]	typePtr = new int[1];
		StdQTException.checkError(MovieExportGetAuxiliaryData(_ID(), ID(h), typePtr));
		return typePtr[0];
	}

	/**
	   Sets the sample description for the converted media.
	   @param desc Sample description to be used for the converted media.
	 */
	public void setSampleDescription(SampleDescription desc, int index) throws StdQTException
	{
		StdQTException.checkError(MovieExportSetSampleDescription(_ID(), ID(desc), index));
	}

	/**
	   Request that the movie exporter collect data needed to carry
	   out the conversion.
	   @param theMovie The movie from which the source track is to be
	    extracted.
	   @param theTrack Identifies the Track from the source movie whose
	    data is to be converted.
	   @return true if the user canceled the dialog
	 */
	public boolean doUserDialog(Movie theMovie, Track theTrack, int starttime, int settingsFlags)
	             throws StdQTException
	{
		byte[]	userCanceledPtr = new byte[1];
		StdQTException.checkError(MovieExportDoUserDialog(_ID(), ID(theMovie), ID(theTrack), starttime, settingsFlags, userCanceledPtr));
		// Any nonzero byte means the user cancelled.
		return(userCanceledPtr[0] == 0) ? false : true;
	}

	/**
	   Gets the creator type
	 */
	public int getCreatorType() throws StdQTException
	{
		int[]	creatorTypePtr = new int[1];
		StdQTException.checkError(MovieExportGetCreatorType(_ID(), creatorTypePtr));
		return creatorTypePtr[0];
	}

	/**
	   Validates whether the movie can be exported by that exporter.
	   The provided movie and track are checked to determine whether
	   there's anything in them that this movie exporter can handle.
	 * @param theMovie - the movie to be exported
	 * @param theTrack - a specific track identifier, or null for whole movie
	 */
	public boolean validate(Movie theMovie, Track theTrack) throws StdQTException
	{
		byte[]	valid = new byte[1];
		StdQTException.checkError(MovieExportValidate(_ID(), ID(theMovie), ID(theTrack), valid));
		// Any nonzero byte means the movie is valid; a native error throws instead of returning
		// false.
		return(valid[0] == 0) ? false : true;
	}

	/**
	   Returns the current export settings in an AtomContainer.
	*/
	public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException
	{
		return AtomContainer.fromMovieExporter(this);
	}

	/**
	   Sets the export settings from an AtomContainer.
	*/
	public void setExportSettingsFromAtomContainer(AtomContainer theSettings) throws StdQTException
	{
		StdQTException.checkError(MovieExportSetSettingsFromAtomContainer(_ID(), ID(theSettings)));
	}

	/**
	   Gets the file name extension that this movie exporter likes to use.
	   The file name extension is returned as a integer.
	*/
	public final int getExportFileNameExtension() throws StdQTException
	{
		int[]	extension = new int[1];
		StdQTException.checkError(MovieExportGetFileNameExtension(_ID(), extension));
		return extension[0];
	}

	/**
	   Gets the short version of the file type of the media that this
	   movie exporter exports
	*/
	public final String getExportShortFileTypeString() throws StdQTException
	{
		// 256 bytes holds the largest Pascal string: one length byte of at most 255 followed by up
		// to 255 characters, read from offset 0.
		byte[]	typeString = new byte[256];
		StdQTException.checkError(MovieExportGetShortFileTypeString(_ID(), typeString));
		return QTUtils.PString2String(typeString, 0);
	}

	/**
	   Gets the media type that this movie exporter uses as input.
	 */
	public final int getExportSourceMediaType() throws StdQTException
	{
		int[]	mediaType = new int[1];
		StdQTException.checkError(MovieExportGetSourceMediaType(_ID(), mediaType));
		return mediaType[0];
	}

	protected void _dispose() throws QTException
	{
		try
		{
			// The progress proc is cleared in native code before the closure is released, so no
			// callback can reach a freed dispatcher; a QTNullPointerException is ignored so the
			// cleanup below still runs.
			MovieExportSetProgressProc(_ID(), 0, 0);
		}
		catch (QTNullPointerException e)
		{
		}

		progUPP.cleanupMethodClosure();
		// With progUPP cleared, a later setProgressProc skips the cleanup step.
		progUPP = null;
	}

	private static native int MovieExportToHandle(int id, int dataHandle, int theMovie, int theTrack, int starttime, int settingsFlags);

	private static native int MovieExportToDataRef(int id, int dataRef, int dataRefType, int theMovie, int theTrack, int starttime, int settingsFlags);

	private static native int MovieExportGetAuxiliaryData(int id, int dataH, int[] movieExportAuxDataType);

	private static native int MovieExportSetProgressProc(int id, int proc, int refcon);

	private static native int MovieExportSetSampleDescription(int id, int movieExportDescription, int descriptionType);

	private static native int MovieExportDoUserDialog(int id, int theMovie, int theTrack, int starttime, int settingsFlags, byte[] userCanceledPtr);

	private static native int MovieExportGetCreatorType(int id, int[] creatorType);

	private static native int MovieExportValidate(int id, int theMovie, int theTrack, byte[] valid);

	private static native int MovieExportSetSettingsFromAtomContainer(int id, int settings);

	private static native int MovieExportGetFileNameExtension(int id, int[] extension);

	private static native int MovieExportGetShortFileTypeString(int id, byte[] fileType);

	private static native int MovieExportGetSourceMediaType(int id, int[] sourceMediaType);

	private static native int MovieExportToFile(int id, byte[] fsspec, int theMovie, int theTrack, int starttime, int settingsFlags);
}
