package qtml;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the graphics importers of QuickTime's Image Compression Manager.
 * A graphics importer is a component of type 'grip', one per image format that
 * javax.imageio reads; an instance remembers its file, the image's natural
 * bounds (read from the file's header when the file is set), the image itself
 * (decoded on the first draw), the port it draws into, its source rectangle,
 * matrix and clip. Drawing maps the source rectangle of the image through the
 * matrix into the port's pixels, clipped to the clip, and shows them in the
 * port's window.
 */
public final class Images {
	/** The QuickTime file types of the graphics importers, and the javax.imageio formats that read them. */
	private static final String[][] FORMATS = {
		{ "PNGf", "png" }, { "JPEG", "jpeg" }, { "GIFf", "gif" }, { "BMPf", "bmp" }, { "TIFF", "tif" },
	};
	private static final int kGraphicsImporter = 0x67726970; // 'grip'
	private static final int kApple = 0x6170706c; // 'appl'
	/** paramErr: the importer has no image to give; codecBadDataErr: its file cannot be decoded. */
	private static final int paramErr = -50, codecBadDataErr = -8969;
	private static final short fnfErr = -43;

	/** The state of a graphics importer instance. */
	static final class Importer {
		String path;
		Rectangle natural = new Rectangle();
		Rectangle source = new Rectangle();
		BufferedImage image;
		int port, device;
		/** The matrix, as a MatrixRecord: Fixed (16.16) entries, Fract (2.30) in the third column. */
		int[] matrix = Movies.identity();
		/** The clip region (the importer's copy), or 0 for none. */
		int clip;

		/** Sets the file, its natural bounds and a source rectangle and matrix that show all of it. */
		void setFile(String path, Rectangle natural) {
			this.path = path;
			this.natural = natural;
			source = new Rectangle(natural);
			matrix = Movies.identity();
			image = null;
		}

		/** Returns the image, decoded from the file the first time; null if it cannot be. */
		BufferedImage image() {
			if (image == null && path != null) {
				try {
					image = ImageIO.read(new File(path));
				} catch (IOException e) {
					// an unreadable file draws nothing
				}
			}
			return image;
		}

		AffineTransform transform() {
			return new AffineTransform(matrix[0] / 65536.0, matrix[1] / 65536.0, matrix[3] / 65536.0, matrix[4] / 65536.0,
					matrix[6] / 65536.0, matrix[7] / 65536.0);
		}
	}

	private Images() {
	}

	/** Defines a graphics importer component for each format; called by Components. */
	static void defineImporters() {
		for (int i = 0; i < FORMATS.length; i++)
			Components.define(kGraphicsImporter, Movies.ostype(FORMATS[i][0]), kApple, 0,
					FORMATS[i][1].toUpperCase() + " Graphics Importer", Importer::new);
	}

	/** Returns the importer with the id, or null. */
	private static Importer importer(int gi) {
		Object o = Components.state(gi);
		return o instanceof Importer ? (Importer)o : null;
	}

	/**
	 * Reads a file's header with javax.imageio.
	 * @return {the QuickTime file type of its format, its width, its height}, or null if no importer reads it
	 */
	private static int[] probe(String path) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
			Iterator readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext())
				return null;
			ImageReader r = (ImageReader)readers.next();
			try {
				String format = r.getFormatName().toLowerCase();
				for (int i = 0; i < FORMATS.length; i++)
					if (format.equals(FORMATS[i][1])) {
						r.setInput(in);
						return new int[] { Movies.ostype(FORMATS[i][0]), r.getWidth(0), r.getHeight(0) };
					}
				return null;
			} finally {
				r.dispose();
			}
		} catch (IOException e) {
			return null;
		}
	}

	// ---- opening

	/**
	 * Opens the graphics importer for a file's format in the current port.
	 * @return fnfErr if there is no such file, cantFindHandler if no importer reads it
	 */
	public static short GetGraphicsImporterForFile(byte[] fsSpec, int[] gi) {
		gi[0] = 0;
		String path = Files.path(fsSpec);
		if (!new File(path).isFile())
			return fnfErr;
		int[] header = probe(path);
		if (header == null)
			return Components.cantFindHandler;
		gi[0] = Components.open(Components.find(0, kGraphicsImporter, header[0], 0, 0, 0));
		Importer imp = importer(gi[0]);
		imp.setFile(path, new Rectangle(0, 0, header[1], header[2]));
		imp.port = QuickDraw.currentPort();
		imp.device = QuickDraw.currentDevice;
		return 0;
	}

	/** As GetGraphicsImporterForFile: the importer is found by the file's contents whatever the flags. */
	public static short GetGraphicsImporterForFileWithFlags(byte[] fsSpec, int[] gi, int flags) {
		return GetGraphicsImporterForFile(fsSpec, gi);
	}

	/** Gives an importer a file; cantFindHandler if its format is not the importer's. */
	public static int GraphicsImportSetDataFile(int gi, byte[] fsSpec) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		String path = Files.path(fsSpec);
		if (!new File(path).isFile())
			return fnfErr;
		int[] header = probe(path);
		byte[] info = new byte[20];
		Components.GetComponentInfo(gi, info, 0, 0, 0);
		if (header == null || header[0] != (int)Memory.get(info, 4, 4))
			return Components.cantFindHandler;
		imp.setFile(path, new Rectangle(0, 0, header[1], header[2]));
		return 0;
	}

	/** Fills an FSSpec with the importer's file; paramErr if it has none. */
	public static int GraphicsImportGetDataFile(int gi, byte[] fsSpec) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.path == null)
			return paramErr;
		Files.spec(imp.path, fsSpec);
		return 0;
	}

	// ---- geometry

	public static int GraphicsImportGetNaturalBounds(int gi, byte[] rect) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.path == null)
			return paramErr;
		QuickDraw.rect(imp.natural, rect);
		return 0;
	}

	public static int GraphicsImportSetSourceRect(int gi, byte[] rect) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		imp.source = QuickDraw.rect(rect);
		return 0;
	}

	public static int GraphicsImportGetSourceRect(int gi, byte[] rect) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		QuickDraw.rect(imp.source, rect);
		return 0;
	}

	/** Sets the matrix: Fixed (16.16) entries, Fract (2.30) in the third column. */
	public static int GraphicsImportSetMatrix(int gi, byte[] m) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		for (int i = 0; i < 9; i++)
			imp.matrix[i] = (int)Memory.get(m, i * 4, 4);
		return 0;
	}

	public static int GraphicsImportGetMatrix(int gi, byte[] m) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		for (int i = 0; i < 9; i++)
			Memory.set(m, i * 4, 4, imp.matrix[i]);
		return 0;
	}

	/** Sets the matrix that maps the source rectangle onto the rectangle. */
	public static int GraphicsImportSetBoundsRect(int gi, byte[] rect) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		imp.matrix = Movies.rectMatrix(imp.source, QuickDraw.rect(rect));
		return 0;
	}

	/** Returns the box of the source rectangle mapped through the matrix. */
	public static int GraphicsImportGetBoundsRect(int gi, byte[] rect) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		QuickDraw.rect(Movies.round(Movies.transform(imp.matrix, imp.source)), rect);
		return 0;
	}

	// ---- port and clip

	/** Sets the port (and device) to draw into; port 0 is the current port. */
	public static int GraphicsImportSetGWorld(int gi, int port, int gd) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		imp.port = port != 0 ? port : QuickDraw.currentPort();
		imp.device = port != 0 ? gd : QuickDraw.currentDevice;
		return 0;
	}

	public static int GraphicsImportGetGWorld(int gi, int[] port, int[] gd) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		port[0] = imp.port;
		if (gd != null)
			gd[0] = imp.device;
		return 0;
	}

	/** Sets the clip to a copy of the region; 0 removes the clip. */
	public static int GraphicsImportSetClip(int gi, int rgn) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.clip != 0)
			Memory.disposeHandle(imp.clip);
		imp.clip = rgn == 0 ? 0 : copyRegion(rgn);
		return 0;
	}

	/** Returns a copy of the clip, which the caller owns; 0 if there is none. */
	public static int GraphicsImportGetClip(int gi, int[] rgn) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		rgn[0] = imp.clip == 0 ? 0 : copyRegion(imp.clip);
		return 0;
	}

	private static int copyRegion(int rgn) {
		int copy = Regions.newRegion(0, 0, 0, 0);
		Regions.set(copy, Regions.shape(rgn));
		return copy;
	}

	// ---- drawing

	/**
	 * Draws the source rectangle of the image through the matrix into the port, within
	 * the importer's clip and the port's clip and visible regions, and shows the port.
	 */
	public static int GraphicsImportDraw(int gi) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.path == null || !QuickDraw.isPort(imp.port))
			return paramErr;
		BufferedImage image = imp.image();
		if (image == null)
			return codecBadDataErr;
		Graphics2D g = QuickDraw.graphics(imp.port);
		try {
			if (imp.clip != 0)
				g.clip(Regions.shape(imp.clip));
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.transform(imp.transform());
			Rectangle s = imp.source.intersection(imp.natural);
			g.drawImage(image, s.x, s.y, s.x + s.width, s.y + s.height, s.x, s.y, s.x + s.width, s.y + s.height, null);
		} finally {
			g.dispose();
		}
		QuickDraw.changed(imp.port);
		return 0;
	}
}
