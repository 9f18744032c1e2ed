package quicktime.app.display;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTException;
import quicktime.app.image.Transformable;
import quicktime.app.spaces.CollectionController;
import quicktime.app.spaces.Protocol;
import quicktime.app.spaces.SimpleSpace;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.image.Matrix;

/**
 * A GroupDrawable is a QTDisplaySpace whose members are QTDrawables that draw
 * into the group's own QDGraphics, each one at a layer: the lower the layer,
 * the nearer the front. The parts of the group's display bounds that no
 * member covers are erased with the group's background color.
 * <p>
 * The members are kept as {@link GroupMember}s, front-most first. Subclasses
 * decide what may be added and how the members' clips are set.
 * </p>
 * @see DirectGroup
 */
public abstract class GroupDrawable extends SimpleSpace implements QTDisplaySpace {
	/** The GroupMembers of this group, sorted by layer: index 0 is the front-most. */
	protected Vector vec = new Vector();

	/** The QDGraphics the group and its members draw into. */
	protected QDGraphics port = QDGraphics.scratch;

	/** True while the group draws into a QDGraphics other than the scratch one. */
	protected boolean visible;

	/** The clip of the group. */
	protected Region clip;

	/** The part of the group's clip that no member covers; it is erased with the background color. */
	protected Region eraseRegion;

	/** The background color of the group. */
	protected QDColor bgColor;

	private Dimension size;
	private QDRect bounds;
	private int startLayer;
	private int nextLayer;
	private int layerStep;

	/**
	 * Creates a GroupDrawable.
	 * @param size the initial size of the group
	 * @param bkgrndColor the color with which the uncovered parts of the group are erased
	 * @param startLayer the layer given to the first member added without a layer
	 * @param layerStep the amount by which the layer is incremented for each member added without a layer
	 * @param protocol the Protocol that a member must pass
	 */
	protected GroupDrawable(Dimension size, QDColor bkgrndColor, int startLayer, int layerStep, Protocol protocol) throws QTException {
		super(protocol);
		// The size is copied, so later changes to the caller's Dimension do not alter the initial
		// size that getMatrix scales from.
		this.size = new Dimension(size);
		bgColor = bkgrndColor;
		this.startLayer = startLayer;
		nextLayer = startLayer;
		this.layerStep = layerStep;
		bounds = new QDRect(size);
		// Until the first setClip, the erase region is the whole group, so an empty group is
		// filled entirely with the background color.
		clip = new Region(bounds);
		eraseRegion = new Region(bounds);
	}

	//======================================================
	// members

	/**
	 * Adds a member at the next layer: the first is at the start layer, and each
	 * one after that at the previous one's layer plus the layer step.
	 * @param that the Object to add
	 * @return whether it was added
	 */
	public boolean addMember(Object that) throws QTException {
		// The layer only advances when the add succeeds, so a rejected object does not use one up.
		// With a start layer of 10 and a step of 5, members get 10, 15, 20. Adds with an explicit
		// layer leave the counter alone.
		int layer = nextLayer;
		if (!addMember(that, layer)) return false;
		nextLayer = layer + layerStep;
		return true;
	}

	/**
	 * Adds a member at the given layer.
	 * @param that the Object to add
	 * @param layer the layer of the member
	 * @return whether it was added
	 */
	public abstract boolean addMember(Object that, int layer) throws QTException;

	/**
	 * Adds a member at the given layer and aligns it within the group's display
	 * bounds. An alignment of 0 puts the member's left (or top) edge on the group's,
	 * 1 its right (or bottom) edge on the group's, 0.5 centers it; values in between
	 * place it proportionally.
	 * @param that the Object to add
	 * @param layer the layer of the member
	 * @param hAlign the horizontal alignment
	 * @param vAlign the vertical alignment
	 * @return whether it was added
	 */
	public abstract boolean addMember(Object that, int layer, float hAlign, float vAlign) throws QTException;

	/**
	 * Inserts a GroupMember in front of the members whose layer is not lower
	 * than its own, makes its QTDrawable draw into the group's QDGraphics and
	 * resets the clips.
	 * @param member the new GroupMember
	 */
	protected synchronized void _addQTDrawable(GroupMember member) throws QTException {
		int i = 0;
		while (i < vec.size() && ((GroupMember)vec.elementAt(i)).layer < member.layer) i++;
		vec.insertElementAt(member, i);
		member.drawer.setGWorld(port);
		Object source = getSource();
		if (source != null) member.drawer.addedTo(source);
		for (Enumeration e = controllers(); e.hasMoreElements();) {
			Object cont = e.nextElement();
			// Only wholespace controllers are given the new member.
			if (cont instanceof CollectionController && ((CollectionController)cont).isWholespace())
				((CollectionController)cont).addMember(member.drawer);
		}
		// Setting the group's own clip again makes the clips fit the changed set of members.
		setClip(clip);
		if (visible) redraw(null);
	}

