package qtml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for QuickTime's Component Manager. A component is a record
 * {type, subType, manufacturer, flags, name} in Memory's object table; an
 * instance of it is an object there too, holding its component and the state
 * that its manager keeps for it (a graphics importer's file, image, port, ...).
 * The managers define their components here; the graphics importers are
 * defined by {@link Images} and the effects by {@link Effects} when this class
 * is first used.
 * defined by {@link Images} when this class is first used, the movie importers and
 * exporters by {@link MovieImportExport}, the time code media handler by
 * {@link TimeCodes}, the standard movie controller by {@link Movies}; the 'zlib'
 * data codecs are defined here.
 */
public final class Components {
	/** Component Manager errors: invalidComponentID, and cantFindHandler when no component fits. */
	static final short invalidComponentID = -3000, cantFindHandler = -2003;
	/** badComponentInstance, the ComponentResult for a call on something that is no instance. */
	static final int badComponentInstance = 0x80008001;

	/** A component: what GetComponentInfo describes, and how an instance's state is made. */
	private static final class Kind {
		final int type, subType, manufacturer, flags;
		final String name;
		final Supplier opener;
		int instances;

		Kind(int type, int subType, int manufacturer, int flags, String name, Supplier opener) {
			this.type = type;
			this.subType = subType;
			this.manufacturer = manufacturer;
			this.flags = flags;
			this.name = name;
			this.opener = opener;
		}
	}

	/** An open instance of a component. */
	private static final class Instance {
		final int component;
		final Object state;
		/** What the instance serves, if anything (a media handler's media). */
		Object of;

		Instance(int component, Object state) {
			this.component = component;
			this.state = state;
		}
	}

	/** The ids of the components, in the order they were defined. */
	private static final List components = new ArrayList();

	static {
		Images.defineImporters();
		Effects.defineEffects();
		Clocks.defineClocks();
		MovieImportExport.define();
		TimeCodes.define();
		defineDataCodecs();
		Music.defineComponents();
		Images.defineCodecs();
		SequenceGrabber.defineComponents();
		StdCompression.define();
		Movies.defineController();
	}

	private Components() {
	}

	/**
	 * Defines a component.
	 * @param opener makes the state of each instance opened
	 * @return the component's id
	 */
	static synchronized int define(int type, int subType, int manufacturer, int flags, String name, Supplier opener) {
		int id = Memory.register(new Kind(type, subType, manufacturer, flags, name, opener), 4);
		components.add(Integer.valueOf(id));
		return id;
	}

	/** Returns the component with the id, or of the instance with the id; null if there is none. */
	private static Kind kind(int id) {
		Object o = Memory.object(id);
		if (o instanceof Instance)
			o = Memory.object(((Instance)o).component);
		return o instanceof Kind ? (Kind)o : null;
	}

	/** Opens an instance of a component and returns its id, or 0 if there is no such component. */
	static int open(int component) {
		Object o = Memory.object(component);
		if (!(o instanceof Kind))
			return 0;
		((Kind)o).instances++;
		return Memory.register(new Instance(component, ((Kind)o).opener.get()), 4);
	}

	/** Returns the state of a component instance, or null if id is no instance. */
	static Object state(int id) {
		Object o = Memory.object(id);
		return o instanceof Instance ? ((Instance)o).state : null;
	}

	/** Returns the first component after previous (0: from the start) that fits the description, or 0. */
	static synchronized int find(int previous, int type, int subType, int manufacturer, int flags, int mask) {
		int start = previous == 0 ? 0 : components.indexOf(Integer.valueOf(previous)) + 1;
		if (start == 0 && previous != 0)
			return 0;
		for (int i = start; i < components.size(); i++) {
			int id = ((Integer)components.get(i)).intValue();
			Kind k = (Kind)Memory.object(id);
			if ((type == 0 || k.type == type) && (subType == 0 || k.subType == subType)
					&& (manufacturer == 0 || k.manufacturer == manufacturer) && (k.flags & mask) == (flags & mask))
				return id;
		}
		return 0;
	}

	// ---- the Component Manager

	/** Finds the next component that fits a ComponentDescription {type, subType, manufacturer, flags, flagsMask}. */
	public static int FindNextComponent(int previous, byte[] description) {
		return find(previous, (int)Memory.get(description, 0, 4), (int)Memory.get(description, 4, 4),
				(int)Memory.get(description, 8, 4), (int)Memory.get(description, 12, 4), (int)Memory.get(description, 16, 4));
	}

	/** Describes a component or the component of an instance; fills the name handle, if one is given, with its name. */
	public static short GetComponentInfo(int id, byte[] description, int name, int info, int icon) {
		Kind k = kind(id);
		if (k == null)
			return invalidComponentID;
		Memory.set(description, 0, 4, k.type);
		Memory.set(description, 4, 4, k.subType);
		Memory.set(description, 8, 4, k.manufacturer);
		Memory.set(description, 12, 4, k.flags);
		Memory.set(description, 16, 4, 0);
		if (name != 0) {
			byte[] s = k.name.getBytes();
			Memory.setHandleSize(name, s.length + 1);
			Memory.set(Memory.deref(name), 1, s.length);
			Memory.write(Memory.deref(name) + 1, s, 0, s.length);
		}
		return 0;
	}

	public static short OpenAComponent(int component, int[] instance) {
		instance[0] = open(component);
		return instance[0] == 0 ? invalidComponentID : 0;
	}

	/** Opens the first component of the type and subtype (0: any). */
	public static short OpenADefaultComponent(int type, int subType, int[] instance) {
		int component = find(0, type, subType, 0, 0, 0);
		if (component == 0)
			return cantFindHandler;
		return OpenAComponent(component, instance);
	}

	/** Counts the open instances of the component of an instance. */
	public static int CountComponentInstances(int instance) {
		Kind k = kind(instance);
		return k == null ? 0 : k.instances;
	}

	/** Closes an instance: it leaves the object table. Any object there is taken for an instance of another manager's. */
	public static short CloseComponent(int instance) {
		Object o = Memory.object(instance);
		if (o == null || o instanceof Kind)
			return invalidComponentID;
		if (o instanceof Instance)
			kind(instance).instances--;
		Memory.dispose(instance);
		return 0;
	}

	// ---- components that serve an object; counting; the data codecs (issue 13)

	/** Opens an instance of a component that serves an object (a media handler its media); 0 if there is no such component. */
	static int open(int component, Object of) {
		int id = open(component);
		if (id != 0)
			((Instance)Memory.object(id)).of = of;
		return id;
	}

	/** Returns what an instance serves, or null. */
	static Object of(int id) {
		Object o = Memory.object(id);
		return o instanceof Instance ? ((Instance)o).of : null;
	}

	/** Counts the components that fit a ComponentDescription. */
	public static int CountComponents(byte[] description) {
		int n = 0;
		for (int c = FindNextComponent(0, description); c != 0; c = FindNextComponent(c, description))
			n++;
		return n;
	}

	private static final int zlib = 0x7a6c6962;
	/** codecSizeErr: the output buffer is too small; codecBadDataErr: the data is not the codec's. */
	private static final int codecSizeErr = -8963, codecBadDataErr = -8969;

	/** Defines the 'zlib' data compressor ('dcom') and decompressor ('ddec'), which work through java.util.zip. */
	private static void defineDataCodecs() {
		define(0x64636f6d, zlib, 0x6170706c, 0, "zlib compressor", () -> null);
		define(0x64646563, zlib, 0x6170706c, 0, "zlib decompressor", () -> null);
	}

	/** Returns the size a buffer needs to hold the compressed data of dataSize bytes at the worst: zlib's bound. */
	public static int DataCodecGetCompressBufferSize(int id, int dataSize, int[] size) {
		if (!(Memory.object(id) instanceof Instance))
			return badComponentInstance;
		size[0] = dataSize + (dataSize >> 12) + (dataSize >> 14) + (dataSize >> 25) + 13;
		return 0;
	}

	/** Compresses a buffer into another as a zlib stream; no flags. */
	public static int DataCodecCompress(int id, int dataIn, int dataInSize, int dataOut, int dataOutSize, int[] compressedSize, int[] flagsOut) {
		if (!(Memory.object(id) instanceof Instance))
			return badComponentInstance;
		java.util.zip.Deflater d = new java.util.zip.Deflater();
		d.setInput(Memory.bytes(dataIn, dataInSize));
		d.finish();
		byte[] out = new byte[dataOutSize];
		int n = d.deflate(out);
		boolean done = d.finished();
		d.end();
		if (!done)
			return codecSizeErr;
		Memory.write(dataOut, out, 0, n);
		compressedSize[0] = n;
		flagsOut[0] = 0;
		return 0;
	}

	/** Decompresses a zlib stream into a buffer; codecBadDataErr for data that is no zlib stream or does not fit. */
	public static int DataCodecDecompress(int id, int dataIn, int dataInSize, int dataOut, int dataOutSize) {
		if (!(Memory.object(id) instanceof Instance))
			return badComponentInstance;
		java.util.zip.Inflater inf = new java.util.zip.Inflater();
		try {
			inf.setInput(Memory.bytes(dataIn, dataInSize));
			byte[] out = new byte[dataOutSize];
			int n = inf.inflate(out);
			if (!inf.finished())
				return codecBadDataErr;
			Memory.write(dataOut, out, 0, n);
			return 0;
		} catch (java.util.zip.DataFormatException e) {
			return codecBadDataErr;
		} finally {
			inf.end();
		}
	}
}
