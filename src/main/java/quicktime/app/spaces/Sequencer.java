package quicktime.app.spaces;

/**
 * Concrete implementations of this class model a sequence of data items.
 */
public abstract class Sequencer {

    //========================================================
   
    private int looping = kNoLooping;
    /**
     * 1-based; valid frames run from 1 to size().
     */
    private int mCurrentFrame = kFirstFrame;
    /**
     * Only kLoopPalindrome reads this direction; the other styles always step forwards.
     */
    private boolean forwards = true;
    //========================================================
    
    /** 
     * No looping: when the sequencer is in the final position, further
     * calls to setFrameNext() cause no action.  Similarly, if the sequencer 
     * is in the first position, further calls to setFramePrevious() cause 
     * no action.
     */
    public static final int kNoLooping = 0;
    
    /** 
     * Loop forwards: if positioned at the end of the sequence, 
     * calls to setFrameNext() cause the sequencer to start again 
     * at the first item.  If positioned at the beginning, calling
     * setFramePrevious() results in the final item in the sequence 
     * being set.
     */
    public static final int kLoopForwards = 1;
    
    /** 
     * Loop palindrome: if positioned at the end of the sequence, 
     * calls to setFrameNext() cause the sequencer to progress 
     * through the items in reverse order until it is again at the 
     * beginning of the sequence.  This becomes a normal loop again 
     * at that point.  Similarly if the sequencer is positioned at 
     * the beginning of a "sequence", setFramePrevious() causes the 
     * next item in the forwards order to be set. 
     */
    public static final int kLoopPalindrome = 2;
    
    //========================================================
    
    /** Directive to use the last frame on the sequence. */
    public static final int kLastFrame = -1;
    /** Directive to use the first frame on the sequence. */
    public static final int kFirstFrame = 1;

    //========================================================
    
    /**
     * Set a looping style.  Valid values include 
     * kNoLooping;
     * kLoopForwards;
     * kLoopPalindrome;
     */
    public void setLooping (int loop) {
    	looping = loop;
    	// Forward looping always steps forwards. Switching to palindrome keeps the direction last
    	// used.
    	if (looping == Sequencer.kLoopForwards)
    		forwards = true;
    }

    /**
     * Return the current looping style.
     */
    public int getLooping () { return looping; }

    //========================================================
    
    /**
     * Return the size of the sequence of items that this Sequencer 
     * holds.  Each time this method is called, it must return an 
     * accurate "current" value, reflecting the size after the most 
     * recent additions or removals from the data sequence.
     */
    public abstract int size ();
    
    /**
     * Return the 1-based index to the currently active item in the data sequence.
     */
    public int getCurrentFrame() {
    	// Clamps after the sequence shrinks: a stored 5 with size() of 3 becomes 3. When the two
    	// are equal, setCurrentFrame stores the same value again.
    	if (mCurrentFrame >= size())
    		setCurrentFrame(mCurrentFrame);
        return mCurrentFrame;
    }
    
    /**
     * Allows orderly access to each item in the data sequence held by this object.
     * The sequence is indexed from 1 to <b>size()</b>, where the value of 1 
     * corresponds to the first item in the sequence.
     */
    public void setCurrentFrame (int index) {
    	
        // Indices past the end and 0 act as one step off either end. The first such step only pins
        // the frame to that end. A step made while already there applies the looping style.
        int imax = size();
    	
        // if the index value is -1, use the final frame,
        if (index == kLastFrame) {
        	mCurrentFrame = imax;
        	return;
        }
    	
        // otherwise, if index > maxValue,
        if (index > imax) {
        	// make sure we're at the end,
        	if (mCurrentFrame != imax) mCurrentFrame = imax;
        	else {	// we're at the end of the sequence,
        		// apply the looping style.
        		switch (looping) {
        			case kNoLooping: break;	// we're pinned at imax, so do nothing
        			case kLoopForwards: mCurrentFrame = 1; break;	// wrap around to the first item
        			case kLoopPalindrome: mCurrentFrame--; forwards = false; break;	// move to next backwards item
        		}
        	}
        	return;
        }

        // ++++++++++++++++++++++++++++++++++++++
        // if the index value is 0, use the first frame,
        if (index == 0) {
        	// make sure we're not at the beginning,
        	if (mCurrentFrame != kFirstFrame) mCurrentFrame = kFirstFrame;
        	else {	// we're at the beginning,
        		// apply the looping style.
        		switch (looping) {
        			case kNoLooping: break;	// we're pinned at kFirstFrame, so do nothing
        			case kLoopForwards: mCurrentFrame = imax; break;	// wrap around to the last item
        			case kLoopPalindrome: mCurrentFrame++; forwards = true; break;	// move to next forwards item
        		}
        	}
        	return;
        }
        
        // otherwise, use the argument as the current frame index.
        mCurrentFrame = index;
    }
    
    /**
     * Set the current frame to be the next element in the sequence.
     */
    public void setFrameNext() {
    	int next;
    	// Palindrome example with size() 3: frames go 1,2,3,2,1,2. Stepping past 3 asks for 4,
    	// which setCurrentFrame turns into 2 and a backwards direction.
    	if (looping == Sequencer.kLoopPalindrome)
    		next = (forwards) ? mCurrentFrame + 1 : mCurrentFrame - 1;
    	else
    		next = mCurrentFrame + 1;
    	
    	setCurrentFrame(next);
    }

    /**
     * Set the current frame to be the previous element in the sequence.
     */
    public void setFramePrevious() {
    	boolean fwds;
    	int prev;
    	if (looping == Sequencer.kLoopPalindrome) {
    		fwds = forwards;
    		if (fwds) {
    			prev = mCurrentFrame - 1;
    			if (prev < kFirstFrame) fwds = false;
    		} else {
    			prev = mCurrentFrame + 1;
    			if (prev > size()) fwds = true;
    		}
    		setCurrentFrame(prev);
    		// Reassigned after setCurrentFrame, replacing any direction it set at either end with
    		// the one computed above.
    		forwards = fwds;
    	} else {
    		prev = mCurrentFrame - 1;
    		setCurrentFrame(prev);
    	}
    }


    public String toString() {
        return getClass().getName()+"[size="+size()+"]";
    }
}