	/**
	 * Removes a member: its QTDrawable is set to the scratch QDGraphics and the
	 * area it covered is redrawn.
	 * @param member the QTDrawable to remove
	 */
	public synchronized void removeMember(Object member) throws QTException {
		// Objects that are not QTDrawables, and non-members, are ignored without error.
		if (!(member instanceof QTDrawable)) return;
		GroupMember gm = getGroupMember((QTDrawable)member);
		if (gm == null) return;
		vec.removeElement(gm);
		Object source = getSource();
		if (source != null) gm.drawer.removedFrom(source);
		for (Enumeration e = controllers(); e.hasMoreElements();) {
			Object cont = e.nextElement();
			// Every CollectionController is told, whether it is wholespace or not.
			if (cont instanceof CollectionController)
				((CollectionController)cont).removeMember(gm.drawer);
		}
		// The scratch QDGraphics detaches the removed member from the group's display.
		gm.drawer.setGWorld(QDGraphics.scratch);
		setClip(clip);
		if (visible) redraw(null);
	}

	/**
	 * Returns the GroupMember that holds a QTDrawable.
	 * @param d the QTDrawable
	 * @return its GroupMember, or null if it is not a member
	 */
	public GroupMember getGroupMember(QTDrawable d) {
		for (int i = 0; i < vec.size(); i++) {
			GroupMember gm = (GroupMember)vec.elementAt(i);
			// Members are matched by identity, not equals.
			if (gm.drawer == d) return gm;
		}
		return null;
	}

	/**
	 * Returns the members' QTDrawables, front-most first.
	 * @return an Enumeration of the members as they were when it was called
	 */
	public Enumeration members() {
		// The copy means that adds and removes made while iterating do not affect the Enumeration.
		Vector v = new Vector(vec.size());
		for (int i = 0; i < vec.size(); i++) v.addElement(((GroupMember)vec.elementAt(i)).drawer);
		return v.elements();
	}

	/**
	 * Returns true if the group has no members.
	 */
	public boolean isEmpty() {
		return vec.isEmpty();
	}

	/**
	 * Returns the number of members.
	 */
	public int size() {
		return vec.size();
	}

	/**
	 * Returns the front-most member whose display bounds contain a point.
	 * @param x the x coordinate, in the group's QDGraphics
	 * @param y the y coordinate, in the group's QDGraphics
	 * @return the member hit, or null if there is none
	 */
	public QTDrawable hitTest(int x, int y) throws QTException {
		// The scan runs front-most first, so where members overlap, the one on top is hit. The
		// bounds are half-open: x = 0 with width 10 hits 0 to 9.
		for (int i = 0; i < vec.size(); i++) {
			QTDrawable d = ((GroupMember)vec.elementAt(i)).drawer;
			QDRect r = d.getDisplayBounds();
			if (x >= r.getX() && x < r.getX() + r.getWidth() && y >= r.getY() && y < r.getY() + r.getHeight())
				return d;
		}
		return null;
	}

	//======================================================
	// layers and alignment

	/**
	 * Returns the layer of the front-most member, or the start layer if there is none.
	 */
	public int getFrontLayer() {
		return vec.isEmpty() ? startLayer : ((GroupMember)vec.firstElement()).layer;
	}

	/**
	 * Returns the layer of the back-most member, or the start layer if there is none.
	 */
	public int getBackLayer() {
		return vec.isEmpty() ? startLayer : ((GroupMember)vec.lastElement()).layer;
	}

	/**
	 * Returns the GroupMember of a member, through which its layer is read and set.
	 * @param o the member
	 * @return its Layerable, or null if it is not a member
	 */
	public Layerable getLayerable(Object o) {
		return (o instanceof QTDrawable) ? getGroupMember((QTDrawable)o) : null;
	}

	/**
	 * Returns a member as a Transformable.
	 * @param o the member
	 * @return the member, or null if it is not a member
	 */
	public Transformable getTransformable(Object o) {
		// getLayerable is non-null only for a QTDrawable member, and QTDrawable extends
		// Transformable, so the cast holds.
		return (getLayerable(o) != null) ? (Transformable)o : null;
	}

	/**
	 * Moves a member to another layer.
	 * @param d the member
	 * @param layer its new layer
	 * @return false if d is not a member
	 */
	public synchronized boolean setMemberLayer(QTDrawable d, int layer) throws QTException {
		GroupMember gm = getGroupMember(d);
		if (gm == null) return false;
		// Removing and reinserting keeps the front-to-back order, with the same tie rule as
		// _addQTDrawable. Unlike adding, this resets no clips and does not redraw.
		vec.removeElement(gm);
		gm.layer = layer;
		int i = 0;
		while (i < vec.size() && ((GroupMember)vec.elementAt(i)).layer < layer) i++;
		vec.insertElementAt(gm, i);
		return true;
	}

	/**
	 * Aligns a member within the group's display bounds
	 * (see {@link #addMember(Object, int, float, float)}).
	 * @param member the member
	 * @param horiz the horizontal alignment
	 * @param vert the vertical alignment
	 * @return false if member is not a member
	 */
	public boolean setMemberAlignment(QTDrawable member, float horiz, float vert) throws QTException {
		if (getGroupMember(member) == null) return false;
		setAlignedMemberLocation(member, horiz, vert);
		return true;
	}

