package sun.awt;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Stand-in for JDK 1.1's sun.awt.Win32DrawingSurface. Its window handle is an
 * id that {@link #componentFor} maps back to the AWT component, so that the
 * QuickTime stand-in can show a port's pixels in that component.
 */
public final class Win32DrawingSurface implements DrawingSurface, DrawingSurfaceInfo {
	private static final ArrayList components = new ArrayList();

	private final Component component;
	private final int hWnd;

	private Win32DrawingSurface(Component component, int hWnd) {
		this.component = component;
		this.hWnd = hWnd;
	}

	static synchronized Win32DrawingSurface forComponent(Component c) {
		int i = components.indexOf(c);
		if (i < 0) {
			components.add(c);
			i = components.size() - 1;
		}
		return new Win32DrawingSurface(c, i + 1);
	}

	/**
	 * Returns the component whose window handle is given.
	 * @param hWnd a window handle of a surface
	 * @return the component, or null if no surface has the handle
	 */
	public static synchronized Component componentFor(int hWnd) {
		return hWnd > 0 && hWnd <= components.size() ? (Component)components.get(hWnd - 1) : null;
	}

	/**
	 * Returns the window handle of the surface.
	 * @return the HWND
	 */
	public int getHWnd() {
		return hWnd;
	}

	public DrawingSurfaceInfo getDrawingSurfaceInfo() {
		return this;
	}

	public int lock() {
		return 0;
	}

	public void unlock() {
	}

	public Rectangle getBounds() {
		return component.getBounds();
	}

	public DrawingSurface getSurface() {
		return this;
	}
}
