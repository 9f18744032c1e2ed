/*
 * Compresses frames drawn into a QDGraphics and appends them as samples to a new video track of a
 * movie, or only compresses them in preflight mode. Callers set a movie, a callback and
 * compression settings; addedToSource then builds the compression sequence and output buffer.
 * recordMode sets how many frames to take, and each frameReady call compresses one frame. After
 * the last frame the media is inserted into the track and the callback's finish runs on a new
 * thread.
 */
package quicktime.app;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class RecordMovie {
	private QDGraphics gw;
	private QTHandle imageHandle;
	private RawEncodedImage compressedImage;
	private VideoMedia vidMedia;
	private int recordFrames, currentRecordFrame;
	private CSequence seq;
	private ImageDescription recDesc;
	private Track vidTrack;
	
	private RecordMovieCallback cb;
	private boolean doAsync;
	private Movie mov;
	private Runnable cbThread;
	
	private boolean inPreflightMode = false, recording = false;
	private QDRect gwRect;
	/**
	 * scale works as frames per second: it multiplies the seconds in recordMode and divides the
	 * 600 media time scale for each sample's duration.
	 */
	private int scale, spatialQuality, temporalQuality, keyFrameRate, codecType;
	private CodecComponent codec;
		
	public RecordMovie() throws QTException { this(null, null); }
	public RecordMovie(Movie m, RecordMovieCallback cb) throws QTException { this(m, cb, null); }
	public RecordMovie(Movie m, final RecordMovieCallback cb, QDRect gwRect) throws QTException {
		this.gwRect = gwRect;
		setMovie(m, cb);
	}
	
	public void setMovie(Movie m, final RecordMovieCallback cb) throws QTException {
		if (recording) throw new QTAppException("Can't reset movie whilst recording");
		mov = m;
		this.cb = cb;
		// The Runnable reads the cb field when it runs, so it reports to whichever callback is set
		// at that moment.
		if (this.cb != null)
			cbThread = new Runnable() { public void run() { if (RecordMovie.this.cb != null) RecordMovie.this.cb.finish(mov); }};
	}
	
	public void setCompressionSettings(int scale, int spatialQuality, int temporalQuality, int keyFrameRate, int codecType, CodecComponent codec) throws QTException {
		this.scale = scale;
		this.spatialQuality = spatialQuality;
		this.temporalQuality = temporalQuality;
		this.keyFrameRate = keyFrameRate;
		this.codecType = codecType;
		this.codec = codec;
	}
	
	public void addedToSource(QDGraphics dstGWorld) throws QTException {
		if (recording) throw new QTAppException("Can't reset parameters once recording has begun");
		if (!inPreflightMode && (mov == null || cb == null)) throw new QTAppException("Must specify a movie and the callback class before recording");
		if (codec == null) throw new QTAppException("Must set compression settings before record or preflight can be done");
		// A rectangle given at construction wins; otherwise the destination's whole port is
		// captured, and the value is kept for later recordings.
		if (gwRect == null) gwRect = dstGWorld.getPortRect();
		gw = dstGWorld;
		
		// cleanup clears vidTrack, so each recording gets a fresh track; preflight adds none.
		if (vidTrack == null && !inPreflightMode) addNewTrack();
				
		seq = new CSequence(gw, gwRect, gw.getPixMap().getPixelSize(), codecType,
				codec, spatialQuality, temporalQuality, keyFrameRate,
				null, 0);
		recDesc = seq.getDescription();

		int recSize = QTImage.getMaxCompressionSize(gw, gwRect, gw.getPixMap().getPixelSize(), spatialQuality, codecType, codec);

		// Sized for the worst-case compressed frame, so any frame fits; the handle is locked
		// before it is wrapped as the buffer that compressFrame fills and addSample reads.
		imageHandle = new QTHandle(recSize, true);
		imageHandle.lock();
		compressedImage = RawEncodedImage.fromQTHandle(imageHandle);

		if (!inPreflightMode) vidMedia.beginEdits();

		// In preflight, recording stays false, so frameReady only compresses and stores nothing.
		recording = !inPreflightMode;
	}
	
	public synchronized void setPreflighting(boolean b) throws QTException {
		if (recording) throw new QTAppException("Can't set preflighting whilst recording");
		inPreflightMode = b;
	}
	
	public boolean isPreflighting() { return inPreflightMode; }
	
	public synchronized void recordMode(int nSecs) throws QTException {
		if (mov == null) throw new QTAppException("Can't go to record mode without first specifying a movie");

		currentRecordFrame = 1;
		inPreflightMode = false;
		recordFrames = nSecs * scale;
		// If a destination is already attached, setup runs again now; otherwise it waits for
		// addedToSource.
		if (gw != null && !recording) addedToSource(gw);
	}
	
	public void abortRecording() throws QTException {
		if (recording) {
			vidMedia.endEdits();
			cleanup();
			recording = false;
		}
	}
	
	public synchronized boolean frameReady() throws QTException {
		if (inPreflightMode) {
			seq.compressFrame(gw, gwRect, StdQTConstants.codecFlagUpdatePrevious, compressedImage);
			return true;
		}
		
		// Example: scale 30 and recordMode(2) give 60 frames; calls 1 to 60 pass this test, and
		// after the 60th the counter is 61, so that call finishes the movie. Each sample lasts
		// 600/30 = 20 units, a thirtieth of a second.
		if (recording && (currentRecordFrame++ <= recordFrames)) {
			CompressedFrameInfo cfInfo = seq.compressFrame(gw, gwRect, StdQTConstants.codecFlagUpdatePrevious, compressedImage);
			// a non-zero similarity marks the sample as not being a key frame
			boolean notSync = cfInfo.getSimilarity() != 0;
			vidMedia.addSample(imageHandle, 0, cfInfo.getDataSize(), 600/scale, recDesc, 1, notSync ? 1 : 0);
			if (currentRecordFrame > recordFrames) {
				cleanupMovie();
				recording = false;
				new Thread(cbThread).start();
				return false;
			}
			return true;
		}
		
		// Reached when not recording or past the frame count; references are dropped and false is
		// returned.
		cleanup();
		return false;
	}
	
	private void cleanupMovie() throws QTException {
		vidMedia.endEdits();
		// Places the whole media duration at the start of the track at normal rate.
		vidTrack.insertMedia(0, 0, vidMedia.getDuration(), 1.0f);
		cleanup();
	}
	
	private void cleanup() {
		vidTrack = null;
		vidMedia = null;
		compressedImage = null;
		imageHandle = null;
		gw = null;
	}
	
	private void addNewTrack() throws QTException {
		if (mov == null) throw new QTAppException("Can't add a Track without movie being specified");
		if (vidTrack != null) throw new QTAppException("Can't alter movie while current movie is being recorded");
		vidTrack = mov.addTrack(gwRect.getWidth(), gwRect.getHeight(), 0);
		vidMedia = new VideoMedia(vidTrack, 600);
	}
}
