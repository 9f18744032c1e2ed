package com.apple.mrj.macos.toolbox;

/**
 * Stand-in for Apple's MRJ toolbox access class (com.apple.mrj.macos.toolbox.Toolbox).
 * Only its lock, which serialises calls into the Mac OS toolbox, is used.
 */
public final class Toolbox {
	/** The object to synchronize on around toolbox calls. */
	public static final Object LOCK = new Object();

	private Toolbox() {
	}
}
