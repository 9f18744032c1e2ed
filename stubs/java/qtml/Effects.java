package qtml;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/**
 * Stand-in for QuickTime's effects: the effect components (type 'eff ') that
 * the Component Manager registers, the effects list (QTGetEffectsList) and the
 * standard parameter dialog. Each effect has a name, a number of sources (1 for
 * a filter, 2 for a transition) and its parameters' defaults. The effects list
 * is an atom container with, for each effect that takes a number of sources in
 * the range asked, a 'name' atom (its name, a C string) and a 'type' atom (its
 * subtype, big-endian), both with the effect's place in the list as their ID.
 * The parameter dialog answers as if the user accepted it: the effect chosen is
 * the one the list's 'what' atom names, or else the first of the list, and the
 * result is an effect description: a 'what' atom with its subtype, and an atom
 * of ID 1 for each parameter holding its default (32 bits, big-endian). Each
 * effect is also a decompressor ('imdc') of its subtype: a decompression sequence
 * of an effect's description (see {@link Images}) draws the frames that
 * {@link #frame} makes of the images of its data sources that the sample's 'src '
 * atoms name (one for a filter, two for a transition). A cross fade mixes its two
 * sources by the effect's time; a wipe ('wpID' 1 from the left, 2 from the top)
 * shows the second source up to the place the time gives; colour style turns its
 * source grey; brightness and contrast adds 'brit' to each colour and scales its
 * distance from 128 by (100 + 'cont') / 100.
 */
public final class Effects {
	private static final int kEffect = Movies.ostype("eff "), kApple = Movies.ostype("appl");
	private static final int kWhat = Movies.ostype("what"), kName = Movies.ostype("name"), kType = Movies.ostype("type");
	private static final int kDecompressor = Movies.ostype("imdc"), kSource = Movies.ostype("src ");
	/** codecParameterDialogConfirm: the user accepted the dialog. */
	private static final short codecParameterDialogConfirm = -8986;

	/** An effect: its number of sources, and its parameters as {type, default} pairs. */
	private static final class Effect {
		final String subType;
		final int sources;
		final int[] parameters;

		Effect(String subType, int sources, int[] parameters) {
			this.subType = subType;
			this.sources = sources;
			this.parameters = parameters;
		}
	}

	/** A parameter dialog: the effect chosen and the container that receives its description. */
	private static final class Dialog {
		final int effect, result;

		Dialog(int effect, int result) {
			this.effect = effect;
			this.result = result;
		}
	}

	/** The effects by subtype. */
	private static final Map effects = new HashMap();

	private Effects() {
	}

	/** Defines the effect components; called by Components. */
	static void defineEffects() {
		define("dslv", "Cross Fade", 2);
		define("smpt", "Wipe", 2, "wpID", 1);
		define("colr", "Color Style", 1);
		define("brco", "Brightness and Contrast", 1, "brit", 0, "cont", 0);
	}

	/** Defines an effect with {type, default} pairs of parameters. */
	private static void define(String subType, String name, int sources, Object... parameters) {
		int[] p = new int[parameters.length];
		for (int i = 0; i < p.length; i++)
			p[i] = i % 2 == 0 ? Movies.ostype((String)parameters[i]) : ((Integer)parameters[i]).intValue();
		Effect e = new Effect(subType, sources, p);
		effects.put(Integer.valueOf(Movies.ostype(subType)), e);
		Components.define(kEffect, Movies.ostype(subType), kApple, 0, name, () -> e);
		Components.define(kDecompressor, Movies.ostype(subType), kApple, 0, name, () -> e);
	}

	/** Whether a codec type is an effect's subtype. */
	static boolean isEffect(int cType) {
		return effects.containsKey(Integer.valueOf(cType));
	}

