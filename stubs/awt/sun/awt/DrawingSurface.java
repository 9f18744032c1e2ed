package sun.awt;

import java.awt.Component;

/**
 * Stand-in for JDK 1.1's sun.awt.DrawingSurface, the native surface of a
 * component's peer. Java 17 has neither it nor Component.getPeer(), so
 * {@link #of} gives the stand-in surface of a component.
 */
public interface DrawingSurface {
	/**
	 * Returns the information that describes this surface.
	 * @return the surface's information
	 */
	DrawingSurfaceInfo getDrawingSurfaceInfo();

	/**
	 * Returns the drawing surface of a component.
	 * @param c the component
	 * @return its surface, or null while the component has no peer
	 */
	static DrawingSurface of(Component c) {
		return c.isDisplayable() ? Win32DrawingSurface.forComponent(c) : null;
	}
}
