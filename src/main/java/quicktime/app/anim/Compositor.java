package quicktime.app.anim;

import java.util.Enumeration;
import java.util.Hashtable;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.app.image.Compositable;
import quicktime.app.image.ImageSpec;
import quicktime.app.image.Transformable;
import quicktime.app.spaces.Protocol;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.Matrix;

/**
 * A SView that composites together Compositable, Protocol.RASTER ImageSpecs.
 */
public class Compositor extends SWCompositor {
    /**
     * Built once when the class loads; a missing ImageSpec class becomes an unchecked
     * QTRuntimeException, so class initialisation fails.
     */
    private static Protocol defaultProtocol = makeP();

    /**
     * Make the default ImageSpec Protocol.RASTER
     */
    private static Protocol makeP() {
			
        try {
            Class t = Class.forName("quicktime.app.image.ImageSpec");
            return new Protocol(t);
        } catch (ClassNotFoundException e) {
            throw new QTRuntimeException(e.getMessage());
        }
    }
    /**
     * Create a new compositor to the given specifications.  Uses
     * default ImageSpec Protocol.RASTER.  Uses default FPS and priority.
     * @param graphics the QDGraphics for the backing store of this surface
     * @param backgroundColor the color for the background of the surface
     */ 
    public Compositor(QDGraphics graphics, QDColor backgroundColor) throws QTException {
	// The shorter constructors default to 10 updates per second, priority 1 and the ImageSpec
	// raster protocol.
	this(graphics, backgroundColor, null, 10, 1, defaultProtocol );
    }
    /**
     * Create a new compositor to the given specifications.  Uses
     * default ImageSpec Protocol.RASTER.  Uses default FPS and priority.
     * @param graphics the QDGraphics for the backing store of this surface
     * @param backgroundColor the color for the background of the surface
     * @param backgroundImage the optional background image for the surface
     */ 
    public Compositor(QDGraphics graphics, QDColor backgroundColor, QDGraphics backgroundImage /* may be null */) throws QTException {
	this(graphics, backgroundColor, backgroundImage, 10, 1, defaultProtocol );
    }
    /**
     * Create a new compositor to the given specifications.  Uses
     * default ImageSpec Protocol.RASTER.
     * @param graphics the QDGraphics for the backing store of this surface
     * @param backgroundColor the color for the background of the surface
     * @param fps the number of updates per second for the surface
     * @param priority the update priority for the surface
     */ 
    public Compositor(QDGraphics graphics, QDColor backgroundColor, int fps, int priority) throws QTException {
	this(graphics, backgroundColor, null, fps, priority, defaultProtocol );
    }
    /**
     * Create a new compositor to the given specifications.  Uses
     * default ImageSpec Protocol.RASTER.
     * @param graphics the QDGraphics for the backing store of this surface
     * @param backgroundColor the color for the background of the surface
     * @param backgroundImage the optional background image for the surface
     * @param fps the number of updates per second for the surface
     * @param priority the update priority for the surface
     */ 
    public Compositor(QDGraphics graphics, QDColor backgroundColor, QDGraphics backgroundImage /* may be null */, int fps, int priority) throws QTException {
	this(graphics, backgroundColor, backgroundImage, fps, priority, defaultProtocol );
    }
    /**
     * Create a new compositor to the given specifications.
     * @param graphics the QDGraphics for the backing store of this surface
     * @param backgroundColor the color for the background of the surface
     * @param backgroundImage the optional background image for the surface
     * @param fps the number of updates per second for the surface
     * @param priority the update priority for the surface
     * @param protocol the protocol that this surface understands
     */ 
    protected Compositor(QDGraphics graphics, QDColor backgroundColor, QDGraphics backgroundImage /* may be null */, int fps, int priority, Protocol protocol) throws QTException {
	super(graphics, backgroundColor, backgroundImage, fps, priority, protocol);
    }
    /**
     * membersTable maps member to sprite and spritesTable maps sprite to member; add and remove
     * must update both so each stays the inverse of the other.
     */
    protected Hashtable membersTable = new Hashtable();
    protected Hashtable spritesTable = new Hashtable();
    
