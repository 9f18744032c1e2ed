package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;
import quicktime.util.QTHandleRef;

/**
 * I represent the media of a track: the reference to the samples that
 * the track plays. A media is owned by its track. Subclasses know the
 * kind of media data and its handler.
 */
public abstract class Media extends QTObject implements QuickTimeLib
{
	static
	{
		// On Win32 the natives are linked by JDirectLinker when the class loads. Elsewhere this
		// block does nothing.
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(Media.class);
		}
	}

	/**
	 * Returns the media of the given track, as the subclass that fits the
	 * media's type.
	 *
	 * @param t
	 *            The track whose media is returned.
	 * @return
	 *            The track's media, or null if it has none.
	 */
	public static Media getTrackMedia(Track t) throws QTException
	{
		int m = GetTrackMedia(QTObject.ID(t));
		// GetTrackMedia reports failure only through GetMoviesError, which is checked before the
		// zero test.
		StdQTException.checkError(GetMoviesError());
		// A zero media ID means the track has no media. No further toolbox call is made in that
		// case.
		if (m == 0)
			return null;
		int[] mediaType = new int[1];
		// Only the media type is used. The name buffer and the manufacturer array are filled and
		// then dropped.
		GetMediaHandlerDescription(m, mediaType, new byte[256], new int[1]);
		StdQTException.checkError(GetMoviesError());
		// Types with a subclass of their own map here. Every other type becomes AnyMedia, which
		// keeps the type so it can choose its handler and description classes.
		switch (mediaType[0]) {
		case 1986618469: // 'vide'
			return new VideoMedia(m, t);
		case 1936749172: // 'sprt'
			return new SpriteMedia(m, t);
		case 1953325924: // 'tmcd'
			return new TimeCodeMedia(m, t);
		default:
			return new AnyMedia(m, t, mediaType[0]);
		}
	}

	/**
	 * Creates a new media of the given type in the track.
	 *
	 * @param t
	 *            Track to contain the media.
	 * @param mediaType
	 *            Type of the media.
	 * @param timeScale
	 *            Time scale of the media.
	 * @param dataRef
	 *            Where the media data is stored; null for the movie's file.
	 */
	Media(Track t, int mediaType, int timeScale, DataRef dataRef) throws QTException
	{
		// allocate runs before QTObject is built, so a failed NewTrackMedia throws and leaves no
		// Media.
		super(allocate(t, mediaType, timeScale, dataRef), t);
	}

	/**
	 * Wraps the existing media m of the track.
	 */
	Media(Track t, int m)
	{
		super(m, t);
	}

	private static int allocate(Track t, int mediaType, int timeScale, DataRef dataRef) throws StdQTException
	{
		// With no dataRef, the type passed is 0.
		int m = NewTrackMedia(QTObject.ID(t), mediaType, timeScale, QTObject.ID(dataRef), dataRef == null ? 0 : dataRef.getType());
		StdQTException.checkError(GetMoviesError());
		return m;
	}

	abstract SampleDescription makeDescription() throws QTException;

	abstract MediaHandler makeHandler(int h, Object toHang) throws StdQTException;

	/**
	 * Returns the QuickTime media handler of this media.
	 */
	final int getNativeMediaHandler() throws StdQTException
	{
		int h = GetMediaHandler(_ID());
		StdQTException.checkError(GetMoviesError());
		return h;
	}

	/**
	 * Copies the sample description at the index into sd.
	 */
	final void getNativeSampleDescription(int index, SampleDescription sd) throws StdQTException
	{
		// The native fills the handle of sd in place. GetMoviesError is the only sign of a bad
		// index.
		GetMediaSampleDescription(_ID(), index, QTObject.ID(sd));
		StdQTException.checkError(GetMoviesError());
	}

	/**
	 * Returns the media handler of this media, of the class that fits its kind.
	 */
	public final MediaHandler getHandler() throws StdQTException
	{
		// This media is passed as toHang to the handler it makes.
		return makeHandler(getNativeMediaHandler(), this);
	}

	/**
	 * Returns the sample description at the index (from 1), of the class that
	 * fits the media's kind.
	 */
	public final SampleDescription getSampleDescription(int index) throws QTException
	{
		// The description is made empty by the subclass and then filled from the media.
		SampleDescription sd = makeDescription();
		getNativeSampleDescription(index, sd);
		return sd;
	}

	/**
	 * Starts a media editing session: samples can then be added.
	 */
	public final void beginEdits() throws StdQTException
	{
		StdQTException.checkError(BeginMediaEdits(_ID()));
	}

	/**
	 * Ends the media editing session started with beginEdits.
	 */
	public final void endEdits() throws StdQTException
	{
		StdQTException.checkError(EndMediaEdits(_ID()));
	}

	/**
	 * Adds samples to the media.
	 *
	 * @param data
	 *            Handle holding the sample data.
	 * @param dataOffset
	 *            Offset of the data in the handle.
	 * @param dataSize
	 *            Number of bytes of sample data.
	 * @param durationPerSample
	 *            Duration of each sample, in the media's time scale.
	 * @param sampleDesc
	 *            Description of the samples.
	 * @param numberOfSamples
	 *            Number of samples in the data.
	 * @param sampleFlags
	 *            Flags of the samples.
	 * @return
	 *            The media time at which the samples were added.
	 */
	public final int addSample(QTHandleRef data, int dataOffset, int dataSize, int durationPerSample,
			SampleDescription sampleDesc, int numberOfSamples, int sampleFlags) throws StdQTException
	{
		int[] sampleTime = new int[1];
		// sampleFlags is cast to short, so only its low 16 bits reach the toolbox. For example,
		// 0x10001 arrives as 1.
		StdQTException.checkError(AddMediaSample(_ID(), QTObject.ID(data), dataOffset, dataSize, durationPerSample,
				QTObject.ID(sampleDesc), numberOfSamples, (short) sampleFlags, sampleTime));
		// The native writes the media time of the added samples into element 0.
		return sampleTime[0];
	}

	/**
	 * Returns the duration of the media, in its time scale.
	 */
	public final int getDuration() throws StdQTException
	{
		int d = GetMediaDuration(_ID());
		StdQTException.checkError(GetMoviesError());
		return d;
	}

	/**
	 * Returns the number of samples in the media.
	 */
	public final int getSampleCount() throws StdQTException
	{
		int n = GetMediaSampleCount(_ID());
		StdQTException.checkError(GetMoviesError());
		return n;
	}

	/**
	 * A media of a type that has no subclass of its own: its handler and
	 * descriptions are of the classes that fit its type.
	 */
	private static final class AnyMedia extends Media
	{
		/**
		 * The media type is kept so that makeDescription and makeHandler can choose by it.
		 */
		private final int type;

		AnyMedia(int m, Track t, int type)
		{
			super(t, m);
			this.type = type;
		}

		SampleDescription makeDescription() throws QTException
		{
			switch (type) {
			case 1936684398: // 'soun'
				return new SoundDescription(0);
			case 1952807028: // 'text'
				return new TextDescription();
			default:
				return new SampleDescription(0);
			}
		}

		MediaHandler makeHandler(int h, Object toHang)
		{
			// More types have a handler class than a description class. MPEG and qd3d media get
			// their own handlers but a plain SampleDescription.
			switch (type) {
			case 1936684398: // 'soun'
				return new SoundMediaHandler(h, toHang);
			case 1952807028: // 'text'
				return new TextMediaHandler(h, toHang);
			case 1297106247: // 'MPEG'
				return new MPEGMediaHandler(h, toHang);
			case 1902392164: // 'qd3d'
				return new ThreeDMediaHandler(h, toHang);
			default:
				return new MediaHandler(h, toHang);
			}
		}
	}

	// ------------------------------------------------------------
	// private methods
	// ------------------------------------------------------------

	private static native short GetMoviesError();

	private static native int NewTrackMedia(int track, int mediaType, int timeScale, int dataRef, int dataRefType);

	private static native int GetTrackMedia(int track);

	private static native void GetMediaHandlerDescription(int media, int[] mediaType, byte[] creatorName, int[] creatorManufacturer);

	private static native int GetMediaHandler(int media);

	private static native void GetMediaSampleDescription(int media, int index, int descH);

	private static native short BeginMediaEdits(int media);

	private static native short EndMediaEdits(int media);

	private static native short AddMediaSample(int media, int dataIn, int inOffset, int size, int durationPerSample,
			int sampleDescriptionH, int numberOfSamples, short sampleFlags, int[] sampleTime);

	private static native int GetMediaDuration(int media);

	private static native int GetMediaSampleCount(int media);
}
