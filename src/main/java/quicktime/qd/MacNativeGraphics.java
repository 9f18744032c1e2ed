/*
 * Mac OS drawing context that keeps the AWT surface as a MacDrawingSurface to supply its window
 * handle. getGWorld hands this context to QDGraphics.fromNativeGraphics.
 */
package quicktime.qd;

import sun.awt.DrawingSurfaceInfo;
import sun.awt.MacDrawingSurface;

/*
 * A drawing context for MacOS
 *
 */
final class MacNativeGraphics extends NativeGraphics {
    MacDrawingSurface nd;

    MacNativeGraphics(DrawingSurfaceInfo dsi) {
        super(dsi);
        // A surface of any other type makes this cast throw ClassCastException.
        nd = (MacDrawingSurface) dsi.getSurface();
    }

    public final QDGraphics getGWorld() throws NativeGraphicsException {
        return QDGraphics.fromNativeGraphics(this);
    }

    int _getWindow() throws NativeGraphicsException {
        return nd.getWindow();
    }

    public String toString() {
        return getClass().getName();
    }
}
