package com.apple.mrj.jdirect;

/**
 * Stand-in for Apple's MRJ JDirect linker (com.apple.mrj.jdirect.JDirectLinker),
 * used by the library on Mac OS only. It just names the library asked for.
 */
public final class JDirectLinker {
	private JDirectLinker() {
	}

	/**
	 * Returns an object that stands for the named shared library.
	 * @param name the name of the library
	 * @return the library's name
	 */
	public static Object loadLibrary(String name) {
		return name;
	}
}
