package quicktime.std.sg;

/**
 * Record to hold information about a SGOutput
 * @see SGOutput
 */

public class SGOutputInfo{

    /**
     * Only built inside the package; the fields are public and can be changed afterward.
     */
    SGOutputInfo(int dataRef,int dataRefType){
        this.mDataRef = dataRef;
        this.mDataRefType = dataRefType;
    }
    
    /**
     * Handle to the output data reference.
     */
    public int mDataRef;
    
    /**
     * Type of the data reference.
	*/
    public int mDataRefType;
    
}
