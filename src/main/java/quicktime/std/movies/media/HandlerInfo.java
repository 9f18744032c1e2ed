package quicktime.std.movies.media;

/**
 * HandlerInfo is just a structure for storing information about media handlers.
 *
 * @see VideoMediaHandler
 */
public class HandlerInfo {
	/**
	 * Plain mutable record. Fields are public and unchecked, and name may be null.
	 */
	public int    subType;
	public String name;
	public int    manufacturerID;

    /**
     * Creates a <code>HandlerInfo</code> structure with the information specified.
     */
    public HandlerInfo(int subType, String name, int manufacturerID) {
        this.subType        = subType;
        this.name           = name;
        this.manufacturerID = manufacturerID;
    }
}
