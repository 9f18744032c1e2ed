package qtml;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sprite worlds of QuickTime's Movie Toolbox. A sprite world
 * keeps its destination port, its sprite layer (an offscreen port where the
 * sprites are composed), a background port or colour, a matrix, clip, graphics
 * mode and flags, its sprites in the order they were made, and the area of the
 * sprite layer that needs drawing. A sprite keeps its image description, a copy
 * of its image data (in a block it owns; the data is read again from where it
 * was given, an address or a Java array, when the sprite is invalidated), its
 * matrix, visibility, layer and graphics mode. Idling composes
 * the area that needs drawing: the background, then each visible sprite's
 * image through its matrix from the back layer (the highest number) to the
 * front, and copies it through the world's matrix into the destination port.
 */
public final class Sprites {
	/** paramErr: no such world or sprite, or no image data; spriteWorldDidDraw, the flag SpriteWorldIdle returns when it drew. */
	private static final short paramErr = -50;
	private static final int spriteWorldDidDraw = 1;
	/** The sprite properties: matrix, image description, image data, visible, layer, graphics mode, image data size. */
	private static final int kSpritePropertyMatrix = 1, kSpritePropertyImageDescription = 2, kSpritePropertyImageData = 3,
			kSpritePropertyVisible = 4, kSpritePropertyLayer = 5, kSpritePropertyGraphicsMode = 6, kSpritePropertyImageDataSize = 7;

	/** A sprite world. */
	static final class World {
		int dest, layer, background, clip, flags;
		Color color;
		int[] matrix = Movies.identity();
		byte[] mode = new byte[10];
		List sprites = new ArrayList();
		/** The area of the sprite layer that needs drawing. */
		Area invalid = new Area();

		/** Marks all of the sprite layer as needing drawing. */
		void invalidateAll() {
			invalid = new Area(QuickDraw.bounds(layer));
		}
	}

	/** A sprite. */
	static final class Sprite {
		World world;
		int desc, data, dataSize;
		/** Where its image data was given: an address (an Integer) or an array; it is read again there when the sprite is invalidated. */
		Object source;
		int[] matrix = Movies.identity();
		boolean visible;
		short layer;
		byte[] mode = new byte[10];
		BufferedImage image;

		/** The sprite's image, decoded from its data the first time after it is set; null if it cannot be. */
		BufferedImage image() {
			if (image == null && data != 0 && Memory.handleSize(desc) >= 0)
				image = Images.decode(desc, Memory.bytes(data, dataSize > 0 ? Math.min(dataSize, Memory.size(data)) : Memory.size(data)));
			return image;
		}

		/** The bounds of the sprite in the sprite layer: its image's bounds through its matrix. */
		Rectangle bounds() {
			int w = Memory.handleSize(desc) >= 86 ? Memory.getShortFromHandle(desc, 32) : 0;
			int h = Memory.handleSize(desc) >= 86 ? Memory.getShortFromHandle(desc, 34) : 0;
			return Movies.round(Movies.transform(matrix, new Rectangle(w, h)));
		}

		/** Marks where the sprite is as needing drawing. */
		void invalidate() {
			world.invalid.add(new Area(bounds()));
		}
	}

	private Sprites() {
	}

	private static World world(int id) {
		Object o = Memory.object(id);
		return o instanceof World ? (World)o : null;
	}

	private static Sprite sprite(int id) {
		Object o = Memory.object(id);
		return o instanceof Sprite ? (Sprite)o : null;
	}

	/** The world's sprites from the back to the front: by layer, the highest number first; in a layer, the first made first. */
	private static List backToFront(World w) {
		List list = new ArrayList(w.sprites);
		list.sort((a, b) -> sprite(((Integer)b).intValue()).layer - sprite(((Integer)a).intValue()).layer);
		return list;
	}

	// ---- sprite worlds

