package qtml;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for QuickTime's standard compression components ('scdi'): the image
 * ('imag') and sound ('soun') compression dialogs and their SC functions. An
 * instance keeps its settings by info type, each as the bytes of its record in
 * native order: for images the spatial ('sptl': codec type, codec, depth, spatial
 * quality), temporal ('tprl') and data rate ('drat') settings and a colour table
 * ('clut'); for sound the compression type ('ssct'), sample rate ('ssrt',
 * UnsignedFixed), sample size ('ssss'), channel count ('sscc') and a list of
 * compression types ('ctyl'). Besides these it keeps its preferences, compress
 * flags and test image. The settings as a whole ('ssta') are a QT atom container
 * with an atom (ID 1) of each type set. Its dialogs answer as if the user accepted
 * the settings shown. Compressing goes through {@link Images}' codecs with the
 * settings set; a dialog runs one compression sequence at a time and owns its
 * description and the handle of its last frame's data.
 */
public final class StdCompression {
	private static final int scdi = 0x73636469, imag = 0x696d6167, soun = 0x736f756e, appl = 0x6170706c;
	private static final int sptl = 0x7370746c, tprl = 0x7470726c, drat = 0x64726174, clut = 0x636c7574, ssct = 0x73736374,
			ssrt = 0x73737274, ssss = 0x73737373, sscc = 0x73736363, ctyl = 0x6374796c, pref = 0x70726566, ssta = 0x73737461;
	/** The settings of each dialog, by info type. */
	private static final int[] IMAGE = { sptl, tprl, drat, clut }, SOUND = { ssct, ssrt, ssss, sscc, ctyl };
	private static final int badComponentInstance = 0x80008001;
	private static final short paramErr = -50, rfNumErr = -51, wrPermErr = -61, pictureDataErr = -11005;
	/** The length of a picture file's header. */
	private static final int PICT_HEADER = 512;

	/** The state of a dialog instance. */
	static final class Dialog {
		final int[] types;
		/** The settings, by info type; a type with no value has none set. */
		final Map settings = new HashMap();
		int prefs, flags, testImage, testFlags;
		byte[] testRect;
		/** The handle of the colour table got; the sequence, its description and the handle of its frames' data. */
		int table, seq, desc, data;

		Dialog(int[] types) {
			this.types = types;
			reset(0);
		}

		/** Sets the settings a dialog starts with, at a depth: raw pixels at normal quality; 16-bit stereo at 44.1 kHz. */
		void reset(int depth) {
			settings.clear();
			if (types == IMAGE) {
				put(sptl, le(14).putInt(Movies.ostype("raw ")).putInt(0).putShort((short)depth).putInt(0x200));
				put(tprl, le(12));
				put(drat, le(16));
			} else {
				put(ssct, le(4).putInt(Movies.ostype("twos")));
				put(ssrt, le(4).putInt(44100 << 16));
				put(ssss, le(2).putShort((short)16));
				put(sscc, le(2).putShort((short)2));
			}
		}

		void put(int type, ByteBuffer b) {
			settings.put(Integer.valueOf(type), b.array());
		}

		/** Returns a field of a setting, or 0 if it is not set. */
		int get(int type, int off, int size) {
			byte[] b = (byte[])settings.get(Integer.valueOf(type));
			return b == null || b.length < off + size ? 0 : size == 2 ? (short)Memory.get(b, off, 2) : (int)Memory.get(b, off, 4);
		}

		int cType() {
			return get(sptl, 0, 4);
		}

		int codec() {
			return get(sptl, 4, 4);
		}

		short depth() {
			return (short)get(sptl, 8, 2);
		}

		int quality() {
			return get(sptl, 10, 4);
		}

		boolean knows(int type) {
			for (int i = 0; i < types.length; i++)
				if (types[i] == type)
					return true;
			return false;
		}
	}

	private StdCompression() {
	}