	/**
	 * Moves a QTDrawable so that it is aligned within the group's display bounds
	 * (see {@link #addMember(Object, int, float, float)}).
	 * @param d the QTDrawable
	 * @param hAlign the horizontal alignment
	 * @param vAlign the vertical alignment
	 */
	protected void setAlignedMemberLocation(QTDrawable d, float hAlign, float vAlign) throws QTException {
		QDRect b = getDisplayBounds();
		QDRect r = d.getDisplayBounds();
		// With the group at x 0, width 100, a member of width 40 and hAlign 0.5, the member goes
		// to x 30. The int cast truncates toward zero.
		d.setLocation(b.getX() + (int)((b.getWidth() - r.getWidth()) * hAlign),
				b.getY() + (int)((b.getHeight() - r.getHeight()) * vAlign));
	}

	/**
	 * Redraws a member, and whatever of the group it uncovered.
	 * @param member the member
	 * @param theClip the region that needs redrawing besides the member, or null
	 */
	public abstract void redrawMember(QTDrawable member, Region theClip) throws QTException;

	//======================================================
	// QTDrawable

	/**
	 * Returns the QDGraphics the group draws into.
	 */
	public QDGraphics getGWorld() {
		return port;
	}

	/**
	 * Sets the QDGraphics the group draws into; the group is visible unless it is
	 * the scratch QDGraphics. Subclasses pass it on to the members.
	 * @param gWorld the QDGraphics
	 */
	public void setGWorld(QDGraphics gWorld) throws QTException {
		port = gWorld;
		visible = !QDGraphics.scratch.equals(gWorld);
	}

	/**
	 * Sets the display bounds of the group. The members move with the group's
	 * top left corner.
	 * @param r the new display bounds
	 */
	public synchronized void setDisplayBounds(QDRect r) throws QTException {
		// Members move only by the shift of the top-left corner: a change in width or height
		// neither scales nor realigns them. Moving from (0,0) to (5,-3) moves every member by
		// (5,-3).
		int dx = r.getX() - bounds.getX(), dy = r.getY() - bounds.getY();
		if (dx != 0 || dy != 0) {
			for (int i = 0; i < vec.size(); i++) {
				QTDrawable d = ((GroupMember)vec.elementAt(i)).drawer;
				QDRect b = d.getDisplayBounds();
				d.setLocation(b.getX() + dx, b.getY() + dy);
			}
		}
		bounds = r;
	}

	/**
	 * Returns the display bounds of the group.
	 */
	public QDRect getDisplayBounds() {
		return bounds;
	}

	/**
	 * Moves the group's top left corner, and its members with it.
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 */
	public void setLocation(int x, int y) throws QTException {
		// Width and height are kept, so only the position changes.
		QDRect r = new QDRect(x, y, bounds.getWidth(), bounds.getHeight());
		setDisplayBounds(r);
	}

	/**
	 * Returns the clip of the group.
	 */
	public Region getClip() {
		return clip;
	}

	/**
	 * Erases the uncovered part of the group and redraws the members, back-most first.
	 * @param r the region to redraw, or null for the whole group
	 */
	public synchronized void redraw(Region r) throws QTException {
		if (!visible) return;
		// With a region, only its part that no member covers is erased.
		Region e = (r == null) ? eraseRegion : r.sect(eraseRegion);
		if (!e.empty()) {
			port.setBackColor(bgColor);
			port.eraseRgn(e);
		}
		// Members are drawn back-most first, so the front-most ones paint last and end up on top.
		for (int i = vec.size() - 1; i >= 0; i--) {
			QTDrawable d = ((GroupMember)vec.elementAt(i)).drawer;
			if (r == null) d.redraw(null);
			else {
				Region c = d.getClip();
				// A member without a clip gets the whole requested region.
				Region dr = (c == null) ? r : c.sect(r);
				if (!dr.empty()) d.redraw(dr);
			}
		}
	}

	//======================================================
	// Transformable

	/**
	 * Returns the size the group was created with.
	 */
	public Dimension getInitialSize() {
		return new Dimension(size);
	}

	/**
	 * Returns the Matrix that maps the group's initial size onto its display bounds.
	 */
	public Matrix getMatrix() throws QTException {
		Matrix m = new Matrix();
		// The float cast avoids integer division: an initial width of 100 shown 150 wide gives sx
		// 1.5, not 1.
		m.setSx((float)bounds.getWidth() / size.width);
		m.setSy((float)bounds.getHeight() / size.height);
		m.setTx(bounds.getX());
		m.setTy(bounds.getY());
		return m;
	}

	/**
	 * Sets the display bounds to the group's initial size mapped through a Matrix.
	 * @param m the Matrix
	 */
	public void setMatrix(Matrix m) throws QTException {
		// This is the inverse of getMatrix: the initial-size rectangle is mapped through m to give
		// the new display bounds.
		QDRect r = new QDRect(size);
		m.transformRect(r);
		setDisplayBounds(r);
	}
}
