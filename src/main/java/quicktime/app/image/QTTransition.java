package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.ImageSequenceDataSource;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.util.EncodedImage;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/**
 * A QTTransition is used for mixing or blending two sources: "A" is called
 * the <em>sourceImage</em> and "B" is called the <em>destinationImage</em>.
 * @see quicktime.app.image.QTFilter
 */
public class QTTransition extends QTFilter {
	/**
	 * A convenience for passing around the destination image.
	 */
	ImageSpec destImage;
	
	/**
	 * Create a QTTransition with a 0x0 size.
	 */
	public QTTransition() throws QTException { this(new Dimension(0,0)); }
	
	/**
	 * Create a QTTransition for images up to the specified size
	 * @param size The maximum dimensions for source images.
	 */
	public QTTransition(Dimension size) throws QTException {
		// Two sources, A and B. Field initialisers have run by now, so setFramesPerSecond sees the
		// 2000 ms default: 2000/1000*20 + 0.5 = 40.5 gives 40 frames.
		super(2, size);
		setFramesPerSecond(20);
		currentFrame = 0;
	}

	private int srcB = QTUtils.toOSType("srcB");

	/** Destination image description */
	private ImageDescription id2;

	/** Destination image data source */
	private ImageSequenceDataSource ids2;
	
	/** Destination image data */
	private EncodedImage ei2;
	
	/** The total effect duration in milliseconds. */
	private int mEffectDuration = 2000;
	
	/** Whether the effect plays for a fixed duration (true)
	 * or a fixed number of frames (false).
	 */
	private boolean mDoTime = true;
	
	private int fps;

	private boolean doProfile = false;
	private long profileTime;
	private int framesRendered;
	/**
     * Set the effect to the given effect description.  It will use all of the source and destination images for
     * future rendering.  A null effect clears the current one.
     *
	 * @param effectSample AtomContainer holding the effect description
     * @see quicktime.app.image.ImageSpec
	 */
	public void setEffect(AtomContainer effectSample) throws QTException {
		// A null sample releases the lock taken on the previous one and clears the sequence.
		if (effectSample == null) {
			effectSamplePtr = null;
			if (this.effectSample != null)
				this.effectSample.unlock();
			this.effectSample = null;
			this.effectSequence = null;
			return;
		}
		if (this.effectSample != null)
			this.effectSample.unlock();
		this.effectSample = effectSample;
		
		// 1936876320 is the 'src ' atom type
		Atom parent = Atom.kParentIsContainer;
		// Every existing 'src ' child is removed, always at index 1 because the remaining ones
		// shift down after each removal.
		int count = this.effectSample.countChildrenOfType(parent, 1936876320);
		for (int i = 0; i < count; i++)
			this.effectSample.removeAtom(this.effectSample.findChildByIndex_Atom(parent, 1936876320, 1));

		// Make sure the effectsample contains the approp trackID
		this.effectSample.insertChild(parent, 1936876320, 1, 0, EndianOrder.flipNativeToBigEndian32(srcA));
		this.effectSample.insertChild(parent, 1936876320, 2, 0, EndianOrder.flipNativeToBigEndian32(srcB));

		// Set our effectDes.subtype from the 'what' atom (2003329396)
		Atom decAtom = this.effectSample.findChildByID_Atom(parent, 2003329396, 1);

		// The sample stays locked while its data is in use; the lock is released only when a later
		// setEffect replaces or clears it.
		this.effectSample.lock();
		AtomData data = this.effectSample.getAtomData(decAtom);
		// The effect subtype comes from the first 'what' atom, flipped back from big-endian.
		effectDesc.setCType (EndianOrder.flipBigEndianToNative32(data.getInt(0)));
			
		effectSamplePtr = RawEncodedImage.fromQTPointer(this.effectSample.toQTPointer());

		// send the effect description to the Image Compressor
		setUpSequence();
	}

