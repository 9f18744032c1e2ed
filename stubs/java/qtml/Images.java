package qtml;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for QuickTime's Image Compression Manager: its codecs, still images,
 * image sequences and graphics importers.
 * <p>
 * The codecs are components ('imco' compressors and 'imdc' decompressors):
 * 'raw ' (rows of A,R,G,B or R,G,B bytes), and 'jpeg' and 'png ' through
 * javax.imageio, so compressed data is real data of its format. Compressing
 * reads a rectangle of the current port's pixels (the library sets the port
 * of the PixMap it passes) and fills the image description (a handle, fields
 * in memory order); decompressing draws the decoded image through a matrix
 * into a port's pixels. A sequence keeps its settings in the object table;
 * its data sources keep copies of the data set, as QuickTime keeps no pointer
 * into a Java array.
 * <p>
 * A graphics importer is a component of type 'grip', one per image format that
 * javax.imageio reads; an instance remembers its file or handle, the image's natural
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
	private static final short paramErr = -50, codecBadDataErr = -8969;
	private static final short fnfErr = -43;

	/** The state of a graphics importer instance. */
	static final class Importer {
		/** The file of the image, or null. */
		String path;
		/** The handle holding the image, or 0; and the data reference it came by, if it did. */
		int handle, dataRef;
		Rectangle natural = new Rectangle();
		Rectangle source = new Rectangle();
		BufferedImage image;
		int port, device, quality, mode;
		byte[] opColor = new byte[6];
		/** The matrix, as a MatrixRecord: Fixed (16.16) entries, Fract (2.30) in the third column. */
		int[] matrix = Movies.identity();
		/** The clip region (the importer's copy), or 0 for none; the export settings (a copy of the atom container set), or 0. */
		int clip, exportSettings;

		/** Sets the file, its natural bounds and a source rectangle and matrix that show all of it. */
		void setFile(String path, Rectangle natural) {
			this.path = path;
			handle = dataRef = 0;
			this.natural = natural;
			source = new Rectangle(natural);
			matrix = Movies.identity();
			image = null;
		}

		/** Sets the handle holding the image, as setFile sets a file. */
		void setHandle(int h, Rectangle natural) {
			setFile(null, natural);
			handle = h;
		}

		/** Whether the importer has an image to read. */
		boolean empty() {
			return path == null && handle == 0;
		}

		/** Returns the bytes of the file or handle. */
		byte[] data() throws IOException {
			return path != null ? java.nio.file.Files.readAllBytes(new File(path).toPath()) : Memory.handleBytes(handle);
		}

		/** Returns the image, decoded from the file or handle the first time; null if it cannot be. */
		BufferedImage image() {
			if (image == null && !empty()) {
				try {
					image = ImageIO.read(new ByteArrayInputStream(data()));
				} catch (IOException e) {
					// an unreadable file draws nothing
				}
			}
			return image;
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
	 * Reads the header of an image, a file (its path) or bytes, with javax.imageio.
	 * @return {the QuickTime file type of its format, its width, its height}, or null if no importer reads it
	 */
	private static int[] probe(Object image) {
		try (ImageInputStream in = ImageIO.createImageInputStream(image instanceof String ? new File((String)image) : new ByteArrayInputStream((byte[])image))) {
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
		if (imp.empty())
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
		if (imp.empty() || !QuickDraw.isPort(imp.port))
			return paramErr;
		BufferedImage image = imp.image();
		if (image == null)
			return codecBadDataErr;
		draw(image, imp.port, imp.source.intersection(imp.natural), imp.matrix, imp.clip, AlphaComposite.SrcOver,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		return 0;
	}

	// ---- data references, handles and the data

	private static final int kHandleDataRef = 0x686e646c, kAliasDataRef = 0x616c6973; // 'hndl', 'alis'

	/** Opens the graphics importer for the image in a handle data reference ('hndl': a handle to the handle); cantFindHandler for others. */
	public static short GetGraphicsImporterForDataRef(int dataRef, int type, int[] gi) {
		// Only handle data references ('hndl') open an importer in this stub; QuickTime also opens
		// file ('alis') data references.
		gi[0] = 0;
		int h = type == kHandleDataRef && Memory.handleSize(dataRef) >= 4 ? (int)Memory.get(Memory.deref(dataRef), 4) : 0;
		int[] header = Memory.handleSize(h) > 0 ? probe(Memory.handleBytes(h)) : null;
		if (header == null)
			return Components.cantFindHandler;
		gi[0] = Components.open(Components.find(0, kGraphicsImporter, header[0], 0, 0, 0));
		Importer imp = importer(gi[0]);
		imp.setHandle(h, new Rectangle(header[1], header[2]));
		imp.dataRef = dataRef;
		imp.port = QuickDraw.currentPort();
		imp.device = QuickDraw.currentDevice;
		return 0;
	}

	public static short GetGraphicsImporterForDataRefWithFlags(int dataRef, int type, int[] gi, int flags) {
		return GetGraphicsImporterForDataRef(dataRef, type, gi);
	}

	/** Whether an image (a path or bytes) is of the importer's format; its header if so, else null. */
	private static int[] probe(int gi, Object image) {
		int[] header = probe(image);
		byte[] info = new byte[20];
		Components.GetComponentInfo(gi, info, 0, 0, 0);
		return header != null && header[0] == (int)Memory.get(info, 4, 4) ? header : null;
	}

	/** Gives an importer the image in a handle; cantFindHandler if its format is not the importer's. */
	public static int GraphicsImportSetDataHandle(int gi, int h) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		int[] header = Memory.handleSize(h) > 0 ? probe(gi, Memory.handleBytes(h)) : null;
		if (header == null)
			return Components.cantFindHandler;
		imp.setHandle(h, new Rectangle(header[1], header[2]));
		return 0;
	}

	public static int GraphicsImportSetDataReference(int gi, int dataRef, int type) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		int err = type == kHandleDataRef && Memory.handleSize(dataRef) >= 4
				? GraphicsImportSetDataHandle(gi, (int)Memory.get(Memory.deref(dataRef), 4)) : Components.cantFindHandler;
		if (err == 0)
			imp.dataRef = dataRef;
		return err;
	}

	/**
	 * Returns the data reference of the image: the handle data reference it came by,
	 * a new one for its handle, or for a file an alias ('alis') that holds its FSSpec.
	 */
	public static int GraphicsImportGetDataReference(int gi, int[] dataRef, int[] type) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.empty())
			return paramErr;
		type[0] = imp.path != null ? kAliasDataRef : kHandleDataRef;
		if (imp.path != null) {
			byte[] spec = new byte[262];
			Files.spec(imp.path, spec);
			dataRef[0] = Memory.newHandle(spec.length);
			Memory.write(Memory.deref(dataRef[0]), spec, 0, spec.length);
		} else if ((dataRef[0] = imp.dataRef) == 0) {
			dataRef[0] = Memory.newHandle(4);
			Memory.set(Memory.deref(dataRef[0]), 4, imp.handle);
		}
		return 0;
	}

	public static int GraphicsImportGetAliasedDataReference(int gi, int[] dataRef, int[] type) {
		return GraphicsImportGetDataReference(gi, dataRef, type);
	}

	/** Returns the handle holding the image, or 0 if it is in a file. */
	public static int GraphicsImportGetDataHandle(int gi, int[] h) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		h[0] = imp.handle;
		return 0;
	}

	/** The image's data is all of its file or handle: offset 0 and its size. */
	public static int GraphicsImportGetDataOffsetAndSize(int gi, int[] offset, int[] size) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.empty())
			return paramErr;
		offset[0] = 0;
		size[0] = imp.path != null ? (int)new File(imp.path).length() : Memory.handleSize(imp.handle);
		return 0;
	}

	/** Reads size bytes of the image's data from offset into data; paramErr past its end. */
	private static int readData(int gi, Object data, int offset, int size) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		try {
			byte[] b = imp.empty() ? new byte[0] : imp.data();
			if (offset < 0 || size < 0 || offset + size > b.length)
				return paramErr;
			return store(data, Arrays.copyOfRange(b, offset, offset + size));
		} catch (IOException e) {
			return fnfErr;
		}
	}

	public static int GraphicsImportReadData(int gi, byte[] data, int offset, int size) {
		return readData(gi, data, offset, size);
	}

	public static int GraphicsImportReadData(int gi, int[] data, int offset, int size) {
		return readData(gi, data, offset, size);
	}

	public static int GraphicsImportReadData(int gi, int data, int offset, int size) {
		return readData(gi, Integer.valueOf(data), offset, size);
	}

	/** Describes the image: its format's codec type (PNG, JPEG) or file type, natural size, depth, and the size of its data. */
	public static int GraphicsImportGetImageDescription(int gi, int[] desc) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		BufferedImage img = imp.image();
		int[] size = new int[2];
		GraphicsImportGetDataOffsetAndSize(gi, new int[1], size);
		if (img == null)
			return imp.empty() ? paramErr : codecBadDataErr;
		byte[] info = new byte[20];
		Components.GetComponentInfo(gi, info, 0, 0, 0);
		int type = (int)Memory.get(info, 4, 4);
		int codec = codec(type == Movies.ostype("PNGf") ? Movies.ostype("png ") : type == Movies.ostype("JPEG") ? Movies.ostype("jpeg") : type);
		desc[0] = Memory.newHandle(DESC_SIZE);
		describe(desc[0], codec >= 0 ? Movies.ostype(CODECS[codec][0]) : type, codec >= 0 ? CODECS[codec][1] : format(type).toUpperCase(),
				imp.natural.width, imp.natural.height, img.getColorModel().getPixelSize() == 24 ? 24 : 32, 0, size[0]);
		return 0;
	}

	// ---- modes and checks

	public static int GraphicsImportSetQuality(int gi, int quality) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		imp.quality = quality;
		return 0;
	}

	public static int GraphicsImportGetQuality(int gi, int[] quality) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		quality[0] = imp.quality;
		return 0;
	}

	/** Keeps the graphics mode and its colour; images are drawn over the port whatever it is. */
	public static int GraphicsImportSetGraphicsMode(int gi, int mode, byte[] color) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		imp.mode = mode;
		if (color != null)
			imp.opColor = color.clone();
		return 0;
	}

	public static int GraphicsImportGetGraphicsMode(int gi, int[] mode, byte[] color) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		mode[0] = imp.mode;
		System.arraycopy(imp.opColor, 0, color, 0, Math.min(6, color.length));
		return 0;
	}

	/** Whether the image's data can be decoded. */
	public static int GraphicsImportValidate(int gi, int[] valid) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		valid[0] = imp.image() != null ? 1 : 0;
		return 0;
	}

	/** kGraphicsImporterDrawsAllPixels (1) for an opaque image, kGraphicsImporterDoesntDrawAllPixels (2) for one with transparency. */
	public static int GraphicsImportDoesDrawAllPixels(int gi, short[] result) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		BufferedImage img = imp.image();
		if (img == null)
			return imp.empty() ? paramErr : codecBadDataErr;
		result[0] = (short)(img.getColorModel().hasAlpha() ? 2 : 1);
		return 0;
	}

	/** The user data text types (after '©') of the text keywords of images (PNG's, and the comments of JPEG and GIF). */
	private static final String[][] META = { { "title", "nam" }, { "author", "aut" }, { "description", "des" }, { "copyright", "cpy" },
		{ "creation time", "day" }, { "software", "swr" }, { "disclaimer", "dis" }, { "warning", "wrn" }, { "source", "src" },
		{ "comment", "cmt" } };

	/**
	 * Adds the image's text (javax.imageio's TextEntry nodes) to the user data: each of a
	 * keyword in META as a new text item of its type (language 0); other keywords are left out.
	 */
	public static int GraphicsImportGetMetaData(int gi, int userData) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		if (imp.empty())
			return paramErr;
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(imp.data()))) {
			ImageReader r = (ImageReader)ImageIO.getImageReaders(in).next();
			r.setInput(in);
			org.w3c.dom.NodeList text = ((org.w3c.dom.Element)r.getImageMetadata(0).getAsTree("javax_imageio_1.0")).getElementsByTagName("TextEntry");
			r.dispose();
			for (int i = 0; i < text.getLength(); i++) {
				org.w3c.dom.Element e = (org.w3c.dom.Element)text.item(i);
				for (int j = 0; j < META.length; j++)
					if (META[j][0].equalsIgnoreCase(e.getAttribute("keyword"))) {
						int type = Movies.ostype("\u00a9" + META[j][1]), h = handle(e.getAttribute("value").getBytes(StandardCharsets.ISO_8859_1));
						short err = Movies.AddUserDataText(userData, h, type, Movies.CountUserDataType(userData, type) + 1, (short)0);
						Memory.disposeHandle(h);
						if (err != 0)
							return err;
					}
			}
			return 0;
		} catch (IOException e) {
			return codecBadDataErr;
		}
	}

	/** Returns a new handle holding bytes. */
	private static int handle(byte[] b) {
		int h = Memory.newHandle(b.length);
		Memory.write(Memory.deref(h), b, 0, b.length);
		return h;
	}

	// ---- pictures

	/** Returns a picture of the importer's image: its source rectangle's pixels, its frame the bounds rectangle; null if it cannot be read. */
	private static byte[] picture(Importer imp) {
		BufferedImage img = imp.image();
		Rectangle s = imp.source.intersection(imp.natural);
		return img == null || s.isEmpty() ? null
				: Pictures.picture(img.getSubimage(s.x, s.y, s.width, s.height), Movies.round(Movies.transform(imp.matrix, s)));
	}

	/** Returns a new picture (a handle) of the image, as it would be drawn at its bounds rectangle. */
	public static int GraphicsImportGetAsPicture(int gi, int[] picture) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		byte[] b = picture(imp);
		picture[0] = b == null ? 0 : handle(b);
		return b != null ? 0 : imp.empty() ? paramErr : codecBadDataErr;
	}

	/** Saves the picture of the image as a PICT file: a 512-byte header of zeros, then the picture. */
	public static int GraphicsImportSaveAsPicture(int gi, byte[] fsSpec, int scriptCode) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		byte[] b = picture(imp);
		if (b == null)
			return imp.empty() ? paramErr : codecBadDataErr;
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(Files.path(fsSpec))) {
			out.write(new byte[512]);
			out.write(b);
			return 0;
		} catch (IOException e) {
			return fnfErr;
		}
	}

	// ---- export

	/** Returns the javax.imageio format of a QuickTime file type, or null. */
	private static String format(int type) {
		for (int i = 0; i < FORMATS.length; i++)
			if (Movies.ostype(FORMATS[i][0]) == type)
				return FORMATS[i][1];
		return null;
	}

	/** Writes the image at its natural size to a file in a format (its QuickTime file type) with javax.imageio, as 8-bit RGB for JPEG and BMP; cantFindHandler for other types. */
	public static short GraphicsImportExportImageFile(int gi, int type, int creator, byte[] fsSpec, short flags) {
		Importer imp = importer(gi);
		if (imp == null)
			return (short)Components.badComponentInstance;
		// The creator and flags are not used, so the file gets no creator, where QuickTime gives
		// the new file the creator passed.
		String format = format(type);
		BufferedImage img = imp.image();
		if (format == null || img == null)
			return format == null ? Components.cantFindHandler : imp.empty() ? paramErr : codecBadDataErr;
		if (format.equals("jpeg") || format.equals("bmp")) {
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(img, 0, 0, null);
			img = rgb;
		}
		try {
			return ImageIO.write(img, format, new File(Files.path(fsSpec))) ? 0 : Components.cantFindHandler;
		} catch (IOException e) {
			return fnfErr;
		}
	}

	/** The atom types of MIME lists and export type lists: 'mime', 'ext ', 'expo', 'ftyp'. */
	private static final int kMime = 0x6d696d65, kExtension = 0x65787420, kExportGroup = 0x6578706f, kFileType = 0x66747970;

	/** Returns the javax.imageio reader (or writer) provider of a format, or null if there is none. */
	private static javax.imageio.spi.ImageReaderWriterSpi provider(String format, boolean writer) {
		Iterator i = writer ? ImageIO.getImageWritersByFormatName(format) : ImageIO.getImageReadersByFormatName(format);
		return i.hasNext() ? writer ? ((ImageWriter)i.next()).getOriginatingProvider() : ((ImageReader)i.next()).getOriginatingProvider() : null;
	}

	/** Returns the importer's QuickTime file type (its component's subtype), or 0 if there is no such importer. */
	private static int fileType(int gi) {
		byte[] info = new byte[20];
		if (importer(gi) == null)
			return 0;
		Components.GetComponentInfo(gi, info, 0, 0, 0);
		return (int)Memory.get(info, 4, 4);
	}

	/** Returns a new atom container of the MIME types of the importer's format ('mime' atoms, IDs from 1) and its file name extensions (one 'ext ' atom, separated by commas). */
	public static int GraphicsImportGetMIMETypeList(int gi, int[] container) {
		javax.imageio.spi.ImageReaderWriterSpi p = importer(gi) == null ? null : provider(format(fileType(gi)), false);
		if (p == null)
			return Components.badComponentInstance;
		container[0] = AtomContainers.newContainer();
		String[] mime = p.getMIMETypes();
		for (int i = 0; i < mime.length; i++)
			AtomContainers.insert(container[0], 0, kMime, i + 1, 0, mime[i].getBytes(StandardCharsets.ISO_8859_1), null);
		return AtomContainers.insert(container[0], 0, kExtension, 1, 0, String.join(",", p.getFileSuffixes()).getBytes(StandardCharsets.ISO_8859_1), null);
	}

	/** Returns a new atom container of the formats javax.imageio writes: an 'expo' atom each, holding its file type ('ftyp', big-endian), MIME type and extension. */
	public static int GraphicsImportGetExportImageTypeList(int gi, int[] container) {
		if (importer(gi) == null)
			return Components.badComponentInstance;
		container[0] = AtomContainers.newContainer();
		int[] group = new int[1];
		for (int i = 0, id = 1; i < FORMATS.length; i++) {
			javax.imageio.spi.ImageReaderWriterSpi p = provider(FORMATS[i][1], true);
			if (p == null)
				continue;
			AtomContainers.insert(container[0], 0, kExportGroup, id++, 0, new byte[0], group);
			AtomContainers.insert(container[0], group[0], kFileType, 1, 0, FORMATS[i][0].getBytes(StandardCharsets.ISO_8859_1), null);
			AtomContainers.insert(container[0], group[0], kMime, 1, 0, p.getMIMETypes()[0].getBytes(StandardCharsets.ISO_8859_1), null);
			AtomContainers.insert(container[0], group[0], kExtension, 1, 0, p.getFileSuffixes()[0].getBytes(StandardCharsets.ISO_8859_1), null);
		}
		return 0;
	}

	/** Returns a copy of the export settings last set, or an empty container if none were. */
	public static int GraphicsImportGetExportSettingsAsAtomContainer(int gi, int[] container) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		container[0] = imp.exportSettings;
		if (imp.exportSettings != 0)
			return Memory.HandToHand(container);
		container[0] = AtomContainers.newContainer();
		return 0;
	}

	/** Keeps a copy of the export settings (settings[0], an atom container). */
	public static int GraphicsImportSetExportSettingsFromAtomContainer(int gi, int[] settings) {
		Importer imp = importer(gi);
		if (imp == null)
			return Components.badComponentInstance;
		int[] copy = { settings[0] };
		short err = Memory.HandToHand(copy);
		if (err == 0 && imp.exportSettings != 0)
			Memory.disposeHandle(imp.exportSettings);
		if (err == 0)
			imp.exportSettings = copy[0];
		return err;
	}

	/**
	 * Answers as if the user accepted the file given and the format its name
	 * ends with (PNG if none fits): exports the image there and returns the
	 * file, the type exported and script 0; paramErr if no file is given.
	 */
	public static int GraphicsImportDoExportImageFileDialog(int gi, byte[] defaultSpec, byte[] prompt, int filter, int[] exportedType,
			byte[] fsSpec, short[] script) {
		if (defaultSpec == null)
			return paramErr;
		String path = Files.path(defaultSpec).toLowerCase();
		exportedType[0] = Movies.ostype("PNGf");
		for (int i = 0; i < FORMATS.length; i++)
			if (path.endsWith("." + FORMATS[i][1]) || (FORMATS[i][1].equals("jpeg") && path.endsWith(".jpg")))
				exportedType[0] = Movies.ostype(FORMATS[i][0]);
		System.arraycopy(defaultSpec, 0, fsSpec, 0, Math.min(defaultSpec.length, fsSpec.length));
		script[0] = 0;
		return GraphicsImportExportImageFile(gi, exportedType[0], 0, defaultSpec, (short)0);
	}

	/** The numbers of an image description, {offset, size}; its other bytes are reserved or its name. */
	private static final int[][] DESC_NUMBERS = { { 0, 4 }, { 4, 4 }, { 12, 2 }, { 14, 2 }, { 16, 2 }, { 18, 2 }, { 20, 4 }, { 24, 4 },
		{ 28, 4 }, { 32, 2 }, { 34, 2 }, { 36, 4 }, { 40, 4 }, { 44, 4 }, { 48, 2 }, { 82, 2 }, { 84, 2 } };

	/**
	 * Saves the image as a QuickTime image file: an 'idsc' atom holding its image
	 * description (big-endian) and an 'idat' atom holding its data: the file's or
	 * handle's own PNG or JPEG data, or the image coded as PNG.
	 */
	public static int GraphicsImportSaveAsQuickTimeImageFile(int gi, byte[] fsSpec, int flags) {
		int[] desc = new int[1];
		int err = GraphicsImportGetImageDescription(gi, desc);
		if (err != 0)
			return err;
		Importer imp = importer(gi);
		try {
			byte[] data = imp.data();
			if (codec(field(desc[0], 4, 4)) < 0) {
				data = encode(codec(Movies.ostype("png ")), imp.image(), 32, 1024);
				describe(desc[0], codec(Movies.ostype("png ")), imp.natural.width, imp.natural.height, 32, 1024, data.length);
			}
			byte[] d = Memory.handleBytes(desc[0]);
			Memory.disposeHandle(desc[0]);
			for (int i = 0; i < DESC_NUMBERS.length; i++)
				MovieFiles.put(d, DESC_NUMBERS[i][0], DESC_NUMBERS[i][1], (int)Memory.get(d, DESC_NUMBERS[i][0], DESC_NUMBERS[i][1]));
			try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(Files.path(fsSpec)))) {
				out.writeInt(8 + DESC_SIZE);
				out.writeInt(Movies.ostype("idsc"));
				out.write(d, 0, DESC_SIZE);
				out.writeInt(8 + data.length);
				out.writeInt(Movies.ostype("idat"));
				out.write(data);
			}
			return 0;
		} catch (IOException e) {
			return fnfErr;
		}
	}

	// ==== the Image Compression Manager: codecs, image descriptions and still images

	/** The codecs: QuickTime's codec type, its name, and the javax.imageio format that codes it (null: raw pixels). */
	private static final String[][] CODECS = { { "raw ", "None", null }, { "jpeg", "Photo - JPEG", "jpeg" }, { "png ", "PNG", "png" } };
	private static final int kCompressor = 0x696d636f, kDecompressor = 0x696d6463; // 'imco', 'imdc'
	/** codecErr: the codec failed; noCodecErr: no codec of the type; codecExtensionNotFoundErr. */
	private static final short codecErr = -8960, noCodecErr = -8961, codecExtensionNotFoundErr = -8971;
	/** The size of an ImageDescription without extensions. */
	private static final int DESC_SIZE = 86;
	/** The pixel format infos that ICMSetPixelFormatInfo set, by pixel format. */
	private static final Map pixelFormats = new HashMap();

	/** Defines a compressor and a decompressor component for each codec; called by Components. */
	static void defineCodecs() {
		for (int i = 0; i < CODECS.length; i++) {
			Components.define(kCompressor, Movies.ostype(CODECS[i][0]), kApple, 0, CODECS[i][1] + " Compressor", () -> null);
			Components.define(kDecompressor, Movies.ostype(CODECS[i][0]), kApple, 0, CODECS[i][1] + " Decompressor", () -> null);
		}
	}

	/** Returns the index of the codec of a type, or -1. */
	private static int codec(int cType) {
		for (int i = 0; i < CODECS.length; i++)
			if (Movies.ostype(CODECS[i][0]) == cType)
				return i;
		return -1;
	}

	/** Returns the codec of a type or, for type 0, of a codec component; -1 if there is none. */
	private static int codec(int cType, int component) {
		byte[] info = new byte[20];
		if (cType == 0 && component > 0 && Components.GetComponentInfo(component, info, 0, 0, 0) == 0)
			cType = (int)Memory.get(info, 4, 4);
		return codec(cType);
	}

	/** The depth a codec codes at: JPEG 24, the others 24 or 32. */
	private static int depth(int codec, int depth) {
		// Raw pixels are coded only at 24 or 32 bits here, any other depth as 32, where
		// QuickTime's 'raw ' codec also codes lower depths such as 8 or 16.
		return "jpeg".equals(CODECS[codec][2]) || depth == 24 ? 24 : 32;
	}

	/** The most bytes a codec's data for w x h pixels takes: raw pixels, or 4 bytes a pixel and room for a format's headers. */
	private static int maxSize(int codec, int w, int h, int depth) {
		return CODECS[codec][2] == null ? w * h * depth(codec, depth) / 8 : w * h * 4 + w * h / 16 + 2048;
	}

	public static short FindCodec(int cType, int specCodec, int[] compressor, int decompressor) {
		compressor[0] = findCodec(kCompressor, cType, specCodec);
		return compressor[0] == 0 ? noCodecErr : 0;
	}

	public static short FindCodec(int cType, int specCodec, int compressor, int[] decompressor) {
		decompressor[0] = findCodec(kDecompressor, cType, specCodec);
		return decompressor[0] == 0 ? noCodecErr : 0;
	}

	/** Returns the codec component of a kind and type: the one asked for if it is one, else the first; 0 if none. */
	private static int findCodec(int kind, int cType, int spec) {
		byte[] info = new byte[20];
		if (spec > 0 && Components.GetComponentInfo(spec, info, 0, 0, 0) == 0 && (int)Memory.get(info, 0, 4) == kind
				&& (int)Memory.get(info, 4, 4) == cType)
			return spec;
		return codec(cType) < 0 ? 0 : Components.find(0, kind, cType, 0, 0, 0);
	}

	/** Fills a CodecInfo: typeName (Str31) at 0, version, revisionLevel, vendor, and minimumHeight and minimumWidth (1 pixel) at 60. */
	public static short GetCodecInfo(byte[] info, int cType, int codec) {
		int c = codec(cType, codec);
		if (c < 0)
			return noCodecErr;
		// Apart from the name, version, vendor and minimum size every field stays 0, so no
		// capability flags are reported, where QuickTime reports the flags of what the codec can
		// do.
		Arrays.fill(info, (byte)0);
		pstring(info, 0, CODECS[c][1]);
		Memory.set(info, 32, 2, 1);
		Memory.set(info, 34, 2, 1);
		Memory.set(info, 36, 4, kApple);
		Memory.set(info, 60, 2, 1);
		Memory.set(info, 62, 2, 1);
		return 0;
	}

	/** The Image Compression Manager's version: that of the QuickTime that Gestalt('qtim') reports, in its high word (3.0: 0x0300). */
	public static short CodecManagerVersion(int[] version) {
		version[0] = Toolbox.QT_VERSION >>> 16;
		return 0;
	}

	/** Writes a Pascal string into an array. */
	private static void pstring(byte[] b, int off, String s) {
		b[off] = (byte)s.length();
		System.arraycopy(s.getBytes(), 0, b, off + 1, s.length());
	}

	/**
	 * Makes a CodecNameList, a Ptr: a count (2 bytes) and a CodecName of 44 bytes
	 * for each codec (its compressor, its type, its type name as a Str31, a handle
	 * to its name as a Pascal string).
	 */
	public static short GetCodecNameList(int[] list, short showAll) {
		int p = Memory.NewPtr(2 + 44 * CODECS.length);
		Memory.set(p, 2, CODECS.length);
		for (int i = 0; i < CODECS.length; i++) {
			int e = p + 2 + 44 * i, cType = Movies.ostype(CODECS[i][0]);
			byte[] name = new byte[32];
			pstring(name, 0, CODECS[i][1]);
			int h = Memory.newHandle(CODECS[i][1].length() + 1);
			Memory.write(Memory.deref(h), name, 0, CODECS[i][1].length() + 1);
			Memory.set(e, 4, Components.find(0, kCompressor, cType, 0, 0, 0));
			Memory.set(e + 4, 4, cType);
			Memory.write(e + 8, name, 0, 32);
			Memory.set(e + 40, 4, h);
		}
		list[0] = p;
		return 0;
	}

	/** Fills an ICMPixelFormatInfo (size at 0, formatFlags at 4, bitsPerPixel at 8): as set, or for a known format; paramErr for others. */
	public static synchronized short ICMGetPixelFormatInfo(int format, byte[] info) {
		byte[] set = (byte[])pixelFormats.get(Integer.valueOf(format));
		if (set != null) {
			System.arraycopy(set, 0, info, 0, Math.min(set.length, info.length));
			return 0;
		}
		int bits = QuickDraw.QTGetPixelSize(format);
		if (bits == 0)
			return paramErr;
		Arrays.fill(info, (byte)0);
		Memory.set(info, 0, 4, info.length);
		Memory.set(info, 8, 2, bits);
		return 0;
	}

	public static synchronized short ICMSetPixelFormatInfo(int format, byte[] info) {
		pixelFormats.put(Integer.valueOf(format), info.clone());
		return 0;
	}

	// ---- image descriptions: a handle; cType at 4, vendor at 20, spatialQuality at 28, width and height at 32,
	// resolutions at 36, dataSize at 44, frameCount at 48, name at 50, depth at 82, clutID at 84, then extensions

	/** Describes w x h pixels coded by a codec (its type and name) in an image description. */
	private static void describe(int desc, int cType, String name, int w, int h, int depth, int quality, int size) {
		if (Memory.handleSize(desc) < DESC_SIZE)
			Memory.setHandleSize(desc, DESC_SIZE);
		byte[] d = new byte[DESC_SIZE];
		Memory.set(d, 0, 4, DESC_SIZE);
		Memory.set(d, 4, 4, cType);
		Memory.set(d, 20, 4, kApple);
		Memory.set(d, 28, 4, quality);
		Memory.set(d, 32, 2, w);
		Memory.set(d, 34, 2, h);
		Memory.set(d, 36, 4, 72 << 16);
		Memory.set(d, 40, 4, 72 << 16);
		Memory.set(d, 44, 4, size);
		Memory.set(d, 48, 2, 1);
		pstring(d, 50, name);
		Memory.set(d, 82, 2, depth);
		Memory.set(d, 84, 2, -1);
		Memory.write(Memory.deref(desc), d, 0, DESC_SIZE);
	}

	private static void describe(int desc, int codec, int w, int h, int depth, int quality, int size) {
		describe(desc, Movies.ostype(CODECS[codec][0]), CODECS[codec][1], w, h, depth, quality, size);
	}

	/** Returns a field of an image description. */
	private static int field(int desc, int off, int size) {
		long v = Memory.get(Memory.deref(desc) + off, size);
		return size == 2 ? (short)v : (int)v;
	}

	/** Checks an image description: paramErr if it is no handle, noCodecErr if no codec decodes it. */
	private static short check(int desc) {
		if (Memory.handleSize(desc) < DESC_SIZE)
			return paramErr;
		return codec(field(desc, 4, 4)) < 0 && field(desc, 4, 4) != QuickDraw.kBGRA ? noCodecErr : 0;
	}

	public static short MakeImageDescriptionForPixMap(int pixMap, int[] desc) {
		int p = Memory.deref(pixMap);
		Rectangle b = QuickDraw.rect(p + 6);
		int depth = (int)Memory.get(p + 32, 2);
		desc[0] = Memory.newHandle(DESC_SIZE);
		describe(desc[0], 0, b.width, b.height, depth, 0, b.width * b.height * depth / 8);
		if ((int)Memory.get(p + 38, 4) == QuickDraw.kBGRA)
			Memory.set(Memory.deref(desc[0]) + 4, 4, QuickDraw.kBGRA);
		return 0;
	}

	/**
	 * Gives an image description a copy of a color table (0: none): the table follows its
	 * first 86 bytes, before its extensions, within idSize; its clutID says so: 0, the
	 * table is in the description, or -1, none.
	 */
	public static short SetImageDescriptionCTable(int desc, int table) {
		if (Memory.handleSize(desc) < DESC_SIZE)
			return paramErr;
		byte[] d = Memory.handleBytes(desc), t = table == 0 ? new byte[0] : Memory.handleBytes(table);
		int idSize = Math.max(DESC_SIZE, Math.min(field(desc, 0, 4), d.length));
		Memory.setHandleSize(desc, d.length - idSize + DESC_SIZE + t.length);
		Memory.write(Memory.deref(desc) + DESC_SIZE, t, 0, t.length);
		Memory.write(Memory.deref(desc) + DESC_SIZE + t.length, d, idSize, d.length - idSize);
		Memory.set(Memory.deref(desc), 4, DESC_SIZE + t.length);
		Memory.set(Memory.deref(desc) + 84, 2, table == 0 ? -1 : 0);
		return 0;
	}

	/** Returns a new handle holding a copy of the description's color table; 0 if it has none. */
	public static short GetImageDescriptionCTable(int desc, int[] table) {
		int n = Memory.handleSize(desc) < DESC_SIZE ? 0 : field(desc, 0, 4) - DESC_SIZE;
		table[0] = n > 0 ? handle(Memory.bytes(Memory.deref(desc) + DESC_SIZE, n)) : 0;
		return 0;
	}

	/** Returns a new handle holding the data of the description's index-th (from 1) extension of a type: atoms {size, type, data} after its first idSize bytes. */
	public static short GetImageDescriptionExtension(int desc, int[] h, int type, int index) {
		h[0] = 0;
		if (Memory.handleSize(desc) < DESC_SIZE)
			return paramErr;
		int p = Memory.deref(desc), end = Memory.handleSize(desc);
		for (int off = field(desc, 0, 4), size; off + 8 <= end && (size = (int)Memory.get(p + off, 4)) >= 8; off += size)
			if ((int)Memory.get(p + off + 4, 4) == type && --index == 0) {
				h[0] = Memory.newHandle(size - 8);
				Memory.BlockMoveData(p + off + 8, Memory.deref(h[0]), size - 8);
				return 0;
			}
		return codecExtensionNotFoundErr;
	}

	/** Makes an offscreen GWorld the size of an image description: of 1-bit pixels for its depth 1, else of 32-bit pixels. */
	public static short NewImageGWorld(int[] port, int desc, int flags) {
		if (Memory.handleSize(desc) < DESC_SIZE)
			return paramErr;
		port[0] = QuickDraw.newPort(field(desc, 82, 2) == 1 ? QuickDraw.k1Monochrome : QuickDraw.kBGRA, new Rectangle(field(desc, 32, 2), field(desc, 34, 2)), true);
		return 0;
	}

	// ---- pixels and compressed data

	/** Returns the current port if its PixMap is pixMap (the library sets the port of the PixMap it passes), else 0. */
	private static int portOf(int pixMap) {
		int port = QuickDraw.currentPort();
		return pixMap != 0 && QuickDraw.pixMap(port) == pixMap ? port : 0;
	}

	/** Returns a copy of a rectangle of a port's pixels (in its local coordinates; null: its portRect). */
	private static BufferedImage pixels(int port, byte[] rect) {
		Rectangle r = rect == null ? QuickDraw.bounds(port) : QuickDraw.rect(rect);
		Rectangle b = QuickDraw.rect(Memory.deref(QuickDraw.pixMap(port)) + 6);
		BufferedImage out = new BufferedImage(Math.max(r.width, 1), Math.max(r.height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(QuickDraw.image(port), b.x - r.x, b.y - r.y, null);
		g.dispose();
		return out;
	}

	/**
	 * Returns the bytes of compressed data: a byte[], an int[] (seen as little-endian
	 * memory) or the Integer address of memory; at most size bytes (0: all there are).
	 */
	static byte[] bytes(Object data, int size) {
		if (data instanceof byte[]) {
			byte[] b = (byte[])data;
			return size > 0 && size < b.length ? Arrays.copyOf(b, size) : b;
		}
		if (data instanceof int[]) {
			int[] a = (int[])data;
			byte[] b = new byte[size > 0 ? Math.min(size, a.length * 4) : a.length * 4];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte)(a[i >> 2] >>> ((i & 3) * 8));
			return b;
		}
		int addr = ((Integer)data).intValue(), n = Memory.extent(addr);
		return Memory.bytes(addr, size > 0 ? Math.min(size, n) : n);
	}

	/** Stores bytes into the storage of compressed data (as bytes reads it); paramErr if they do not fit. */
	private static short store(Object data, byte[] b) {
		if (data instanceof byte[]) {
			if (b.length > ((byte[])data).length)
				return paramErr;
			System.arraycopy(b, 0, data, 0, b.length);
		} else if (data instanceof int[]) {
			int[] a = (int[])data;
			if (b.length > a.length * 4)
				return paramErr;
			for (int i = 0; i < b.length; i++) {
				int shift = (i & 3) * 8;
				a[i >> 2] = (a[i >> 2] & ~(0xff << shift)) | ((b[i] & 0xff) << shift);
			}
		} else {
			int addr = ((Integer)data).intValue();
			if (Memory.extent(addr) < b.length)
				return paramErr;
			Memory.write(addr, b, 0, b.length);
		}
		return 0;
	}

	/** Codes an image in a codec's format at a depth (24 or 32; raw pixels are rows of A,R,G,B or R,G,B) and quality (0 to 1024). */
	private static byte[] encode(int codec, BufferedImage img, int depth, int quality) throws IOException {
		int w = img.getWidth(), h = img.getHeight();
		if (CODECS[codec][2] == null) {
			int n = depth / 8;
			byte[] out = new byte[w * h * n];
			for (int y = 0, o = 0; y < h; y++)
				for (int x = 0; x < w; x++, o += n)
					for (int k = 0, argb = img.getRGB(x, y); k < n; k++)
						out[o + k] = (byte)(argb >> (8 * (n - 1 - k)));
			return out;
		}
		BufferedImage src = img;
		if (depth != 32) {
			src = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			src.createGraphics().drawImage(img, 0, 0, null);
		}
		ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName(CODECS[codec][2]).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (CODECS[codec][2].equals("jpeg")) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(quality, 1024)) / 1024f);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(src, null, null), param);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	/** Decodes compressed data (or pixels in 'BGRA') as its image description describes it; null if no codec decodes it or it cannot be decoded. */
	static BufferedImage decode(int desc, byte[] data) {
		return decode(field(desc, 4, 4), field(desc, 32, 2), field(desc, 34, 2), field(desc, 82, 2), data);
	}

	/** Decodes compressed data (or pixels in 'BGRA') of a codec type, width, height and depth; null if no codec decodes it or it cannot be decoded. */
	static BufferedImage decode(int cType, int w, int h, int depth, byte[] data) {
		int codec = codec(cType), n = depth == 24 ? 3 : 4;
		boolean bgra = cType == QuickDraw.kBGRA;
		if (codec < 0 && !bgra)
			return null;
		if (!bgra && CODECS[codec][2] != null) {
			try {
				return ImageIO.read(new ByteArrayInputStream(data));
			} catch (IOException e) {
				return null;
			}
		}
		if (w <= 0 || h <= 0 || data.length < w * h * n)
			return null;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0, o = 0; y < h; y++)
			for (int x = 0; x < w; x++, o += n) {
				int v = n == 3 ? 0xff : 0;
				for (int k = 0; k < n; k++)
					v = (v << 8) | (data[o + (bgra ? n - 1 - k : k)] & 0xff);
				img.setRGB(x, y, v);
			}
		return img;
	}

	/** Returns the similarity of two images over the pixels they share: 1 less the mean difference of their colours. */
	private static double similarity(BufferedImage a, BufferedImage b) {
		int w = Math.min(a.getWidth(), b.getWidth()), h = Math.min(a.getHeight(), b.getHeight());
		long diff = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int k = 0, p = a.getRGB(x, y), q = b.getRGB(x, y); k < 24; k += 8)
					diff += Math.abs(((p >> k) & 0xff) - ((q >> k) & 0xff));
		return 1 - diff / (255.0 * 3 * Math.max(w * h, 1));
	}

	/** Draws the source rectangle of an image through a matrix into a port, within a mask (0: none) and the port's clip, and shows the port. */
	private static void draw(BufferedImage img, int port, Rectangle s, int[] matrix, int mask, Composite composite, Object interpolation) {
		Graphics2D g = QuickDraw.graphics(port);
		try {
			if (mask != 0)
				g.clip(Regions.shape(mask));
			g.setComposite(composite);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
			g.transform(affine(matrix));
			s = s.intersection(new Rectangle(img.getWidth(), img.getHeight()));
			g.drawImage(img, s.x, s.y, s.x + s.width, s.y + s.height, s.x, s.y, s.x + s.width, s.y + s.height, null);
		} finally {
			g.dispose();
		}
		QuickDraw.changed(port);
	}

	/** The AffineTransform of a matrix (Fixed entries; the third column is taken as 0, 0, 1). */
	static AffineTransform affine(int[] m) {
		return new AffineTransform(m[0] / 65536.0, m[1] / 65536.0, m[3] / 65536.0, m[4] / 65536.0, m[6] / 65536.0, m[7] / 65536.0);
	}

	/** Reads a MatrixRecord; null gives the identity. */
	private static int[] matrix(byte[] m) {
		int[] mx = Movies.identity();
		for (int i = 0; m != null && i < 9; i++)
			mx[i] = (int)Memory.get(m, i * 4, 4);
		return mx;
	}

	// ---- still images (QTImage): CompressImage(src, srcRect, quality, cType, desc, data) and the others

	public static short CompressImage(int pixMap, byte[] rect, int quality, int cType, int desc, byte[] data) {
		return compress(pixMap, rect, 32, quality, cType, 0, desc, data);
	}

	public static short CompressImage(int pixMap, byte[] rect, int quality, int cType, int desc, int[] data) {
		return compress(pixMap, rect, 32, quality, cType, 0, desc, data);
	}

	public static short CompressImage(int pixMap, byte[] rect, int quality, int cType, int desc, int data) {
		return compress(pixMap, rect, 32, quality, cType, 0, desc, Integer.valueOf(data));
	}

	public static short FCompressImage(int pixMap, byte[] rect, short depth, int quality, int cType, int codec, int table, short flags,
			int bufferSize, int progress, int dataProc, int desc, byte[] data) {
		return compress(pixMap, rect, depth, quality, cType, codec, desc, data);
	}

	public static short FCompressImage(int pixMap, byte[] rect, short depth, int quality, int cType, int codec, int table, short flags,
			int bufferSize, int progress, int dataProc, int desc, int[] data) {
		return compress(pixMap, rect, depth, quality, cType, codec, desc, data);
	}

	public static short FCompressImage(int pixMap, byte[] rect, short depth, int quality, int cType, int codec, int table, short flags,
			int bufferSize, int progress, int dataProc, int desc, int data) {
		return compress(pixMap, rect, depth, quality, cType, codec, desc, Integer.valueOf(data));
	}

	/** Codes a rectangle of the pixels of the current port (whose PixMap pixMap is) into data and describes them in desc. */
	private static short compress(int pixMap, byte[] rect, int depth, int quality, int cType, int codecComponent, int desc, Object data) {
		int codec = codec(cType, codecComponent), port = portOf(pixMap);
		if (codec < 0)
			return noCodecErr;
		if (port == 0 || Memory.handleSize(desc) < 0)
			return paramErr;
		return compress(codec, pixels(port, rect), depth, quality, desc, data);
	}

	/** Codes an image into data and describes it in desc. */
	private static short compress(int codec, BufferedImage img, int depth, int quality, int desc, Object data) {
		depth = depth(codec, depth);
		byte[] out;
		try {
			out = encode(codec, img, depth, quality);
		} catch (IOException e) {
			return codecErr;
		}
		short err = store(data, out);
		if (err == 0)
			describe(desc, codec, img.getWidth(), img.getHeight(), depth, quality, out.length);
		return err;
	}

	/** Decodes the data that desc describes and codes it again with another codec, depth and quality, described in dstDesc. */
	private static short convert(int desc, Object src, int depth, int quality, int cType, int codecComponent, int dstDesc, Object dst) {
		short err = check(desc);
		int codec = codec(cType, codecComponent);
		if (err != 0 || codec < 0)
			return err != 0 ? err : noCodecErr;
		BufferedImage img = decode(desc, bytes(src, field(desc, 44, 4)));
		return img == null ? codecBadDataErr : compress(codec, img, depth, quality, dstDesc, dst);
	}

	public static short ConvertImage(int desc, byte[] src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, byte[] dst) {
		return convert(desc, src, depth, quality, cType, codec, dstDesc, dst);
	}

	public static short ConvertImage(int desc, byte[] src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, int[] dst) {
		return convert(desc, src, depth, quality, cType, codec, dstDesc, dst);
	}

	public static short ConvertImage(int desc, byte[] src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, int dst) {
		return convert(desc, src, depth, quality, cType, codec, dstDesc, Integer.valueOf(dst));
	}

	public static short ConvertImage(int desc, int[] src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, byte[] dst) {
		return convert(desc, src, depth, quality, cType, codec, dstDesc, dst);
	}

	public static short ConvertImage(int desc, int[] src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, int[] dst) {
		return convert(desc, src, depth, quality, cType, codec, dstDesc, dst);
	}

	public static short ConvertImage(int desc, int[] src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, int dst) {
		return convert(desc, src, depth, quality, cType, codec, dstDesc, Integer.valueOf(dst));
	}

	public static short ConvertImage(int desc, int src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, byte[] dst) {
		return convert(desc, Integer.valueOf(src), depth, quality, cType, codec, dstDesc, dst);
	}

	public static short ConvertImage(int desc, int src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, int[] dst) {
		return convert(desc, Integer.valueOf(src), depth, quality, cType, codec, dstDesc, dst);
	}

	public static short ConvertImage(int desc, int src, short depth, int table, int accuracy, int quality, int cType, int codec, int dstDesc, int dst) {
		return convert(desc, Integer.valueOf(src), depth, quality, cType, codec, dstDesc, Integer.valueOf(dst));
	}

	/** Crops the image that desc describes to a rectangle, coded again as before, and describes the result in desc. */
	private static short trim(int desc, Object src, Object dst, byte[] rect) {
		short err = check(desc);
		BufferedImage img = err == 0 ? decode(desc, bytes(src, field(desc, 44, 4))) : null;
		if (img == null)
			return err != 0 ? err : codecBadDataErr;
		Rectangle r = QuickDraw.rect(rect).intersection(new Rectangle(img.getWidth(), img.getHeight()));
		if (r.isEmpty())
			return paramErr;
		return compress(codec(field(desc, 4, 4)), img.getSubimage(r.x, r.y, r.width, r.height), field(desc, 82, 2), field(desc, 28, 4), desc, dst);
	}

	public static short TrimImage(int desc, byte[] src, int inSize, int dataProc, byte[] dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, src, dst, rect);
	}

	public static short TrimImage(int desc, byte[] src, int inSize, int dataProc, int[] dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, src, dst, rect);
	}

	public static short TrimImage(int desc, byte[] src, int inSize, int dataProc, int dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, src, Integer.valueOf(dst), rect);
	}

	public static short TrimImage(int desc, int[] src, int inSize, int dataProc, byte[] dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, src, dst, rect);
	}

	public static short TrimImage(int desc, int[] src, int inSize, int dataProc, int[] dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, src, dst, rect);
	}

	public static short TrimImage(int desc, int[] src, int inSize, int dataProc, int dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, src, Integer.valueOf(dst), rect);
	}

	public static short TrimImage(int desc, int src, int inSize, int dataProc, byte[] dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, Integer.valueOf(src), dst, rect);
	}

	public static short TrimImage(int desc, int src, int inSize, int dataProc, int[] dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, Integer.valueOf(src), dst, rect);
	}

	public static short TrimImage(int desc, int src, int inSize, int dataProc, int dst, int outSize, int flushProc, byte[] rect, int progress) {
		return trim(desc, Integer.valueOf(src), Integer.valueOf(dst), rect);
	}

	/**
	 * Decodes the data that desc describes (at most size bytes; 0: as many as desc says)
	 * and draws its source rectangle (null: all of it) through a matrix into a port,
	 * within a mask; pixels are copied (srcCopy), scaled to the nearest pixel.
	 */
	private static short decompress(Object data, int size, int desc, int port, byte[] srcRect, int[] matrix, int mask) {
		short err = check(desc);
		if (err != 0 || !QuickDraw.isPort(port))
			return err != 0 ? err : paramErr;
		BufferedImage img = decode(desc, bytes(data, size > 0 ? size : field(desc, 44, 4)));
		if (img == null)
			return codecBadDataErr;
		Rectangle s = srcRect == null ? new Rectangle(img.getWidth(), img.getHeight()) : QuickDraw.rect(srcRect);
		draw(img, port, s, matrix, mask, AlphaComposite.Src, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		return 0;
	}

	/** The matrix that maps the source rectangle (null: the image that desc describes) onto the destination rectangle. */
	private static int[] rectMatrix(int desc, byte[] srcRect, byte[] dstRect) {
		Rectangle s = srcRect == null ? new Rectangle(field(desc, 32, 2), field(desc, 34, 2)) : QuickDraw.rect(srcRect);
		return Movies.rectMatrix(s, QuickDraw.rect(dstRect));
	}

	public static short DecompressImage(byte[] data, int desc, int pixMap, byte[] srcRect, byte[] dstRect, short mode, int mask) {
		// The transfer mode is not used and pixels are always copied, where QuickTime draws with
		// the mode given, such as blend or transparent.
		return decompress(data, 0, desc, portOf(pixMap), srcRect, rectMatrix(desc, srcRect, dstRect), mask);
	}

	public static short DecompressImage(int[] data, int desc, int pixMap, byte[] srcRect, byte[] dstRect, short mode, int mask) {
		return decompress(data, 0, desc, portOf(pixMap), srcRect, rectMatrix(desc, srcRect, dstRect), mask);
	}

	public static short DecompressImage(int data, int desc, int pixMap, byte[] srcRect, byte[] dstRect, short mode, int mask) {
		return decompress(Integer.valueOf(data), 0, desc, portOf(pixMap), srcRect, rectMatrix(desc, srcRect, dstRect), mask);
	}

	public static short FDecompressImage(int data, int desc, int pixMap, byte[] srcRect, byte[] matrix, short mode, int mask, int matte,
			byte[] matteRect, int accuracy, int codec, int bufferSize, int dataProc, int progress) {
		// The matte, its rectangle, accuracy, codec and procs are not used, where QuickTime blends
		// the image through the matte when one is given.
		return decompress(Integer.valueOf(data), 0, desc, portOf(pixMap), srcRect, matrix(matrix), mask);
	}

	public static short FDecompressImage(byte[] data, int desc, int pixMap, byte[] srcRect, byte[] matrix, short mode, int mask, int matte,
			byte[] matteRect, int accuracy, int codec, int bufferSize, int dataProc, int progress) {
		return decompress(data, 0, desc, portOf(pixMap), srcRect, matrix(matrix), mask);
	}

	public static short FDecompressImage(int[] data, int desc, int pixMap, byte[] srcRect, byte[] matrix, short mode, int mask, int matte,
			byte[] matteRect, int accuracy, int codec, int bufferSize, int dataProc, int progress) {
		return decompress(data, 0, desc, portOf(pixMap), srcRect, matrix(matrix), mask);
	}

	/** The rectangle given, or the portRect of the port of pixMap; null if neither. */
	private static Rectangle area(int pixMap, byte[] rect) {
		int port = portOf(pixMap);
		return rect != null ? QuickDraw.rect(rect) : port != 0 ? QuickDraw.bounds(port) : null;
	}

	public static short GetMaxCompressionSize(int pixMap, byte[] rect, short depth, int quality, int cType, int codecComponent, int[] size) {
		int codec = codec(cType, codecComponent);
		Rectangle r = area(pixMap, rect);
		if (codec < 0 || r == null)
			return codec < 0 ? noCodecErr : paramErr;
		size[0] = maxSize(codec, r.width, r.height, depth);
		return 0;
	}

	/** The time the codec takes to code the pixels, in milliseconds, measured; 0 without pixels. */
	public static short GetCompressionTime(int pixMap, byte[] rect, short depth, int cType, int codecComponent, int spatialQuality,
			int temporalQuality, int[] time) {
		int codec = codec(cType, codecComponent), port = portOf(pixMap);
		if (codec < 0)
			return noCodecErr;
		long start = System.nanoTime();
		try {
			if (port != 0)
				encode(codec, pixels(port, rect), depth(codec, depth), 512);
		} catch (IOException e) {
			return codecErr;
		}
		time[0] = port == 0 ? 0 : (int)((System.nanoTime() - start) / 1000000);
		return 0;
	}

	/** The size of compressed data, found in the data: raw pixels, PNG chunks to IEND, JPEG to its EOI marker. */
	private static short compressedSize(int desc, Object data, int[] size) {
		short err = check(desc);
		if (err != 0)
			return err;
		byte[] b = bytes(data, 0);
		String format = CODECS[codec(field(desc, 4, 4))][2];
		int n = format == null ? field(desc, 32, 2) * field(desc, 34, 2) * (field(desc, 82, 2) == 24 ? 3 : 4) : -1;
		for (int i = 8; "png".equals(format) && i + 8 <= b.length; i += 12 + ByteBuffer.wrap(b).getInt(i))
			if (b[i + 4] == 'I' && b[i + 5] == 'E' && b[i + 6] == 'N' && b[i + 7] == 'D')
				n = i + 12;
		for (int i = 2; "jpeg".equals(format) && n < 0 && i + 1 < b.length; i++)
			if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd9)
				n = i + 2;
		if (n < 0 || n > b.length)
			return codecBadDataErr;
		size[0] = n;
		return 0;
	}

	public static short GetCompressedImageSize(int desc, byte[] data, int bufferSize, int dataProc, int[] size) {
		return compressedSize(desc, data, size);
	}

	public static short GetCompressedImageSize(int desc, int[] data, int bufferSize, int dataProc, int[] size) {
		return compressedSize(desc, data, size);
	}

	public static short GetCompressedImageSize(int desc, int data, int bufferSize, int dataProc, int[] size) {
		return compressedSize(desc, Integer.valueOf(data), size);
	}

	/** The similarity (Fixed, 0 to 1) of a rectangle of the current port's pixels and the image that compressed data decodes to. */
	private static short similarity(int pixMap, byte[] rect, int desc, Object data, int[] similarity) {
		short err = check(desc);
		int port = portOf(pixMap);
		BufferedImage img = err == 0 && port != 0 ? decode(desc, bytes(data, field(desc, 44, 4))) : null;
		if (img == null)
			return err != 0 ? err : port == 0 ? paramErr : codecBadDataErr;
		similarity[0] = (int)Math.round(similarity(pixels(port, rect), img) * 65536);
		return 0;
	}

	public static short GetSimilarity(int pixMap, byte[] rect, int desc, byte[] data, int[] similarity) {
		return similarity(pixMap, rect, desc, data, similarity);
	}

	public static short GetSimilarity(int pixMap, byte[] rect, int desc, int[] data, int[] similarity) {
		return similarity(pixMap, rect, desc, data, similarity);
	}

	public static short GetSimilarity(int pixMap, byte[] rect, int desc, int data, int[] similarity) {
		return similarity(pixMap, rect, desc, Integer.valueOf(data), similarity);
	}

	public static short DisposeCodecNameList(int list) {
		if (Memory.size(list) < 2)
			return paramErr;
		for (int i = 0, n = (short)Memory.get(list, 2); i < n; i++)
			Memory.disposeHandle((int)Memory.get(list + 2 + 44 * i + 40, 4));
		Memory.DisposePtr(list);
		return 0;
	}

	// ==== image sequences

	/** What compression and decompression sequences share: a time base and data sources. */
	static class Sequence {
		int timeBase;
		List sources = new ArrayList();
	}

	/** A compression sequence: its source, codec, quality, key frame rate, frame number and previous frame. */
	static final class CSequence extends Sequence {
		Rectangle bounds;
		int codec, depth, spatialQuality, temporalQuality, keyFrameRate, desc, frame, packetSize, prevPort;
		byte[] dataRate = new byte[24];
		BufferedImage prev;
	}

	/** A decompression sequence: its image description, port, source rectangle, matrix, mask, matte and modes. */
	static final class DSequence extends Sequence {
		int desc, port, mask, matte, mode, accuracy, flags, imagePort, screenPort;
		Rectangle source, matteRect;
		int[] matrix;
		byte[] opColor = new byte[6];
	}

	/** Returns the sequence of a kind with the id, or null. */
	private static Object sequence(int seq, Class kind) {
		Object o = Memory.object(seq);
		return kind.isInstance(o) ? o : null;
	}

	/** Returns a new offscreen port of 32-bit pixels over bounds. */
	private static int newPort(Rectangle bounds) {
		return QuickDraw.newPort(QuickDraw.kBGRA, bounds, true);
	}

	/** Copies an image into a port at its top-left. */
	private static void copy(BufferedImage img, int port) {
		Rectangle b = QuickDraw.bounds(port);
		draw(img, port, new Rectangle(img.getWidth(), img.getHeight()), Movies.rectMatrix(new Rectangle(b.getSize()), b), 0,
				AlphaComposite.Src, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	/**
	 * Begins compressing frames of the current port (whose PixMap src is) within
	 * srcRect with a codec; describes them in desc.
	 */
	public static short CompressSequenceBegin(int[] seq, int src, int prev, byte[] srcRect, byte[] prevRect, short depth, int cType, int codec,
			int spatialQuality, int temporalQuality, int keyFrameRate, int table, short flags, int desc) {
		CSequence s = new CSequence();
		s.codec = codec(cType, codec);
		int port = portOf(src);
		if (s.codec < 0)
			return noCodecErr;
		if (port == 0 || Memory.handleSize(desc) < 0)
			return paramErr;
		s.bounds = srcRect == null ? QuickDraw.bounds(port) : QuickDraw.rect(srcRect);
		s.depth = depth(s.codec, depth);
		s.spatialQuality = spatialQuality;
		s.temporalQuality = temporalQuality;
		s.keyFrameRate = keyFrameRate;
		s.desc = desc;
		describe(desc, s.codec, s.bounds.width, s.bounds.height, s.depth, spatialQuality, 0);
		seq[0] = Memory.register(s, 4);
		return 0;
	}

	/**
	 * Compresses a frame: the pixels of the current port within rect (null: the
	 * sequence's source rectangle). Each frame is
	 * coded on its own; similarity is 0 for a key frame, else how like the previous
	 * frame it is (255: the same).
	 */
	private static short compressFrame(int seq, int src, byte[] rect, Object data, int[] dataSize, byte[] similarity) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		int port = portOf(src);
		if (s == null || port == 0)
			return paramErr;
		BufferedImage img = pixels(port, rect != null ? rect : rect(s.bounds));
		short err = compress(s.codec, img, s.depth, s.spatialQuality, s.desc, data);
		if (err != 0)
			return err;
		boolean key = s.prev == null || s.keyFrameRate <= 1 || s.frame % s.keyFrameRate == 0;
		dataSize[0] = field(s.desc, 44, 4);
		similarity[0] = key ? 0 : (byte)Math.round(similarity(s.prev, img) * 255);
		s.prev = img;
		s.frame++;
		if (s.prevPort != 0)
			copy(img, s.prevPort);
		return 0;
	}

	public static short CompressSequenceFrame(int seq, int src, byte[] rect, short flags, byte[] data, int[] dataSize, byte[] similarity, int async) {
		// The frame is coded before this returns and async is not used, so no completion proc is
		// called, where QuickTime calls it when an asynchronous frame is done.
		return compressFrame(seq, src, rect, data, dataSize, similarity);
	}

	public static short CompressSequenceFrame(int seq, int src, byte[] rect, short flags, int[] data, int[] dataSize, byte[] similarity, int async) {
		return compressFrame(seq, src, rect, data, dataSize, similarity);
	}

	public static short CompressSequenceFrame(int seq, int src, byte[] rect, short flags, int data, int[] dataSize, byte[] similarity, int async) {
		return compressFrame(seq, src, rect, Integer.valueOf(data), dataSize, similarity);
	}

	public static short GetCSequenceMaxCompressionSize(int seq, int src, int[] size) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		size[0] = maxSize(s.codec, s.bounds.width, s.bounds.height, s.depth);
		return 0;
	}

	public static short SetCSequenceQuality(int seq, int spatialQuality, int temporalQuality) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		s.spatialQuality = spatialQuality;
		s.temporalQuality = temporalQuality;
		return 0;
	}

	public static short SetCSequenceKeyFrameRate(int seq, int rate) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		s.keyFrameRate = rate;
		return 0;
	}

	public static short GetCSequenceKeyFrameRate(int seq, int[] rate) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		rate[0] = s.keyFrameRate;
		return 0;
	}

	public static short SetCSequenceFrameNumber(int seq, int frame) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		s.frame = frame;
		return 0;
	}

	public static short GetCSequenceFrameNumber(int seq, int[] frame) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		frame[0] = s.frame;
		return 0;
	}

	/** Sets the previous frame to the pixels of the current port within rect. */
	public static short SetCSequencePrev(int seq, int prev, byte[] rect) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		int port = portOf(prev);
		if (s == null || port == 0)
			return paramErr;
		s.prev = pixels(port, rect);
		if (s.prevPort != 0)
			copy(s.prev, s.prevPort);
		return 0;
	}

	/** Returns a GWorld that holds the previous frame, made the first time. */
	public static short GetCSequencePrevBuffer(int seq, int[] port) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		if (s.prevPort == 0) {
			s.prevPort = newPort(new Rectangle(s.bounds.getSize()));
			if (s.prev != null)
				copy(s.prev, s.prevPort);
		}
		port[0] = s.prevPort;
		return 0;
	}

	public static short SetCSequenceDataRateParams(int seq, byte[] params) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		s.dataRate = params.clone();
		return 0;
	}

	public static short GetCSequenceDataRateParams(int seq, byte[] params) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		System.arraycopy(s.dataRate, 0, params, 0, Math.min(params.length, s.dataRate.length));
		return 0;
	}

	public static short SetCSequencePreferredPacketSize(int seq, int size) {
		CSequence s = (CSequence)sequence(seq, CSequence.class);
		if (s == null)
			return paramErr;
		s.packetSize = size;
		return 0;
	}

	/**
	 * Begins decompressing frames that desc describes into a port (0: the current
	 * one): their source rectangle (null: all) through a matrix (null: identity),
	 * within a mask (the sequence's copy).
	 */
	public static short DecompressSequenceBegin(int[] seq, int desc, int port, int device, byte[] srcRect, byte[] matrix, short mode,
			int mask, short flags, int accuracy, int codec) {
		short err = Memory.handleSize(desc) >= DESC_SIZE && Effects.isEffect(field(desc, 4, 4)) ? 0 : check(desc);
		if (err != 0)
			return err;
		DSequence s = new DSequence();
		s.desc = desc;
		s.port = port != 0 ? port : QuickDraw.currentPort();
		if (!QuickDraw.isPort(s.port))
			return paramErr;
		s.source = srcRect == null ? null : QuickDraw.rect(srcRect);
		s.matrix = matrix(matrix);
		s.mode = mode;
		s.mask = mask == 0 ? 0 : copyRegion(mask);
		s.flags = flags;
		s.accuracy = accuracy;
		seq[0] = Memory.register(s, 4);
		return 0;
	}

	private static short beginS(int[] seq, int desc, Object data, int size, int port, byte[] srcRect, byte[] matrix, short mode, int mask,
			short flags, int accuracy, int codec) {
		short err = DecompressSequenceBegin(seq, desc, port, 0, srcRect, matrix, mode, mask, flags, accuracy, codec);
		return err != 0 ? err : decompressFrame(seq[0], data, size);
	}

	public static short DecompressSequenceBeginS(int[] seq, int desc, byte[] data, int size, int port, int device, byte[] srcRect,
			byte[] matrix, short mode, int mask, short flags, int accuracy, int codec) {
		return beginS(seq, desc, data, size, port, srcRect, matrix, mode, mask, flags, accuracy, codec);
	}

	public static short DecompressSequenceBeginS(int[] seq, int desc, int[] data, int size, int port, int device, byte[] srcRect,
			byte[] matrix, short mode, int mask, short flags, int accuracy, int codec) {
		return beginS(seq, desc, data, size, port, srcRect, matrix, mode, mask, flags, accuracy, codec);
	}

	public static short DecompressSequenceBeginS(int[] seq, int desc, int data, int size, int port, int device, byte[] srcRect,
			byte[] matrix, short mode, int mask, short flags, int accuracy, int codec) {
		return beginS(seq, desc, Integer.valueOf(data), size, port, srcRect, matrix, mode, mask, flags, accuracy, codec);
	}

	/**
	 * Decompresses a frame (size bytes; 0: as the description says) into the port
	 * through the sequence's source rectangle, matrix and mask; keeps the decoded
	 * frame in the image buffer and what the port shows in the screen buffer, if asked for.
	 */
	private static short decompressFrame(int seq, Object data, int size) {
		DSequence s = (DSequence)sequence(seq, DSequence.class);
		if (s == null)
			return paramErr;
		short err = Effects.isEffect(field(s.desc, 4, 4)) ? effect(s, data, size)
				: decompress(data, size, s.desc, s.port, s.source == null ? null : rect(s.source), s.matrix, s.mask);
		if (err == 0 && s.imagePort != 0)
			decompress(data, size, s.desc, s.imagePort, null, Movies.identity(), 0);
		if (err == 0 && s.screenPort != 0)
			copy(pixels(s.port, null), s.screenPort);
		return err;
	}

	private static byte[] rect(Rectangle r) {
		byte[] b = new byte[8];
		QuickDraw.rect(r, b);
		return b;
	}

	public static short DecompressSequenceFrame(int seq, byte[] data, short inFlags, short[] outFlags, int async) {
		return decompressFrame(seq, data, 0);
	}

	public static short DecompressSequenceFrame(int seq, int[] data, short inFlags, short[] outFlags, int async) {
		return decompressFrame(seq, data, 0);
	}

	public static short DecompressSequenceFrame(int seq, int data, short inFlags, short[] outFlags, int async) {
		return decompressFrame(seq, Integer.valueOf(data), 0);
	}

	public static short DecompressSequenceFrameS(int seq, byte[] data, int size, short inFlags, short[] outFlags, int async) {
		return decompressFrame(seq, data, size);
	}

	public static short DecompressSequenceFrameS(int seq, int[] data, int size, short inFlags, short[] outFlags, int async) {
		return decompressFrame(seq, data, size);
	}

	public static short DecompressSequenceFrameS(int seq, int data, int size, short inFlags, short[] outFlags, int async) {
		return decompressFrame(seq, Integer.valueOf(data), size);
	}

	/** The frames that wait for their time: {Integer sequence, Integer time base, a copy of the data, the ICMFrameTime}. */
	private static final List scheduled = new ArrayList();

	/** Whether a time base's time has reached an ICMFrameTime's value (in its scale; 0: the time base's). */
	private static boolean reached(int tb, byte[] time) {
		Clocks.TimeBase b = Clocks.timeBase(tb);
		int scale = (int)Memory.get(time, 8, 4);
		return b.now(System.nanoTime())[0] / b.scale() >= (double)Memory.get(time, 0, 8) / (scale != 0 ? scale : b.scale());
	}

	/**
	 * Decompresses a frame when the time base (the frame time's, else the sequence's)
	 * reaches the frame's time: at once if it has or there is none, else from the
	 * task after it does, with a copy of the data taken now.
	 */
	private static short decompressFrameWhen(int seq, Object data, int size, byte[] time) {
		DSequence s = dsequence(seq);
		int tb = time == null ? 0 : (int)Memory.get(time, 12, 4);
		if (s == null || time == null || Clocks.timeBase(tb != 0 ? tb : (tb = s.timeBase)) == null || reached(tb, time))
			return decompressFrame(seq, data, size);
		synchronized (scheduled) {
			scheduled.add(new Object[] { Integer.valueOf(seq), Integer.valueOf(tb), bytes(data, size).clone(), time.clone() });
		}
		return 0;
	}

	/** Decompresses the scheduled frames whose time has come, in turn; drops those of a sequence or time base that is gone. Called by Clocks.task. */
	static void task() {
		Object[] all;
		synchronized (scheduled) {
			all = scheduled.toArray();
		}
		for (int i = 0; i < all.length; i++) {
			Object[] f = (Object[])all[i];
			int seq = ((Integer)f[0]).intValue(), tb = ((Integer)f[1]).intValue();
			boolean gone = dsequence(seq) == null || Clocks.timeBase(tb) == null;
			if (!gone && !reached(tb, (byte[])f[3]))
				continue;
			synchronized (scheduled) {
				if (!scheduled.remove(f) || gone)
					continue;
			}
			decompressFrame(seq, f[2], ((byte[])f[2]).length);
		}
	}

	public static short DecompressSequenceFrameWhen(int seq, byte[] data, int size, short inFlags, short[] outFlags, int async, byte[] time) {
		return decompressFrameWhen(seq, data, size, time);
	}

	public static short DecompressSequenceFrameWhen(int seq, int[] data, int size, short inFlags, short[] outFlags, int async, byte[] time) {
		return decompressFrameWhen(seq, data, size, time);
	}

	public static short DecompressSequenceFrameWhen(int seq, int data, int size, short inFlags, short[] outFlags, int async, byte[] time) {
		return decompressFrameWhen(seq, Integer.valueOf(data), size, time);
	}

	private static DSequence dsequence(int seq) {
		return (DSequence)sequence(seq, DSequence.class);
	}

	public static short SetDSequenceMatrix(int seq, byte[] matrix) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		s.matrix = matrix(matrix);
		return 0;
	}

	/** Sets the mask to a copy of a region; 0 removes it. */
	public static short SetDSequenceMask(int seq, int mask) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		if (s.mask != 0)
			Memory.disposeHandle(s.mask);
		s.mask = mask == 0 ? 0 : copyRegion(mask);
		return 0;
	}

	/** Keeps the matte (a PixMap) and its rectangle. */
	public static short SetDSequenceMatte(int seq, int matte, byte[] rect) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		s.matte = matte;
		s.matteRect = rect == null ? null : QuickDraw.rect(rect);
		return 0;
	}

	public static short SetDSequenceSrcRect(int seq, byte[] rect) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		s.source = rect == null ? null : QuickDraw.rect(rect);
		return 0;
	}

	/** Keeps the transfer mode and its colour; frames are copied whatever it is. */
	public static short SetDSequenceTransferMode(int seq, short mode, byte[] color) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		s.mode = mode;
		if (color != null)
			s.opColor = color.clone();
		return 0;
	}

	public static short SetDSequenceAccuracy(int seq, int accuracy) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		s.accuracy = accuracy;
		return 0;
	}

	/** Whether a point of the port falls on the frame: within its source rectangle mapped through the matrix, and the mask. */
	private static boolean inFrame(DSequence s, int pt) {
		Rectangle src = s.source != null ? s.source : new Rectangle(field(s.desc, 32, 2), field(s.desc, 34, 2));
		int h = (short)pt, v = pt >> 16;
		return Movies.transform(s.matrix, src).contains(h + 0.5, v + 0.5) && (s.mask == 0 || Regions.shape(s.mask).contains(h, v));
	}

	public static short PtInDSequenceData(int seq, byte[] data, int size, int pt, byte[] hit) {
		return hitTest(seq, pt, hit);
	}

	public static short PtInDSequenceData(int seq, int[] data, int size, int pt, byte[] hit) {
		return hitTest(seq, pt, hit);
	}

	public static short PtInDSequenceData(int seq, int data, int size, int pt, byte[] hit) {
		return hitTest(seq, pt, hit);
	}

	private static short hitTest(int seq, int pt, byte[] hit) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		hit[0] = (byte)(inFrame(s, pt) ? 1 : 0);
		return 0;
	}

	public static short HitTestDSequenceData(int seq, byte[] data, int size, int pt, int[] hit, int flags) {
		return hitTest(seq, pt, hit);
	}

	public static short HitTestDSequenceData(int seq, int[] data, int size, int pt, int[] hit, int flags) {
		return hitTest(seq, pt, hit);
	}

	public static short HitTestDSequenceData(int seq, int data, int size, int pt, int[] hit, int flags) {
		return hitTest(seq, pt, hit);
	}

	private static short hitTest(int seq, int pt, int[] hit) {
		byte[] b = new byte[1];
		short err = hitTest(seq, pt, b);
		hit[0] = b[0];
		return err;
	}

	/** Drops the frames that wait for their time. */
	public static short CDSequenceFlush(int seq) {
		if (dsequence(seq) == null)
			return paramErr;
		synchronized (scheduled) {
			scheduled.removeIf(f -> ((Integer)((Object[])f)[0]).intValue() == seq);
		}
		return 0;
	}

	/** Nothing is cached between frames, so there is nothing to invalidate. */
	public static short CDSequenceInvalidate(int seq, int region) {
		return dsequence(seq) == null ? paramErr : 0;
	}

	public static short ICMShieldSequenceCursor(int seq) {
		// Only checks the sequence, where QuickTime hides the cursor while the sequence draws.
		return dsequence(seq) == null ? paramErr : 0;
	}

	/** Returns a GWorld the size of the image that holds each frame decoded from now on, made the first time. */
	public static short GetDSequenceImageBuffer(int seq, int[] port) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		if (s.imagePort == 0)
			s.imagePort = newPort(new Rectangle(field(s.desc, 32, 2), field(s.desc, 34, 2)));
		port[0] = s.imagePort;
		return 0;
	}

	/** Returns a GWorld the size of the port that holds what it shows after each frame from now on, made the first time. */
	public static short GetDSequenceScreenBuffer(int seq, int[] port) {
		DSequence s = dsequence(seq);
		if (s == null)
			return paramErr;
		if (s.screenPort == 0) {
			s.screenPort = newPort(QuickDraw.bounds(s.port));
			copy(pixels(s.port, null), s.screenPort);
		}
		port[0] = s.screenPort;
		return 0;
	}

	/** A sequence is busy (1) while frames wait for their time, else not (0). */
	public static short CDSequenceBusy(int seq) {
		if (sequence(seq, Sequence.class) == null)
			return paramErr;
		synchronized (scheduled) {
			return (short)(scheduled.stream().anyMatch(f -> ((Integer)((Object[])f)[0]).intValue() == seq) ? 1 : 0);
		}
	}

	/** Whether an image description describes frames this sequence decodes the same way: same codec, size and depth. */
	public static short CDSequenceEquivalentImageDescription(int seq, int desc, byte[] equivalent) {
		DSequence s = dsequence(seq);
		if (s == null || Memory.handleSize(desc) < DESC_SIZE)
			return paramErr;
		boolean same = true;
		for (int[] f : new int[][] { { 4, 4 }, { 32, 2 }, { 34, 2 }, { 82, 2 } })
			same &= field(desc, f[0], f[1]) == field(s.desc, f[0], f[1]);
		equivalent[0] = (byte)(same ? 1 : 0);
		return 0;
	}

	public static short CDSequenceSetTimeBase(int seq, int timeBase) {
		Sequence s = (Sequence)sequence(seq, Sequence.class);
		if (s == null)
			return paramErr;
		s.timeBase = timeBase;
		return 0;
	}

	/** Ends a sequence and disposes of what it made. */
	public static short CDSequenceEnd(int seq) {
		Object o = Memory.object(seq);
		if (o instanceof CSequence && ((CSequence)o).prevPort != 0)
			QuickDraw.DisposeGWorld(((CSequence)o).prevPort);
		if (o instanceof DSequence) {
			DSequence s = (DSequence)o;
			for (int port : new int[] { s.imagePort, s.screenPort })
				QuickDraw.DisposeGWorld(port);
			if (s.mask != 0)
				Memory.disposeHandle(s.mask);
		}
		if (!(o instanceof Sequence))
			return paramErr;
		for (int i = 0; i < ((Sequence)o).sources.size(); i++)
			Memory.dispose(((Integer)((Sequence)o).sources.get(i)).intValue());
		Memory.dispose(seq);
		return 0;
	}

	// ---- effects: a sequence of an effect's description (see Effects)

	/**
	 * Draws the frame that the sequence's effect makes of its sample (data) and of
	 * the images of its data sources (each decoded as its description, the data
	 * source's dataRef, says), at its time base's time in seconds, through the
	 * sequence's matrix and mask; draws nothing while a source has no image.
	 */
	private static short effect(DSequence s, Object data, int size) {
		Map images = new HashMap();
		for (int i = 0; i < s.sources.size(); i++) {
			DataSource d = (DataSource)Memory.object(((Integer)s.sources.get(i)).intValue());
			BufferedImage img = d.data == null || check(d.dataRef) != 0 ? null : decode(d.dataRef, d.data);
			if (img != null)
				images.put(Integer.valueOf(d.type), img);
		}
		Clocks.TimeBase tb = Clocks.timeBase(s.timeBase);
		BufferedImage img = Effects.frame(field(s.desc, 4, 4), bytes(data, size), images,
				tb == null ? 0 : tb.now(System.nanoTime())[0] / tb.scale(), field(s.desc, 32, 2), field(s.desc, 34, 2));
		if (img != null)
			draw(img, s.port, new Rectangle(img.getWidth(), img.getHeight()), s.matrix, s.mask, AlphaComposite.Src,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		return 0;
	}

	// ---- data sources of sequences: each holds a copy of the data last set

	/** A data source of a sequence: its type and client, and a copy of its data. */
	static final class DataSource {
		Sequence seq;
		int type, clientID, dataRef;
		byte[] data;
		/** The memory the data was set from (an Integer address), to copy again when it changes; null for a Java array. */
		Object from;
	}

	public static short CDSequenceNewDataSource(int seq, int[] source, int type, int clientID, int dataRef, int disposeProc, int refCon) {
		Sequence s = (Sequence)sequence(seq, Sequence.class);
		if (s == null)
			return paramErr;
		DataSource d = new DataSource();
		d.seq = s;
		d.type = type;
		d.clientID = clientID;
		d.dataRef = dataRef;
		source[0] = Memory.register(d, 4);
		s.sources.add(Integer.valueOf(source[0]));
		return 0;
	}

	/** Finds the sequence's data source of a type and client. */
	public static short CDSequenceGetDataSource(int seq, int[] source, int type, int clientID) {
		Sequence s = (Sequence)sequence(seq, Sequence.class);
		source[0] = 0;
		for (int i = 0; s != null && i < s.sources.size(); i++) {
			int id = ((Integer)s.sources.get(i)).intValue();
			DataSource d = (DataSource)Memory.object(id);
			if (d.type == type && d.clientID == clientID)
				source[0] = id;
		}
		return source[0] == 0 ? paramErr : 0;
	}

	private static short setSourceData(int source, Object data, int size) {
		DataSource d = (DataSource)sequence(source, DataSource.class);
		if (d == null)
			return paramErr;
		d.data = bytes(data, size).clone();
		d.from = data instanceof Integer ? data : null;
		return 0;
	}

	public static short CDSequenceSetSourceData(int source, byte[] data, int size) {
		return setSourceData(source, data, size);
	}

	public static short CDSequenceSetSourceData(int source, int[] data, int size) {
		return setSourceData(source, data, size);
	}

	public static short CDSequenceSetSourceData(int source, int data, int size) {
		return setSourceData(source, Integer.valueOf(data), size);
	}

	/** Copies the data again from the memory it was set from; data set from a Java array keeps the copy made then. */
	public static short CDSequenceChangedSourceData(int source) {
		DataSource d = (DataSource)sequence(source, DataSource.class);
		if (d == null)
			return paramErr;
		if (d.from != null)
			d.data = bytes(d.from, d.data.length);
		return 0;
	}

	public static short CDSequenceDisposeDataSource(int source) {
		DataSource d = (DataSource)sequence(source, DataSource.class);
		if (d == null)
			return paramErr;
		d.seq.sources.remove(Integer.valueOf(source));
		Memory.dispose(source);
		return 0;
	}
}