	/** Makes a sprite world drawing into dest, composing in spriteLayer over background (0: none) or a colour (null: none). */
	public static short NewSpriteWorld(int[] sw, int dest, int spriteLayer, byte[] color, int background) {
		sw[0] = 0;
		if (!QuickDraw.isPort(dest) || !QuickDraw.isPort(spriteLayer) || (background != 0 && !QuickDraw.isPort(background)))
			return paramErr;
		World w = new World();
		w.dest = dest;
		w.layer = spriteLayer;
		w.background = background;
		w.color = color == null ? null : new Color((int)Memory.get(color, 0, 2) >> 8, (int)Memory.get(color, 2, 2) >> 8, (int)Memory.get(color, 4, 2) >> 8);
		w.invalidateAll();
		sw[0] = Memory.register(w, 4);
		return 0;
	}

	/** Disposes of a world and its sprites. */
	public static void DisposeSpriteWorld(int sw) {
		World w = world(sw);
		if (w == null)
			return;
		DisposeAllSprites(sw);
		if (w.clip != 0)
			Memory.disposeHandle(w.clip);
		Memory.dispose(sw);
	}

	public static void DisposeAllSprites(int sw) {
		World w = world(sw);
		while (w != null && !w.sprites.isEmpty())
			DisposeSprite(((Integer)w.sprites.get(0)).intValue());
	}