    /**
     * Return an Enumeration of the members of this compositor
     * @return the Enumeration
     */
    public Enumeration members() { return membersTable.keys(); }
    /**
     * Return an Enumeration of the TwoDSprites of this compositor
     * @return the Enumeration
     */
    public Enumeration sprites() { return spritesTable.keys(); }
    /**
     * Is this Compositor empty of members?
     * @see size
     */
    public boolean isEmpty() { return membersTable.isEmpty(); }
    /**
     * Return the TwoDSprite for the given member object in this compositor.
     * @param member the member
     */
    public TwoDSprite getMemberSprite(Object member) {
	// A TwoDSprite added directly is its own member, so a hit in spritesTable returns it without a
	// membersTable lookup.
	if ((member instanceof TwoDSprite) && (spritesTable.containsKey(member))) return (TwoDSprite)member;
	Object s = membersTable.get(member);
	if (s != null) return (TwoDSprite) s;
	return null;
    }
    /**
     * Return the member object for the given TwoDSprite in this compositor.
     * @param twoDSprite the sprite
     */
    public Object getSpriteMember(TwoDSprite twoDSprite) {
	return spritesTable.get(twoDSprite);
    }
    
    /**
     * Add a member object to this compositor at default level.
     * @param member the member
     */
    public boolean addMember(Object member ) throws QTException {
	return addMember(member , 1 /* default layer */, true);
    }
    /**
     * Add a member object to this compositor at given level.
     * @param member the member
     * @param layer the layer
     */
    public boolean addMember(Object member , int layer) throws QTException {
	return addMember(member , layer, true);
    }
    /**
     * Add the given member at given level and visibility.
     * @param member the member object to add to the compositor
     * @param layer the layer for the object
     * @param isVisible the initial visibility for the object
     * @returns true if the added succeeded
     */
    public boolean addMember(Object member, int layer, boolean isVisible) throws QTException {
	// A rejected member returns false; a member already present returns true and keeps its old
	// layer and visibility.
	if (!isAppropriate(member)) return false;
	if (hasMember(member)) return true;
	TwoDSprite twoDSprite = null;
	
	if (member instanceof TwoDSprite) {
	    twoDSprite = (TwoDSprite)member;
	    twoDSprite.setLayer(layer);
	    twoDSprite.setVisible(isVisible);
	} else {
	    // Any member that is not a TwoDSprite is cast to ImageSpec, so a passing isAppropriate
	    // check must imply that type.
	    ImageSpec spec = (ImageSpec)member;
	    GraphicsMode mode = null;
	    // The graphics mode stays null unless the member is Compositable, and a fresh Matrix is
	    // used unless it is Transformable.
	    if (member instanceof Compositable) mode = ((Compositable)member).getGraphicsMode();
	    
	    Matrix matrix = null;
	    if (member instanceof Transformable) matrix =((Transformable) member).getMatrix();
	    else matrix = new Matrix();
	    
	    twoDSprite =  new TwoDSprite(spec, matrix, isVisible, layer, mode);
	}
	// Both tables are filled before postProcessAdd, so lookups made during that call already find
	// the new pair.
	membersTable.put(member, twoDSprite);
	spritesTable.put(twoDSprite, member);
	
	postProcessAdd(member, twoDSprite);
	
	return true;
    }
    /**
     * Get the number of members of the compositor
     */
    public int size() {
	return membersTable.size();
    }
    /**
     * get the lowest layer number in this views compositor
     */
    public int getFrontLayer() throws QTException {
	Enumeration e = sprites();
	// Lower layer numbers are in front; an empty compositor returns Integer.MAX_VALUE.
	int result = Integer.MAX_VALUE;
	while (e.hasMoreElements()) {
	    int val = ((TwoDSprite)e.nextElement()).getLayer();
	    if (val < result) result = val ;
	}
	return result;
    }
    /**
     * get the highest layer number in this views compositor
     */
    public int getBackLayer() throws QTException {
	Enumeration e = sprites();
	// An empty compositor returns Integer.MIN_VALUE.
	int result = Integer.MIN_VALUE;
	while (e.hasMoreElements()) {
	    
	    int val = ((TwoDSprite)e.nextElement()).getLayer();
	    if (val > result) result = val ;
	}
	return result;
    }
    /**
     * remove the member for this compositor
     */
    public void removeMember(Object member) throws QTException {
	// Removing an object that is not a member does nothing.
	if (membersTable.containsKey(member)) {
	    TwoDSprite sprite = (TwoDSprite)membersTable.remove(member);
	    spritesTable.remove(sprite);
	    postProcessRemove(member, sprite);
	}
    }
}