	/**
	 * Makes a w x h frame of an effect at a time (0 to 1) from its sample (an atom
	 * container's bytes) and the images of data sources by their type; null if a
	 * source that the sample names has no image.
	 */
	static BufferedImage frame(int cType, byte[] sample, Map images, double time, int w, int h) {
		Effect e = (Effect)effects.get(Integer.valueOf(cType));
		int c = Memory.newHandle(sample.length);
		Memory.write(Memory.deref(c), sample, 0, sample.length);
		try {
			BufferedImage[] src = new BufferedImage[2];
			for (int i = 0; i < e.sources; i++) {
				byte[] type = AtomContainers.data(c, kSource, i + 1);
				BufferedImage img = type == null ? null : (BufferedImage)images.get(Integer.valueOf(ByteBuffer.wrap(type).getInt()));
				if (img == null || w <= 0 || h <= 0)
					return null;
				src[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				src[i].createGraphics().drawImage(img, 0, 0, w, h, null);
			}
			int[] p = new int[e.parameters.length / 2];
			for (int i = 0; i < p.length; i++) {
				byte[] d = AtomContainers.data(c, e.parameters[2 * i], 1);
				p[i] = d == null || d.length < 4 ? e.parameters[2 * i + 1] : ByteBuffer.wrap(d).getInt();
			}
			double t = Math.max(0, Math.min(time, 1));
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					out.setRGB(x, y, pixel(e.subType, src[0].getRGB(x, y), src[1] == null ? 0 : src[1].getRGB(x, y), t,
							p.length > 0 && p[0] == 2 ? y < t * h : x < t * w, p));
			return out;
		} finally {
			Memory.disposeHandle(c);
		}
	}

	/** An effect's pixel of sources a and b at time t; wiped: whether a wipe has passed it. */
	private static int pixel(String effect, int a, int b, double t, boolean wiped, int[] p) {
		switch (effect) {
		case "dslv":
			return each(a, b, (u, v) -> (int)Math.round(u + (v - u) * t));
		case "smpt":
			return wiped ? b : a;
		case "colr":
			int grey = ((a >> 16 & 0xff) * 30 + (a >> 8 & 0xff) * 59 + (a & 0xff) * 11) / 100;
			return each(a, a, (u, v) -> grey);
		default:
			return each(a, a, (u, v) -> (u - 128) * (100 + p[1]) / 100 + 128 + p[0]);
		}
	}

	/** An opaque pixel whose colour components are f of a's and b's, held within 0 to 255. */
	private static int each(int a, int b, IntBinaryOperator f) {
		int v = 0xff000000;
		for (int k = 0; k < 24; k += 8)
			v |= Math.max(0, Math.min(255, f.applyAsInt(a >> k & 0xff, b >> k & 0xff))) << k;
		return v;
	}

	private static byte[] bigEndian(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/** Lists the effects with minSources to maxSources sources (-1: no limit). */
	public static short QTGetEffectsList(int[] effectsList, int minSources, int maxSources, int options) {
		int list = AtomContainers.newContainer(), id = 0;
		byte[] description = new byte[20];
		int name = Memory.newHandle(0);
		for (int c = Components.find(0, kEffect, 0, 0, 0, 0); c != 0; c = Components.find(c, kEffect, 0, 0, 0, 0)) {
			Components.GetComponentInfo(c, description, name, 0, 0);
			int subType = (int)Memory.get(description, 4, 4);
			int sources = ((Effect)effects.get(Integer.valueOf(subType))).sources;
			if (minSources != -1 && sources < minSources || maxSources != -1 && sources > maxSources)
				continue;
			byte[] n = Memory.handleBytes(name);
			id++;
			AtomContainers.insert(list, 0, kName, id, 0, ByteBuffer.allocate(n.length).put(n, 1, n.length - 1).array(), null);
			AtomContainers.insert(list, 0, kType, id, 0, bigEndian(subType), null);
		}
		Memory.disposeHandle(name);
		effectsList[0] = list;
		return 0;
	}

	/** Opens the dialog on the effect that the list's 'what' atom names, or else on the first of the list. */
	public static short QTCreateStandardParameterDialog(int effectList, int parameters, int dialogOptions, int[] createdDialog) {
		byte[] what = AtomContainers.data(effectList, kWhat, 1);
		if (what == null)
			what = AtomContainers.data(effectList, kType, 1);
		if (what == null || what.length < 4 || effects.get(Integer.valueOf(ByteBuffer.wrap(what).getInt())) == null)
			return AtomContainers.paramErr;
		createdDialog[0] = Memory.register(new Dialog(ByteBuffer.wrap(what).getInt(), parameters), 4);
		return 0;
	}

	/** The user accepts the dialog: its container receives the effect's description with its defaults. */
	public static short QTIsStandardParameterDialogEvent(byte[] event, int dialog) {
		Object o = Memory.object(dialog);
		if (!(o instanceof Dialog))
			return AtomContainers.paramErr;
		Dialog d = (Dialog)o;
		int[] p = ((Effect)effects.get(Integer.valueOf(d.effect))).parameters;
		short err = AtomContainers.clear(d.result);
		if (err == 0)
			err = AtomContainers.insert(d.result, 0, kWhat, 1, 0, bigEndian(d.effect), null);
		for (int i = 0; i < p.length && err == 0; i += 2)
			err = AtomContainers.insert(d.result, 0, p[i], 1, 0, bigEndian(p[i + 1]), null);
		return err != 0 ? err : codecParameterDialogConfirm;
	}

	public static short QTDismissStandardParameterDialog(int dialog) {
		if (!(Memory.object(dialog) instanceof Dialog))
			return AtomContainers.paramErr;
		Memory.dispose(dialog);
		return 0;
	}
}