    /**
      * @param destImage The destination image.
	*/
	public void setDestinationImage(ImageSpec destImage) throws QTException {
		// A null destination clears only the image and description; no sequence is set up.
		this.destImage = destImage;
		
		if (this.destImage != null) {
			this.ei2 = this.destImage.getImage();
			this.id2 = this.destImage.getDescription();
			setUpSequence();
		}
		else {
			this.ei2 = null;
			this.id2 = null;
		};
	}
	
    /**
     * Get the destination source.
     *
     * @return   The spec containing the destination image.
     * @see      quicktime.app.image.ImageSpec
     */
	public ImageSpec getDestinationImage() {
		return this.destImage;
	}
	
	protected synchronized boolean setUpSequence() throws QTException {
		// Without a destination there is nothing to feed srcB, so no sequence is built.
		if (this.destImage == null) {
			return false;
		}
		if (super.setUpSequence()) {
			this.ids2 = new ImageSequenceDataSource(this.effectSequence, srcB, 1, this.id2);
			this.ids2.setSourceData(this.ei2);
			return true;
		}
		return false;
	}
	
	/**
	 * Render the effect frames using the given source images.
	 * doEffect is <em>not</em> asynchronous.
	 */
	public synchronized void doTransition() throws QTException {
		if (this.effectSequence == null)
			return;
		_doEffect();		// Do Effect does not yield until done!
		// After a run the roles swap, so the next call blends back from B to A.
		swapImages();	// Buffers swapped
		return;
	}
	
    /**
      * swap purposes of source and destination --
      *       <em>A+B</em> becomes <em>B+A</em>
      */
	public void swapImages() throws QTException {
		ImageSpec temp = this.sourceImage;
		this.sourceImage = this.destImage;
		this.destImage = temp;
		
		EncodedImage etmp = this.sourceEncodedImage;
		this.sourceEncodedImage = this.ei2;
		this.ei2 = etmp;
		
		ImageDescription itmp = this.sourceDescription;
		this.sourceDescription = this.id2;
		this.id2 = itmp;
		
		// Each data source is tied to its description, so both are disposed and rebuilt for the
		// swapped images; this needs a sequence already set up.
		sourceDataSource.dispose();
		sourceDataSource = new ImageSequenceDataSource(this.effectSequence, srcA, 1, this.sourceDescription);
		sourceDataSource.setSourceData(this.sourceEncodedImage);
		
		ids2.dispose();
		ids2 = new ImageSequenceDataSource(this.effectSequence, srcB, 1, this.id2);
		ids2.setSourceData(this.ei2);
	}
	
    /**
      * Sets the total transition time in <em>frames</em>
      */
	public synchronized void setFrames(int frames) throws QTException {
		// The frame count is at least 1 and the duration follows from it: 30 frames at 20 fps
		// gives 1500 ms.
		mNumberOfFrames = (frames < 1) ? 1 : frames;
		mEffectDuration = (int)((float)mNumberOfFrames/getFramesPerSecond() * 1000.0f + 0.5);
		if (mEffectDuration < 1) mEffectDuration = 1;
		this.ft.setScale(mNumberOfFrames);
		this.ft.setDuration(mNumberOfFrames);
		this.ft.setVirtualDuration(mNumberOfFrames);
		if (this.currentFrame > mNumberOfFrames) 
			this.currentFrame = mNumberOfFrames;
	}
	
    /**
      * Sets the speed of the effect running <em>at normal speed</em> in <em>frames per second</em>.  
      * Automatically adjusts the number of frames to keep the effect length the same.
      */
	public void setFramesPerSecond(int fps) throws QTException {
		// Keeps the duration and recomputes frames: 2000 ms at 20 fps gives 40. Unlike setTime
		// there is no lower bound of 1 here.
		mNumberOfFrames = (int)((float)mEffectDuration/(float)1000.0*fps + 0.5f);
		this.ft.setScale(mNumberOfFrames);
		this.ft.setDuration(mNumberOfFrames);
		this.ft.setVirtualDuration(mNumberOfFrames);
		if (this.currentFrame > mNumberOfFrames) 
			this.currentFrame = mNumberOfFrames;
     	this.ft.setFrameNumber(this.currentFrame);
		// Stored last; the frame count above uses the argument.
		this.fps = fps;
	}

