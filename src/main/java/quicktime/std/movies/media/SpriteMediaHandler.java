package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.JDirectLinker;
import quicktime.jdirect.QuickTimeLib;
import quicktime.qd.QDPoint;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsMode;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.Matrix;
import quicktime.util.QTUtils;

/**
 * The sprite property IDs used below are 1 for the matrix, 4 for visibility, 5 for the layer, 6
 * for the graphics mode and 100 for the image index. Each setter and its getter must pass the same
 * ID.
 */
public final class SpriteMediaHandler extends VisualMediaHandler implements QuickTimeLib
{
	static
	{
		if (QTSession.isCurrentOS(QTSession.kWin32)) {
			JDirectLinker.linkNativeMethods(SpriteMediaHandler.class);
		}
	}

	SpriteMediaHandler(int id, Object owner)
	{
		super(id, owner);
	}

	// =================================================================
	// sprite accessors
	/**
	 * Sets a Sprite's parent matrix -- the default parent matrix is the
	 * identity
	 * matrix.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 * @param matrix
	 *            Parent matrix.
	 */
	public void setMatrix(int spriteID, quicktime.std.image.Matrix matrix) throws StdQTException
	{
		StdQTException.checkError(SpriteMediaSetSpriteProperty(_ID(), spriteID, 1, matrix.getBytes()));
	}

	/**
	 * The native overloads differ only in their data parameter type, and Java chooses one from the
	 * static argument type. The casts at each call site decide which native form receives the
	 * value.
	 */
	private static native int SpriteMediaSetSpriteProperty(int mh, int spriteID, int propertyType, byte[] data);

	/**
	 * Sets a Sprite's visibility state.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 * @param visible
	 *            Visibility state (true is visible).
	 */
	public void setVisible(int spriteID, boolean visible) throws StdQTException
	{
		// Visibility is sent as a short 1 or 0. The cast selects the short overload.
		StdQTException.checkError(SpriteMediaSetSpriteProperty(_ID(), spriteID, 4, (short) (visible ? 1 : 0)));
	}

	private static native int SpriteMediaSetSpriteProperty(int mh, int spriteID, int propertyType, short data);

	/**
	 * Sets a Sprite's layer property -- lower numerical layers are displayed
	 * in
	 * front of higher layers.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 * @param layer
	 *            Layer.
	 */
	public void setLayer(int spriteID, int layer) throws StdQTException
	{
		// The layer is narrowed to 16 bits, so values outside the short range wrap. For example,
		// 65536 becomes 0.
		StdQTException.checkError(SpriteMediaSetSpriteProperty(_ID(), spriteID, 5, (short) layer));
	}

	/**
	 * Sets a Sprite's graphics mode.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 * @param gm
	 *            Graphics mode.
	 */
	public void setGraphicsMode(int spriteID, GraphicsMode gm) throws StdQTException
	{
		StdQTException.checkError(SpriteMediaSetSpriteProperty(_ID(), spriteID, 6, gm.getBytes()));
	}

	/**
	 * Sets a Sprite's image index to the specified image index.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 * @param imageIndex
	 *            Index of a Sprite's image.
	 */
	public void setImageIndex(int spriteID, int imageIndex) throws StdQTException
	{
		// The cast sends the image index through the short overload, which matches the short[]
		// read in getImageIndex.
		StdQTException.checkError(SpriteMediaSetSpriteProperty(_ID(), spriteID, 100, (short) imageIndex));
	}

	private static native int SpriteMediaSetSpriteProperty(int mh, int spriteID, int propertyType, int imageIndex);

	// =================================================================
	/**
	 * Retrieves a Sprite's parent matrix.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 */
	public quicktime.std.image.Matrix getMatrix(int spriteID) throws StdQTException
	{
		Matrix m = new Matrix();
		StdQTException.checkError(SpriteMediaGetSpriteProperty(_ID(), spriteID, 1, m.getBytes()));
		return m;
	}

	private static native int SpriteMediaGetSpriteProperty(int mh, int spriteID, int propertyType, byte[] data);

	/**
	 * Retrieves a Sprite's visibility property.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 */
	public boolean getVisible(int spriteID) throws StdQTException
	{
		short[] data = new short[1];
		StdQTException.checkError(SpriteMediaGetSpriteProperty(_ID(), spriteID, 4, data));
		// Any nonzero value counts as visible, not only 1.
		return (data[0] == 0 ? false : true);
	}

	private static native int SpriteMediaGetSpriteProperty(int mh, int spriteID, int propertyType, short[] data);

	/**
	 * Retrieves a Sprite's layer property.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 */
	public int getLayer(int spriteID) throws StdQTException
	{
		short[] data = new short[1];
		StdQTException.checkError(SpriteMediaGetSpriteProperty(_ID(), spriteID, 5, data));
		// The 16-bit result is sign-extended, so a stored layer of 0xFFFF reads as -1.
		return data[0];
	}