	/** Sets the clip (in the destination's coordinates) to a copy of a region; 0 removes it. */
	public static short SetSpriteWorldClip(int sw, int rgn) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		if (w.clip != 0)
			Memory.disposeHandle(w.clip);
		w.clip = 0;
		if (rgn != 0) {
			w.clip = Regions.newRegion(0, 0, 0, 0);
			Regions.set(w.clip, Regions.shape(rgn));
		}
		w.invalidateAll();
		return 0;
	}

	/** Keeps the graphics mode {mode, RGBColor}; the layer is copied to the destination whatever it is. */
	public static short SetSpriteWorldGraphicsMode(int sw, int mode, byte[] color) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		Memory.set(w.mode, 0, 4, mode);
		if (color != null)
			System.arraycopy(color, 0, w.mode, 4, 6);
		w.invalidateAll();
		return 0;
	}

	public static short SetSpriteWorldMatrix(int sw, byte[] matrix) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		for (int i = 0; i < 9; i++)
			w.matrix[i] = (int)Memory.get(matrix, i * 4, 4);
		w.invalidateAll();
		return 0;
	}

	public static short SetSpriteWorldFlags(int sw, int flags, int mask) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		w.flags = (w.flags & ~mask) | (flags & mask);
		return 0;
	}

	/** Marks a rectangle of the sprite layer (null: all of it) as needing drawing. */
	public static short InvalidateSpriteWorld(int sw, byte[] rect) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		if (rect == null)
			w.invalidateAll();
		else
			w.invalid.add(new Area(QuickDraw.rect(rect)));
		return 0;
	}

	/**
	 * Draws what needs drawing: in the sprite layer, the background and the visible
	 * sprites from the back to the front; then that area of the layer through the
	 * world's matrix into the destination, within the world's clip. Returns
	 * spriteWorldDidDraw in flags if it drew.
	 */
	public static short SpriteWorldIdle(int sw, int followTime, int[] flags) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		flags[0] = 0;
		if (w.invalid.isEmpty())
			return 0;
		Graphics2D g = QuickDraw.graphics(w.layer);
		try {
			g.clip(w.invalid);
			g.setComposite(AlphaComposite.Src);
			if (w.background != 0)
				drawPort(g, w.background);
			else if (w.color != null) {
				g.setColor(w.color);
				g.fill(w.invalid);
			}
			g.setComposite(AlphaComposite.SrcOver);
			for (Object id : backToFront(w)) {
				Sprite s = (Sprite)Memory.object(((Integer)id).intValue());
				BufferedImage img = s.visible ? s.image() : null;
				if (img != null)
					g.drawImage(img, Images.affine(s.matrix), null);
			}
		} finally {
			g.dispose();
		}
		g = QuickDraw.graphics(w.dest);
		try {
			if (w.clip != 0)
				g.clip(Regions.shape(w.clip));
			g.transform(Images.affine(w.matrix));
			g.clip(w.invalid);
			g.setComposite(AlphaComposite.Src);
			drawPort(g, w.layer);
		} finally {
			g.dispose();
		}
		QuickDraw.changed(w.dest);
		w.invalid = new Area();
		flags[0] = spriteWorldDidDraw;
		return 0;
	}

	/** Draws a port's pixels in its local coordinates. */
	private static void drawPort(Graphics2D g, int port) {
		Rectangle b = QuickDraw.rect(Memory.deref(QuickDraw.pixMap(port)) + 6);
		g.drawImage(QuickDraw.image(port), b.x, b.y, null);
	}

	/** Maps a point of the destination ({v, h} in an int, v high) back through the world's matrix into the sprite layer. */
	private static Point2D layerPoint(World w, int pt) {
		try {
			return Images.affine(w.matrix).inverseTransform(new Point2D.Double((short)pt + 0.5, (pt >> 16) + 0.5), null);
		} catch (NoninvertibleTransformException e) {
			return new Point2D.Double(Double.NaN, Double.NaN);
		}
	}

	/** Finds the front-most visible sprite whose bounds hold a point of the destination; 0 if none. */
	public static short SpriteWorldHitTest(int sw, int flags, int pt, int[] sprite) {
		World w = world(sw);
		if (w == null)
			return paramErr;
		sprite[0] = 0;
		Point2D p = layerPoint(w, pt);
		for (Object id : backToFront(w)) {
			Sprite s = (Sprite)Memory.object(((Integer)id).intValue());
			if (s.visible && s.bounds().contains(p))
				sprite[0] = ((Integer)id).intValue();
		}
		return 0;
	}

	// ---- sprites

	/** Makes a sprite with an image description and a copy of its image data, whose size the description gives; paramErr if there is none. */
	private static short newSprite(int[] sprite, int sw, int desc, Object data, byte[] matrix, byte visible, short layer) {
		World w = world(sw);
		sprite[0] = 0;
		if (w == null || Memory.handleSize(desc) < 0 || data == null || Integer.valueOf(0).equals(data))
			return paramErr;
		Sprite s = new Sprite();
		s.world = w;
		s.desc = desc;
		s.visible = visible != 0;
		s.layer = layer;
		s.dataSize = Memory.handleSize(desc) >= 86 ? (int)Memory.get(Memory.deref(desc) + 44, 4) : 0;
		if (matrix != null)
			setMatrix(s, matrix);
		setData(s, data);
		sprite[0] = Memory.register(s, 4);
		w.sprites.add(Integer.valueOf(sprite[0]));
		s.invalidate();
		return 0;
	}

	public static short NewSprite(int[] sprite, int sw, int desc, byte[] data, byte[] matrix, byte visible, short layer) {
		return newSprite(sprite, sw, desc, data, matrix, visible, layer);
	}

	public static short NewSprite(int[] sprite, int sw, int desc, int[] data, byte[] matrix, byte visible, short layer) {
		return newSprite(sprite, sw, desc, data, matrix, visible, layer);
	}

	public static short NewSprite(int[] sprite, int sw, int desc, int data, byte[] matrix, byte visible, short layer) {
		return newSprite(sprite, sw, desc, Integer.valueOf(data), matrix, visible, layer);
	}

	private static void setMatrix(Sprite s, byte[] matrix) {
		for (int i = 0; i < 9; i++)
			s.matrix[i] = (int)Memory.get(matrix, i * 4, 4);
	}

	/**
	 * Gives a sprite a copy of image data (a byte[], an int[] or memory from an
	 * address to the end of its block), in a block of its own; the same bytes
	 * again keep the block it has.
	 */
	private static void setData(Sprite s, Object data) {
		s.source = data;
		byte[] b = Images.bytes(data, 0);
		if (s.data != 0 && java.util.Arrays.equals(b, Memory.array(s.data)))
			return;
		if (s.data != 0)
			Memory.free(s.data);
		s.data = Memory.alloc(b.length);
		Memory.write(s.data, b, 0, b.length);
		s.image = null;
	}

	/** Sets a property: its old and new places need drawing. */
	private static short set(int id, int property, Object value) {
		Sprite s = sprite(id);
		if (s == null)
			return paramErr;
		s.invalidate();
		switch (property) {
		case kSpritePropertyMatrix:
			setMatrix(s, (byte[])value);
			break;
		case kSpritePropertyImageDescription:
			s.desc = ((Integer)value).intValue();
			s.image = null;
			break;
		case kSpritePropertyImageData:
			setData(s, value);
			break;
		case kSpritePropertyVisible:
			s.visible = ((Integer)value).intValue() != 0;
			break;
		case kSpritePropertyLayer:
			s.layer = (short)((Integer)value).intValue();
			break;
		case kSpritePropertyGraphicsMode:
			System.arraycopy((byte[])value, 0, s.mode, 0, Math.min(10, ((byte[])value).length));
			break;
		case kSpritePropertyImageDataSize:
			s.dataSize = ((Integer)value).intValue();
			s.image = null;
			break;
		default:
			return paramErr;
		}
		s.invalidate();
		return 0;
	}

	public static short SetSpriteProperty(int sprite, int property, byte[] value) {
		return set(sprite, property, value);
	}

	public static short SetSpriteProperty(int sprite, int property, int[] value) {
		return set(sprite, property, property == kSpritePropertyImageData ? (Object)value : Integer.valueOf(value[0]));
	}

	public static short SetSpriteProperty(int sprite, int property, short[] value) {
		return set(sprite, property, Integer.valueOf(value[0]));
	}

	public static short SetSpriteProperty(int sprite, int property, int value) {
		return set(sprite, property, Integer.valueOf(value));
	}

	public static short SetSpriteProperty(int sprite, int property, short value) {
		return set(sprite, property, Integer.valueOf(value));
	}

	/** Returns a property as an int: the image description, the address of the image data, visible, layer, data size. */
	private static int get(Sprite s, int property) {
		switch (property) {
		case kSpritePropertyImageDescription:
			return s.desc;
		case kSpritePropertyImageData:
			return s.data;
		case kSpritePropertyVisible:
			return s.visible ? 1 : 0;
		case kSpritePropertyLayer:
			return s.layer;
		case kSpritePropertyImageDataSize:
			return s.dataSize;
		default:
			return 0;
		}
	}

	/** Gets the matrix, the graphics mode, or the visible flag (a byte) into an array. */
	public static short GetSpriteProperty(int sprite, int property, byte[] value) {
		Sprite s = sprite(sprite);
		if (s == null)
			return paramErr;
		if (property == kSpritePropertyMatrix)
			for (int i = 0; i < 9; i++)
				Memory.set(value, i * 4, 4, s.matrix[i]);
		else if (property == kSpritePropertyGraphicsMode)
			System.arraycopy(s.mode, 0, value, 0, Math.min(10, value.length));
		else
			value[0] = (byte)get(s, property);
		return 0;
	}

	public static short GetSpriteProperty(int sprite, int property, int[] value) {
		Sprite s = sprite(sprite);
		if (s == null)
			return paramErr;
		value[0] = get(s, property);
		return 0;
	}

	public static short GetSpriteProperty(int sprite, int property, short[] value) {
		Sprite s = sprite(sprite);
		if (s == null)
			return paramErr;
		value[0] = (short)get(s, property);
		return 0;
	}

	/** Marks where the sprite is as needing drawing; its image data is read again from where it was given. */
	public static void InvalidateSprite(int sprite) {
		Sprite s = sprite(sprite);
		if (s != null && s.source != null && !(s.source instanceof Integer && Memory.extent(((Integer)s.source).intValue()) == 0))
			setData(s, s.source);
		if (s != null)
			s.invalidate();
	}

	/** Whether a point of the destination falls within the sprite's bounds (false if it is hidden). */
	public static short SpriteHitTest(int sprite, int flags, int pt, byte[] hit) {
		Sprite s = sprite(sprite);
		if (s == null)
			return paramErr;
		hit[0] = (byte)(s.visible && s.bounds().contains(layerPoint(s.world, pt)) ? 1 : 0);
		return 0;
	}

	/** Removes a sprite from its world (where it was needs drawing) and frees its copy of the image data. */
	public static void DisposeSprite(int sprite) {
		Sprite s = sprite(sprite);
		if (s == null)
			return;
		s.invalidate();
		s.world.sprites.remove(Integer.valueOf(sprite));
		if (s.data != 0)
			Memory.free(s.data);
		Memory.dispose(sprite);
	}
}