    /**
     * Get the speed of the effect running <em>at normal speed</em> in <em>frames per second</em>.
     *
     * @return   The speed of the effect running <em>at normal speed</em> in <em>frames per second</em>.  
     * @see      #setFramesPerSecond
     */
    public int getFramesPerSecond() {
        return this.fps;
    }

    /**
     * Set the current transition frame --
     *		<li>currentFrame:  starting frame number (1 indexed)
     *		<li>currentFrame cannot exceed mNumberOfFrames or it is set to start on mNumberOfFrames
	 * @param frame the number of the current frame
     */
	public void setCurrentFrame(int frame) {
		// Only the upper bound is enforced.
		this.currentFrame = frame;
		if (this.currentFrame > mNumberOfFrames) 
			this.currentFrame = mNumberOfFrames;
	}

    /**
      * Sets the total transition time in <em>milliseconds</em>
      */
	public synchronized void setTime(int time) throws QTException {
		mEffectDuration = (time < 1) ? 1 : time;
		// 1500 ms at 20 fps gives 30 frames, never fewer than 1.
		mNumberOfFrames = (int)( (double)mEffectDuration/1000.0 * getFramesPerSecond() + 0.5);
		if (mNumberOfFrames < 1) mNumberOfFrames = 1;
		this.ft.setScale(mNumberOfFrames);
		this.ft.setDuration(mNumberOfFrames);
		this.ft.setVirtualDuration(mNumberOfFrames);
		if (this.currentFrame > mNumberOfFrames) 
			this.currentFrame = mNumberOfFrames;
	}
	
    /**
      * Gets the total transition time in <em>milliseconds</em>
      */
	public int getTime() {
		return this.mEffectDuration;
	}	

    /**
      * This variable specifies whether time or frames is the "fixed" quantity
      * mDoTime == true means the effect runs for a fixed number of <em>milliseconds</em> 
      * mDoTime == false means send this number of frames.
      */
	public synchronized void doTime(boolean doIt) {
		mDoTime = doIt;
	}	

    /**
     * Returns a boolean indicating whether time or frames is the "fixed" quantity.
     *
     * @return   	true if time is fixed, false otherwise.
     * @see      #doTime
     */
	public boolean isTime() {
		return mDoTime;
	}
	