	/**
	 * Retrieves a Sprite's graphics mode.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 */
	public GraphicsMode getGraphicsMode(int spriteID) throws StdQTException
	{
		GraphicsMode gm = new GraphicsMode();
		StdQTException.checkError(SpriteMediaGetSpriteProperty(_ID(), spriteID, 6, gm.getBytes()));
		return gm;
	}

	/**
	 * Retrieves a Sprite's image index.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 */
	public int getImageIndex(int spriteID) throws StdQTException
	{
		short[] data = new short[1];
		// Passing a short[] selects the short[] getter, so the index is read back as 16 bits, as
		// it was written.
		StdQTException.checkError(SpriteMediaGetSpriteProperty(_ID(), spriteID, 100, data));
		return data[0];
	}

	private static native int SpriteMediaGetSpriteProperty(int mh, int spriteID, int propertyType, int[] data);

	// =================================================================
	/**
	 * Hit tests all Sprites internally to determine if and which Sprite would
	 * be hit if the matrix and the clip of that Sprite were applied to a
	 * bitmap.
	 *
	 * @param flags
	 *            Flags.
	 * @param loc
	 *            Location to test.
	 * @return
	 *            First Sprite that has been hit when processing all the
	 *            Sprites in
	 *            the Sprite media or zero if no sprite has been hit.
	 */
	public int hitTestAllSprites(int flags, QDPoint loc) throws StdQTException
	{
		int[] data = new int[1];
		// The point is passed packed into a single int. A result of zero means no sprite was hit.
		StdQTException.checkError(SpriteMediaHitTestAllSprites(_ID(), flags, loc.getPoint(), data));
		return data[0];
	}

	private static native int SpriteMediaHitTestAllSprites(int mh, int flags, int pt, int[] spriteID);

	/**
	 * Hit tests a particular Sprite internally to determine if a Sprite would
	 * be
	 * hit if the Sprite's matrix and clip were applied to a bitmap.
	 *
	 * @param spriteID
	 *            ID of the Sprite.
	 * @param flags
	 *            Flags.
	 * @param loc
	 *            Location to test.
	 */
	public boolean hitTestOneSprite(int spriteID, int flags, QDPoint loc) throws StdQTException
	{
		byte[] data = new byte[1];
		StdQTException.checkError(SpriteMediaHitTestOneSprite(_ID(), spriteID, flags, loc.getPoint(), data));
		// The hit result is returned in a single byte, and any nonzero value counts as a hit.
		return (data[0] == 0 ? false : true);
	}

	private static native int SpriteMediaHitTestOneSprite(int mh, int spriteID, int flags, int pt, byte[] isHit);

	/**
	 * Counts the total number of Sprites in a Sprite media.
	 *
	 */
	public int countSprites() throws StdQTException
	{
		short[] data = new short[1];
		StdQTException.checkError(SpriteMediaCountSprites(_ID(), data));
		// The count comes back as a 16-bit value and is sign-extended to int.
		return data[0];
	}

	private static native int SpriteMediaCountSprites(int mh, short[] numSprites);

	/**
	 * Counts the total number of image descriptions used by all Sprites.
	 *
	 */
	public int countImages() throws StdQTException
	{
		short[] data = new short[1];
		StdQTException.checkError(SpriteMediaCountImages(_ID(), data));
		return data[0];
	}

	private static native int SpriteMediaCountImages(int mh, short[] numImages);

	/**
	 * Retrieves the image index's image description.
	 *
	 * @param imageIndex
	 *            Index of a Sprite's image.
	 */
	public ImageDescription getIndImageDescription(int imageIndex) throws QTException
	{
		// The native call fills this description through its handle ID. A failure throws before
		// the object is returned.
		ImageDescription desc = new ImageDescription(0);
		StdQTException.checkError(SpriteMediaGetIndImageDescription(_ID(), (short) imageIndex, QTObject.ID(desc)));
		return desc;
	}

	private static native int SpriteMediaGetIndImageDescription(int mh, short imageIndex, int desc);

	/**
	 * Retrieves the index of the currently displayed sample.
	 *
	 */
	public int getDisplayedSampleNumber() throws StdQTException
	{
		int[] data = new int[1];
		StdQTException.checkError(SpriteMediaGetDisplayedSampleNumber(_ID(), data));
		return data[0];
	}

	private static native int SpriteMediaGetDisplayedSampleNumber(int mh, int[] sampleNum);

