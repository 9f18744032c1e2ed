package quicktime.std.sg;

/**
 * Record to hold information about a SGOutput
 * @see SGOutput
 */

public class SGOutputInfo{

    SGOutputInfo(int dataRef1,int dataRefType1){
        this.mDataRef = dataRef1;
        this.mDataRefType = dataRefType1;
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