	/**
	 * Render the effect frames that blend the source and destination images.
	 */
	private final void _doEffect() throws QTException {
		// Return now if we don't have an effect
		if (this.effectSequence == null)
			return;

		// The caller's frame position and thread priority are restored in the finally block, even
		// on an exception or early return.
		int saveCurrentFrame = this.currentFrame;
		this.currentFrame = 1;
		
		// Raise our priority so we have the processor to ourselves
		Thread currentThread = Thread.currentThread();
		int priority = currentThread.getPriority();
		currentThread.setPriority(Thread.MAX_PRIORITY);
		
		long startTime = System.currentTimeMillis();	
		
		if (doProfile)
			framesRendered = 0;
        
        try {
			// In frame mode frames go out back to back; drawAdvanceCurrentFrame wraps currentFrame
			// to 1 after the last frame, which ends the loop.
			if (!this.isTime()) {
				// FRAME is set. We don't care what the frame rate is, send as fast as possible
				for(this.currentFrame = 1; ; Thread.yield())
					{
					drawAdvanceCurrentFrame();
					if (this.currentFrame == 1)
						break;
					}
			} else {
				// TIME. We must adjust the duration of each frame to meet the desired duration
				float msecsPerFrame, iterationTime;
				int frames, newFrame;
				int remainingTime, lastTime;
				msecsPerFrame = 0.0f;	// Starting msecs per frame = 0
				iterationTime = 0.0f;
				
				long iterationStartTime, iterationEndTime;
					
				drawAdvanceCurrentFrame();		// Do the first Frame
				
				// A one-frame effect is finished after the first draw.
				if (this.mNumberOfFrames <= 1) {
					if (doProfile)
						profileTime = System.currentTimeMillis() - startTime;
					return;
				}
				
				iterationStartTime = iterationEndTime = 0; //Initialize iteration times

				for(;;) {
					/* Track how long it takes to decompress the sample */
					iterationStartTime = System.currentTimeMillis();
					newFrame = this.currentFrame;
					drawAdvanceCurrentFrame();

					// if that was the last frame, we are done
					if (this.currentFrame >= this.mNumberOfFrames) {
						// Reaching mNumberOfFrames here means the final frame has not been drawn
						// yet, so it is drawn before leaving.
						if (newFrame != this.mNumberOfFrames)
							drawAdvanceCurrentFrame();
						break;
					}
		
					// Otherwise calculate how long to wait by
					// subtracting how long it took to render the frame
					iterationEndTime = System.currentTimeMillis();
					iterationTime = iterationEndTime - iterationStartTime;

					lastTime = (int)(iterationEndTime - startTime);
					remainingTime = mEffectDuration - lastTime;
					
					// If the time for all the frames exceeds mEffectDuration, that's cool.
					// We should just get out of here as soon as possible -- next frame.
					if (remainingTime <=0) {
						// Out of time: jump to the final frame so the transition still ends on it.
						this.currentFrame = this.mNumberOfFrames;
						drawAdvanceCurrentFrame();
						break;
					}
					
					// Spread the remaining time over the remaining frames: 1000 ms for 20 frames
					// is 50 ms each, so a 30 ms render then sleeps 20 ms.
					frames = this.mNumberOfFrames - this.currentFrame;
					msecsPerFrame = (float)remainingTime/(float)frames;
					float timeLeft = msecsPerFrame - iterationTime;
					if(timeLeft < 0) {						// if we have taken too long to render the average frame
						// A 120 ms render against 50 ms per frame skips round(2.4) = 2 frames.
						float howManyThisTimeAround = iterationTime/msecsPerFrame;
						this.currentFrame += (int)(howManyThisTimeAround + 0.5); // skip that many frames
						if (this.currentFrame >= this.mNumberOfFrames) {
							this.currentFrame = this.mNumberOfFrames;
							drawAdvanceCurrentFrame();
							break;
						}
					} else {
						// An interrupted sleep just renders the next frame early.
						try {
							Thread.sleep((long)(timeLeft));
						} catch (InterruptedException e) {};
					}
				}
				if (doProfile)
					profileTime = System.currentTimeMillis() - startTime;
			}		
		} finally {
        	currentThread.setPriority(priority);
			this.currentFrame = saveCurrentFrame;
        }
		if (doProfile)
			profileTime = System.currentTimeMillis() - startTime;
	}
	public void setProfiled(boolean b) {
		doProfile = b;
	}
	public boolean isProfiled() {
		return doProfile;
	}
	public int profileFramesRendered() {
		// Counts are reported only while profiling; otherwise 0.
		if (!doProfile) return 0;
		return framesRendered;
	}
	public int profileDuration() {
		if (!doProfile) return 0;
		return (int)profileTime;
	}
	// currentFrame starts ==> 1 !!!!!!
	private void drawAdvanceCurrentFrame() throws QTException {
		// currentFrame is 1-based; after drawing it advances and wraps to 1 past mNumberOfFrames.
		this.tb.setValue(this.currentFrame, this.mNumberOfFrames);
		this.ft.setValue(this.currentFrame);
		this.effectSequence.decompressFrameWhen(this.effectSamplePtr, 0, this.ft);
		this.currentFrame++;
		framesRendered++;
		if (this.currentFrame > this.mNumberOfFrames) 
			this.currentFrame = 1;
		return;
	}

}
