/*
 * Holds time code data for one frame: a frame number and a TimeCodeDef, the time given either as a
 * TimeCodeTime or as a packed counter, and an optional user data handle. The no-argument
 * constructor starts with an empty definition and time and a zero counter. The two other
 * constructors each fill one of the two time forms.
 */
package quicktime.std.qtcomponents;

import quicktime.util.QTHandleRef;

public final class TimeCodeInfo {
    /**
     * A convenience constructor
     */
    public TimeCodeInfo() {
        this.frameNumber = 0;
        this.definition = new TimeCodeDef();
        this.time = new TimeCodeTime();
        counter = 0;
        this.userData = null;
    }

    /**
     * A convenience constructor
     */
    public TimeCodeInfo(
            int frameNumber, 
            TimeCodeDef definition, 
            TimeCodeTime time, 
            QTHandleRef userData) {
        this.frameNumber = frameNumber;
        this.definition = definition;
        this.time = time;
        counter = 0;
        this.userData = userData;
    }

    /**
     * A convenience constructor
     */
    public TimeCodeInfo(
            int frameNumber, 
            TimeCodeDef definition, 
            int counter, 
            QTHandleRef userData) {
        this.frameNumber = frameNumber;
        this.definition = definition;
        // In this form the time is left null and the counter carries the value instead.
        this.time = null;
        this.counter = counter;
        this.userData = userData;
    }
    
	/**
	 * Calls toString on definition, while a null time is concatenated and prints as "null".
	 */
	public String toString() {
		return ""
			+ getClass().getName()
			+ "["
			+ "frameNumber=" + frameNumber
			+ "definition=" + definition.toString()
			+ "time=" + time
			+ "counter=" + counter
			+ "]";
	}

	public int frameNumber;
	public TimeCodeDef definition;
	public TimeCodeTime time;			// time is valid if
	public int counter;				// counter is zero, otherwise counter is valid
	public QTHandleRef userData;
}