	/** Defines the image and sound compression dialogs; called by Components. */
	static void define() {
		Components.define(scdi, imag, appl, 0, "Standard Image Compression Dialog", () -> new Dialog(IMAGE));
		Components.define(scdi, soun, appl, 0, "Standard Sound Compression Dialog", () -> new Dialog(SOUND));
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Returns the dialog of an instance, or null. */
	private static Dialog dialog(int ci) {
		Object o = Components.state(ci);
		return o instanceof Dialog ? (Dialog)o : null;
	}

	// ---- settings

	/** Returns the bytes of an int, short or byte array, in native order. */
	private static byte[] bytes(Object a) {
		if (a instanceof int[]) {
			ByteBuffer b = le(((int[])a).length * 4);
			b.asIntBuffer().put((int[])a);
			return b.array();
		}
		if (a instanceof short[]) {
			ByteBuffer b = le(((short[])a).length * 2);
			b.asShortBuffer().put((short[])a);
			return b.array();
		}
		return ((byte[])a).clone();
	}

	/** Fills an int, short or byte array with bytes in native order, as many as fit; the rest with 0. */
	private static void fill(Object a, byte[] v) {
		if (a instanceof int[])
			ByteBuffer.wrap(Arrays.copyOf(v, ((int[])a).length * 4)).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get((int[])a);
		else if (a instanceof short[])
			ByteBuffer.wrap(Arrays.copyOf(v, ((short[])a).length * 2)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get((short[])a);
		else
			System.arraycopy(Arrays.copyOf(v, ((byte[])a).length), 0, a, 0, ((byte[])a).length);
	}

	/**
	 * Gets a setting into an array: a handle for 'ssta' (the caller's) and 'clut'
	 * (the dialog's; 0 if none is set); 'ctyl' fills the handle the array holds.
	 */
	private static int getInfo(int ci, int type, Object info) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		byte[] v = (byte[])d.settings.get(Integer.valueOf(type));
		if (type == pref) {
			fill(info, bytes(new int[] { d.prefs }));
		} else if (type == ssta && info instanceof int[]) {
			((int[])info)[0] = settings(d);
		} else if (type == clut && d.knows(type) && info instanceof int[]) {
			if (v != null && d.table == 0)
				d.table = Memory.newHandle(0);
			if (v != null)
				set(d.table, v);
			((int[])info)[0] = v == null ? 0 : d.table;
		} else if (type == ctyl && d.knows(type) && info instanceof int[]) {
			int h = ((int[])info)[0];
			if (!Memory.isHandle(h))
				return paramErr;
			set(h, v == null ? new byte[0] : v);
		} else if (d.knows(type) && v != null) {
			fill(info, v);
		} else {
			return paramErr;
		}
		return 0;
	}

	/** Makes a handle hold bytes. */
	private static void set(int h, byte[] b) {
		Memory.setHandleSize(h, b.length);
		Memory.write(Memory.deref(h), b, 0, b.length);
	}

	/** Sets a setting from an array; 'ssta', 'clut' and 'ctyl' take a handle (0 or none: no list or table). */
	private static int setInfo(int ci, int type, Object info) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		int h = info instanceof int[] && ((int[])info).length > 0 ? ((int[])info)[0] : 0;
		if (type == pref && info != null) {
			d.prefs = (int)Memory.get(bytes(info), 0, 4);
		} else if (type == ssta) {
			return SCSetSettingsFromAtomContainer(ci, h);
		} else if ((type == clut || type == ctyl) && d.knows(type)) {
			if (h == 0)
				d.settings.remove(Integer.valueOf(type));
			else if (Memory.isHandle(h))
				d.settings.put(Integer.valueOf(type), Memory.handleBytes(h));
			else
				return paramErr;
		} else if (d.knows(type) && info != null) {
			d.settings.put(Integer.valueOf(type), bytes(info));
		} else {
			return paramErr;
		}
		return 0;
	}

	public static int SCGetInfo(int ci, int type, int[] info) {
		return getInfo(ci, type, info);
	}

	public static int SCGetInfo(int ci, int type, short[] info) {
		return getInfo(ci, type, info);
	}

	public static int SCGetInfo(int ci, int type, byte[] info) {
		return getInfo(ci, type, info);
	}

	public static int SCSetInfo(int ci, int type, int[] info) {
		return setInfo(ci, type, info);
	}

	public static int SCSetInfo(int ci, int type, short[] info) {
		return setInfo(ci, type, info);
	}

	public static int SCSetInfo(int ci, int type, byte[] info) {
		return setInfo(ci, type, info);
	}

	/** Sets a setting given by value: a handle ('ctyl', 'clut', 'ssta') or an int. */
	public static int SCSetInfo(int ci, int type, int info) {
		return setInfo(ci, type, new int[] { info });
	}

