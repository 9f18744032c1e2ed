package quicktime.qd;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.peer.ComponentPeer;

import quicktime.QTSession;
import quicktime.QTUnknownOSException;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

/**
 * A graphics context of a native application. <p>Currently,
 * subclasses are avalaible for MacOS and WinOS.
 *
 * This class also contains a static factory method for obtaining the
 * graphics context of a java.awt.Component
 * which is currently limited to java.awt.Canvas
 *
 * @see MacNativeGraphics
 * @see WinNativeGraphics
 */
public abstract class NativeGraphics {
    DrawingSurfaceInfo dsi;

    /**
     * Get the graphics context for a canvas. <p>If the component
     * has no peer yet, a NativeGraphicsException is thrown.
     * @param canvas java.awt.Canvas
     * @return NativeGraphics
     * @exception NativeGraphicsException
     * @exception QTUnknownOSException
     */
    public static final NativeGraphics getContext(Canvas canvas) throws NativeGraphicsException, QTUnknownOSException {
        DrawingSurface surface;
        // A null surface is reported as NativeGraphicsException, before any OS check.
        if ((surface = DrawingSurface.of(canvas)) == null)
            throw new NativeGraphicsException("AWT drawing environment is not initialised");

        // Only MacOS and Win32 have a subclass; any other OS throws QTUnknownOSException.
        if (QTSession.isCurrentOS(QTSession.kMacOS)) {
            DrawingSurfaceInfo dsi = surface.getDrawingSurfaceInfo();
            return new MacNativeGraphics(dsi);
        }

        else if (QTSession.isCurrentOS(QTSession.kWin32)) {
            DrawingSurfaceInfo dsi = surface.getDrawingSurfaceInfo();
            return new WinNativeGraphics(dsi);
        }
        else
            throw new QTUnknownOSException();
    }

    NativeGraphics(DrawingSurfaceInfo dsi) {
        this.dsi = dsi;
    }

    /**
     * returns the QDGraphics equivalent to this graphics context
     * @return QDGraphics
     * @exception NativeGraphicsException
     */
    public abstract QDGraphics getGWorld() throws NativeGraphicsException;

    abstract int _getWindow() throws NativeGraphicsException;

    public final Point getLocation() {
        // Bounds are read from the drawing surface info on each call.
        return dsi.getBounds().getLocation();
    }

    /**
     * It just calls DrawingSurfaceInfo.lock().
     * @see #unlock
     */
    public void lock() {
        // Each lock should be matched by an unlock.
        dsi.lock();
    }

    /**
     * It just calls DrawingSurfaceInfo.unlock().
     * @see #lock
     */
    public void unlock() {
        dsi.unlock();
    }
}
