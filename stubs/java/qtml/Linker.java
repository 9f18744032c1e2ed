package qtml;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the linker of QTJava.dll (the natives of quicktime.jdirect.JDirectLinker).
 * A "library" is a list of the stand-in's classes; a native method is bound, by
 * libQTJava.so, to the static method with its name and JNI signature in the first
 * class of the libraries searched that has one. A native that has none stays unbound.
 */
public final class Linker {
	/** The libraries that the library interfaces name, and the stand-in classes that serve them. */
	private static final String[][] LIBRARIES = {
		{ "QTJavaNative", "qtml.Memory", "qtml.Closures", "qtml.Toolbox", "qtml.Files", "qtml.QuickDraw",
			"qtml.Regions", "qtml.Movies", "qtml.Images", "qtml.Components", "qtml.Aliases", "qtml.AtomContainers",
			"qtml.Effects", "qtml.Clocks", "qtml.MovieImportExport", "qtml.TimeCodes", "qtml.Sound", "qtml.Music",
			"qtml.MediaHandlers", "qtml.DataHandlers", "qtml.Pictures", "qtml.Sprites", "qtml.SequenceGrabber",
			"qtml.StdCompression", "qtml.VR" },
		{ "QTJava", "qtml.Linker", "qtml.Memory", "qtml.Closures", "qtml.Toolbox", "qtml.Files", "qtml.QuickDraw",
			"qtml.Regions", "qtml.Sound", "qtml.Aliases", "qtml.AtomContainers", "qtml.Effects", "qtml.Clocks",
			"qtml.MovieImportExport", "qtml.TimeCodes", "qtml.Music", "qtml.MediaHandlers", "qtml.DataHandlers",
			"qtml.Pictures", "qtml.Sprites", "qtml.SequenceGrabber", "qtml.StdCompression", "qtml.VR" },
	};

	/** Classes whose natives no JDirectLinker.linkNativeMethods call binds: they are bound when the library loads. */
	private static final String[] UNLINKED = {
		"quicktime.jdirect.JDirectLinker", "quicktime.WinJNINative", "quicktime.jdirect.MethodClosure",
		"quicktime.io.QTFile$CInfoPBRec", "quicktime.qd3d.camera.ViewAngleAspectCameraData",
		"quicktime.app.display.FullScreenWindow",
	};

	private static final Map functions = new HashMap();

	private Linker() {
	}

	private static native void bind(Class linkClass, String name, String signature, Method target);

	static void bindUnlinked() throws ClassNotFoundException {
		int[] all = new int[LIBRARIES.length];
		for (int i = 0; i < all.length; i++)
			all[i] = i + 1;
		for (int i = 0; i < UNLINKED.length; i++) {
			Class c = Class.forName(UNLINKED[i], false, Linker.class.getClassLoader());
			Method[] natives = c.getDeclaredMethods();
			for (int j = 0; j < natives.length; j++)
				if (Modifier.isNative(natives[j].getModifiers()))
					linkNativeMethod(c, natives[j].getName(), signature(natives[j]), 0, all);
		}
	}

	/** Returns the JNI signature of a method: "(II)V". */
	static String signature(Method m) {
		return MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString();
	}

	/**
	 * Opens a library by name ("QTJava.dll").
	 * @return its handle, or 0 if there is no such library
	 */
	public static int loadNativeLibrary(String name) {
		if (name.endsWith(".dll"))
			name = name.substring(0, name.length() - 4);
		for (int i = 0; i < LIBRARIES.length; i++)
			if (LIBRARIES[i][0].equals(name))
				return i + 1;
		return 0;
	}

	/** Opens each library named. */
	public static int[] loadNativeLibraries(String[] names) {
		int[] handles = new int[names.length];
		for (int i = 0; i < names.length; i++)
			handles[i] = loadNativeLibrary(names[i]);
		return handles;
	}

	/** Libraries stay open: they are tables. */
	public static void unloadNativeLibrary(int handle) {
	}

	/** Binds a native method of linkClass to the stand-in method with its name and signature in the libraries given. */
	public static void linkNativeMethod(Class linkClass, String name, String signature, int frameSize, int[] libraries) {
		Method m = find(name, signature, libraries);
		if (m != null)
			bind(linkClass, name, signature, m);
	}

	private static Method find(String name, String signature, int[] libraries) {
		for (int i = 0; i < libraries.length; i++) {
			if (libraries[i] <= 0 || libraries[i] > LIBRARIES.length)
				continue;
			String[] classes = LIBRARIES[libraries[i] - 1];
			for (int j = 1; j < classes.length; j++) {
				Method m = (Method)functions(classes[j]).get(name + signature);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	/** Returns the static methods of a stand-in class by name and signature; none if there is no such class. */
	private static synchronized Map functions(String className) {
		Map f = (Map)functions.get(className);
		if (f == null) {
			f = new HashMap();
			try {
				Method[] methods = Class.forName(className).getDeclaredMethods();
				for (int k = 0; k < methods.length; k++)
					if (Modifier.isStatic(methods[k].getModifiers()))
						f.put(methods[k].getName() + signature(methods[k]), methods[k]);
			} catch (ClassNotFoundException e) {
				// a manager that has no stand-in yet serves nothing
			}
			functions.put(className, f);
		}
		return f;
	}
}