	/**
	 * Retrieves the name of a Sprite.
	 *
	 * @param spriteIndex
	 *            Current index of the Sprite.
	 */
	public String getSpriteName(int spriteIndex) throws StdQTException
	{
		// The buffer holds a length-prefixed string: one length byte plus up to 255 characters, so
		// 256 bytes fit any name.
		byte[] data = new byte[256];
		StdQTException.checkError(SpriteMediaGetSpriteName(_ID(), spriteIndex, data));
		return QTUtils.PString2String(data, 0);
	}

	private static native int SpriteMediaGetSpriteName(int mh, int spriteIndex, byte[] spriteName);

	/**
	 * Retrieves the name of the image whose index was specified.
	 *
	 * @param imageIndex
	 *            Index of the image.
	 */
	public String getImageName(int imageIndex) throws StdQTException
	{
		byte[] data = new byte[256];
		// The index is narrowed to short. The 256-byte buffer follows the same rule as
		// getSpriteName.
		StdQTException.checkError(SpriteMediaGetImageName(_ID(), (short) imageIndex, data));
		return QTUtils.PString2String(data, 0);
	}

	private static native int SpriteMediaGetImageName(int mh, short imageIndex, byte[] imageName);

	/**
	 * A Sprite's ID does not change, but its numerical index can change when
	 * Sprites are added to the beginning of a Sprite list. Retrieves a
	 * Sprite's
	 * non-volatile ID given its current index.
	 *
	 * @param spriteIndex
	 *            Current index of a Sprite.
	 */
	public int spriteIndexToID(int spriteIndex) throws StdQTException
	{
		int[] data = new int[1];
		// The index is narrowed to 16 bits before the call.
		StdQTException.checkError(SpriteMediaSpriteIndexToID(_ID(), (short) spriteIndex, data));
		return data[0];
	}

	private static native int SpriteMediaSpriteIndexToID(int mh, short spriteIndex, int[] spriteID);

	/**
	 * A Sprite's ID does not change, but its numerical index can change when
	 * Sprites are added to the Sprite list. Retrieves a Sprite's current index
	 * given its non-volatile ID.
	 *
	 * @param spriteID
	 *            Sprite's non-volatile ID.
	 */
	public short spriteIDtoIndex(int spriteID) throws StdQTException
	{
		short[] data = new short[1];
		StdQTException.checkError(SpriteMediaSpriteIDToIndex(_ID(), spriteID, data));
		return data[0];
	}

	private static native int SpriteMediaSpriteIDToIndex(int mh, int spriteID, short[] spriteIndex);

	/**
	 * Sets an action variable.
	 *
	 * @param variableID
	 *            The action variable ID.
	 * @param value
	 *            The new value for the variable.
	 */
	public void setActionVariable(int variableID, float value) throws StdQTException
	{
		// The value is passed in a one-element array to match the native signature.
		float[] data = new float[1];
		data[0] = value;
		StdQTException.checkError(SpriteMediaSetActionVariable(_ID(), variableID, data));
	}

	private static native int SpriteMediaSetActionVariable(int mh, int variableID, float[] value);

	/**
	 * Retrieves an action variable's value, given the variable ID.
	 *
	 * @param variableID
	 *            The action variable ID.
	 */
	public float getActionVariable(int variableID) throws StdQTException
	{
		float[] data = new float[1];
		StdQTException.checkError(SpriteMediaGetActionVariable(_ID(), variableID, data));
		return data[0];
	}

	private static native int SpriteMediaGetActionVariable(int mh, int variableID, float[] value);

	/**
	 * Retrieves the current sprite image group ID corresponding to the
	 * provided
	 * image index.
	 *
	 * @param imageIndex
	 *            The image index.
	 */
	public int getSpriteImageGroupID(int imageIndex) throws StdQTException
	{
		int[] data = new int[1];
		// Property 1001 returns the image group ID as an int.
		StdQTException.checkError(SpriteMediaGetIndImageProperty(_ID(), (short) imageIndex, 1001, data));
		return data[0];
	}

	private static native int SpriteMediaGetIndImageProperty(int mh,
		short imageIndex,
		int propertyType,
		int[] imageGroupID);

	/**
	 * Retrieves the current sprite image registration point for the provided
	 * image index.
	 *
	 * @param imageIndex
	 *            The image index.
	 */
	public QDPoint getSpriteImageRegistrationPoint(int imageIndex) throws StdQTException
	{
		// Property 1000 returns the registration point. The buffer size and the length passed to
		// fromArray must stay equal.
		byte[] data = new byte[8];
		StdQTException.checkError(SpriteMediaGetIndImageProperty(_ID(),
			(short) imageIndex,
			1000,
			data));
		return QDPoint.fromArray(data, 8);
	}

	private static native int SpriteMediaGetIndImageProperty(int mh,
		short imageIndex,
		int propertyType,
		byte[] data);
}
