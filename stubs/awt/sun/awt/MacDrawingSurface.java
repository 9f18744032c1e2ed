package sun.awt;

/**
 * Stand-in for the Mac OS drawing surface of MRJ's AWT (sun.awt.MacDrawingSurface).
 * Nothing on this platform makes one.
 */
public interface MacDrawingSurface extends DrawingSurface {
	/**
	 * Returns the Mac OS window of the surface.
	 * @return the WindowPtr
	 */
	int getWindow();

	/**
	 * Returns the Mac OS graphics port of the surface.
	 * @return the GrafPtr
	 */
	int getPort();
}