	/** Returns a new atom container of a dialog's settings. */
	private static int settings(Dialog d) {
		int container = AtomContainers.newContainer();
		for (int i = 0; i < d.types.length; i++) {
			byte[] v = (byte[])d.settings.get(Integer.valueOf(d.types[i]));
			if (v != null)
				AtomContainers.insert(container, 0, d.types[i], 1, 0, v, null);
		}
		return container;
	}

	public static int SCGetSettingsAsAtomContainer(int ci, int[] container) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		container[0] = settings(d);
		return 0;
	}

	/** Sets the settings that an atom container holds; those it does not hold are as the dialog starts. */
	public static int SCSetSettingsFromAtomContainer(int ci, int container) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		if (!Memory.isHandle(container))
			return AtomContainers.invalidAtomContainerErr;
		d.reset(0);
		for (int i = 0; i < d.types.length; i++) {
			byte[] v = AtomContainers.data(container, d.types[i], 1);
			if (v != null)
				d.settings.put(Integer.valueOf(d.types[i]), v);
		}
		return 0;
	}

	// ---- the dialogs, accepted as shown, and the defaults

	public static int SCRequestImageSettings(int ci) {
		return dialog(ci) == null ? badComponentInstance : 0;
	}

	public static int SCRequestSequenceSettings(int ci) {
		return SCRequestImageSettings(ci);
	}

	/** Sets the settings a dialog starts with, at the depth of a source; paramErr if it is no handle. */
	private static int defaults(int ci, int source, int depth) {
		Dialog d = dialog(ci);
		if (d == null || !Memory.isHandle(source))
			return d == null ? badComponentInstance : paramErr;
		d.reset(depth);
		return 0;
	}

	/** Default settings for a PixMap: at its pixel size. */
	public static int SCDefaultPixMapSettings(int ci, int pixMap, short motion) {
		return defaults(ci, pixMap, Memory.isHandle(pixMap) ? (short)Memory.get(Memory.deref(pixMap) + 32, 2) : 0);
	}

	/** Default settings for a picture: at 32 bits, the depth of the pixels it records. */
	public static int SCDefaultPictHandleSettings(int ci, int pict, short motion) {
		return defaults(ci, pict, 32);
	}

	public static int SCDefaultPictFileSettings(int ci, short ref, short motion) {
		int pict = picture(ref);
		int err = pict <= 0 ? pict : SCDefaultPictHandleSettings(ci, pict, motion);
		if (pict > 0)
			Memory.disposeHandle(pict);
		return err;
	}

	/** Returns a new handle holding the picture of an open file (after its header), or the error as a negative number. */
	private static int picture(short ref) {
		File f = Files.file(ref);
		if (f == null)
			return rfNumErr;
		try {
			byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
			if (b.length <= PICT_HEADER)
				return pictureDataErr;
			int h = Memory.newHandle(0);
			set(h, Arrays.copyOfRange(b, PICT_HEADER, b.length));
			return h;
		} catch (IOException e) {
			return rfNumErr;
		}
	}

	private static int testImage(int ci, int image, byte[] rect, short flags) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		d.testImage = image;
		d.testRect = rect;
		d.testFlags = flags;
		return 0;
	}

	public static int SCSetTestImagePictHandle(int ci, int pict, byte[] rect, short flags) {
		return testImage(ci, pict, rect, flags);
	}

	public static int SCSetTestImagePictFile(int ci, short ref, byte[] rect, short flags) {
		return Files.file(ref) == null ? rfNumErr : testImage(ci, ref, rect, flags);
	}

	public static int SCSetTestImagePixMap(int ci, int pixMap, byte[] rect, short flags) {
		return testImage(ci, pixMap, rect, flags);
	}

	public static int SCSetCompressFlags(int ci, int flags) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		d.flags = flags;
		return 0;
	}

	public static int SCGetCompressFlags(int ci, int[] flags) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		flags[0] = d.flags;
		return 0;
	}

	/** Makes an offscreen GWorld over a rect (1-bit at depth 1, else 32-bit); none for no rect. */
	public static int SCNewGWorld(int ci, int[] port, byte[] rect, int flags) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		port[0] = 0;
		return rect == null ? 0 : QuickDraw.QTNewGWorld(port, d.depth() == 1 ? QuickDraw.k1Monochrome : 0, rect, 0, 0, flags);
	}

	// ---- compressing with the settings

	/** Makes a handle as big as the data an image description describes. */
	private static void fit(int h, int desc) {
		Memory.setHandleSize(h, (int)Memory.get(Memory.deref(desc) + 44, 4));
	}

	/** Compresses a rect of the current port (whose PixMap src is) into a new description and a new handle of data. */
	public static int SCCompressImage(int ci, int src, byte[] rect, int[] desc, int[] data) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		int[] size = new int[1];
		short err = Images.GetMaxCompressionSize(src, rect, d.depth(), d.quality(), d.cType(), d.codec(), size);
		if (err != 0)
			return err;
		int id = Memory.newHandle(0), h = Memory.newHandle(size[0]);
		err = Images.FCompressImage(src, rect, d.depth(), d.quality(), d.cType(), d.codec(), 0, (short)0, 0, 0, 0, id, Memory.deref(h));
		if (err != 0) {
			Memory.disposeHandle(id);
			Memory.disposeHandle(h);
			return err;
		}
		fit(h, id);
		desc[0] = id;
		data[0] = h;
		return 0;
	}

	public static int SCCompressPicture(int ci, int src, int dst) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		return Pictures.FCompressPicture(src, dst, d.depth(), 0, d.quality(), (short)0, (short)0, 0, d.cType(), d.codec());
	}

	/** Compresses the picture of one open file into another, which is given the 512-byte header of a picture file. */
	public static int SCCompressPictureFile(int ci, short srcRef, short dstRef) {
		File out = Files.file(dstRef);
		if (out == null || !Files.writable(dstRef))
			return out == null ? rfNumErr : wrPermErr;
		int src = picture(srcRef), dst = Memory.newHandle(0);
		int err = src <= 0 ? src : SCCompressPicture(ci, src, dst);
		try {
			if (err == 0) {
				byte[] b = Memory.handleBytes(dst), file = Arrays.copyOf(new byte[PICT_HEADER], PICT_HEADER + b.length);
				System.arraycopy(b, 0, file, PICT_HEADER, b.length);
				java.nio.file.Files.write(out.toPath(), file);
			}
		} catch (IOException e) {
			err = wrPermErr;
		}
		if (src > 0)
			Memory.disposeHandle(src);
		Memory.disposeHandle(dst);
		return err;
	}

	/** Begins a sequence (ending the dialog's last) of the current port's pixels, at the spatial and temporal settings. */
	public static int SCCompressSequenceBegin(int ci, int src, byte[] rect, int[] desc) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		SCCompressSequenceEnd(ci);
		int[] seq = new int[1];
		int id = Memory.newHandle(0);
		short err = Images.CompressSequenceBegin(seq, src, 0, rect, null, d.depth(), d.cType(), d.codec(), d.quality(), d.get(tprl, 0, 4),
				d.get(tprl, 8, 4), 0, (short)0, id);
		if (err != 0) {
			Memory.disposeHandle(id);
			return err;
		}
		d.seq = seq[0];
		d.desc = id;
		d.data = Memory.newHandle(0);
		desc[0] = id;
		return 0;
	}

	/** Compresses a frame into the dialog's data handle; notSyncFlag is 1 unless it is a key frame. */
	public static int SCCompressSequenceFrame(int ci, int src, byte[] rect, int[] data, int[] dataSize, short[] notSyncFlag) {
		Dialog d = dialog(ci);
		if (d == null || d.seq == 0)
			return d == null ? badComponentInstance : paramErr;
		int[] size = new int[1];
		Images.GetCSequenceMaxCompressionSize(d.seq, src, size);
		Memory.setHandleSize(d.data, size[0]);
		byte[] similarity = new byte[1];
		short err = Images.CompressSequenceFrame(d.seq, src, rect, (short)0, Memory.deref(d.data), dataSize, similarity, 0);
		if (err != 0)
			return err;
		fit(d.data, d.desc);
		data[0] = d.data;
		notSyncFlag[0] = (short)(similarity[0] != 0 ? 1 : 0);
		return 0;
	}

	/** Ends the dialog's sequence and disposes of its description and data. */
	public static int SCCompressSequenceEnd(int ci) {
		Dialog d = dialog(ci);
		if (d == null)
			return badComponentInstance;
		if (d.seq == 0)
			return 0;
		Images.CDSequenceEnd(d.seq);
		Memory.disposeHandle(d.desc);
		Memory.disposeHandle(d.data);
		d.seq = 0;
		return 0;
	}
}
