package quicktime.app.display;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.app.image.Transformable;
import quicktime.qd.NativeGraphics;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDPoint;
import quicktime.qd.QDRect;

/**
 * A QTCanvas is the AWT Component in which a client {@link Drawable} is shown.
 * <p>
 * While the canvas is displayable its client is added to it: a
 * {@link QTDrawable} client draws into the canvas's native QDGraphics.
 * The client's display bounds follow the canvas's size as the resize flag
 * says, aligned within the canvas by the x and y alignments
 * (0 left/top, 0.5 centered, 1 right/bottom). The client is redrawn
 * whenever the canvas is painted.
 * </p>
 * The canvas is one of QTSession's active canvases while its client is
 * shown, so that the client is removed when the session closes.
 */
public class QTCanvas extends Canvas {
	/** The client is sized to fill the whole canvas. */
	public static final int kFreeResize = 0;

	/** The client is sized as large as the canvas allows while keeping the proportions of its initial size. */
	public static final int kAspectResize = 1;

	/** The client keeps its initial size whatever the canvas's size. */
	public static final int kInitialSize = 2;

	private Drawable client;
	private QDGraphics port;
	private Point origin = new Point();
	private int resizeFlag;
	private float xAlignment, yAlignment;

	/**
	 * Creates a QTCanvas.
	 * @param resizeFlag how the client is sized: kFreeResize, kAspectResize or kInitialSize
	 * @param xAlignment the horizontal alignment of the client within the canvas, 0 to 1
	 * @param yAlignment the vertical alignment of the client within the canvas, 0 to 1
	 */
	public QTCanvas(int resizeFlag, float xAlignment, float yAlignment) {
		this.resizeFlag = resizeFlag;
		this.xAlignment = xAlignment;
		this.yAlignment = yAlignment;
	}

	/**
	 * Returns the client of this canvas.
	 * @return the client, or null if there is none
	 */
	public Drawable getClient() {
		return client;
	}

	/**
	 * Sets the client of this canvas, removing any previous one. If the canvas
	 * is displayable the client is shown at once, else when it becomes so.
	 * @param client the Drawable to show
	 * @param layout if true the canvas's parent lays out its components again,
	 * as the canvas's preferred size is now the client's initial size
	 */
	public void setClient(Drawable client, boolean layout) throws QTException {
		synchronized (this) {
			removeClient();
			this.client = client;
			if (client != null && isDisplayable()) attach();
		}
		if (layout && client != null) {
			invalidate();
			Container parent = getParent();
			if (parent != null) parent.validate();
		}
	}

	/**
	 * Removes the client from this canvas: it is set to draw into the
	 * scratch QDGraphics and told it was removed.
	 */
	public synchronized void removeClient() {
		if (client == null) return;
		detach();
		client = null;
	}

	/**
	 * Translates a point of the canvas into the coordinates of its QDGraphics.
	 * @param x the x coordinate within the canvas
	 * @param y the y coordinate within the canvas
	 * @return the point in the canvas's QDGraphics
	 */
	public QDPoint translatePoint(int x, int y) {
		return new QDPoint(x + origin.x, y + origin.y);
	}

	/**
	 * Returns the client's initial size, if it has a client, else the Canvas's preferred size.
	 */
	public Dimension getPreferredSize() {
		try {
			Dimension d = clientSize(client);
			if (d != null) return d;
		} catch (QTException e) {}
		return super.getPreferredSize();
	}

	/**
	 * Shows the client once the canvas has a native peer.
	 */
	public void addNotify() {
		super.addNotify();
		synchronized (this) {
			if (client != null) {
				try {
					attach();
				} catch (QTException e) {
					QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "addNotify");
				}
			}
		}
	}

	/**
	 * Detaches the client before the canvas loses its native peer; it keeps the client.
	 */
	public void removeNotify() {
		synchronized (this) {
			if (client != null) detach();
		}
		super.removeNotify();
	}

	/**
	 * Resizes the client with the canvas.
	 */
	public void setBounds(int x, int y, int width, int height) {
		boolean resized = width != getWidth() || height != getHeight();
		super.setBounds(x, y, width, height);
		Drawable c = client;
		if (resized && c != null && port != null) {
			try {
				c.setDisplayBounds(clientBounds(c));
			} catch (QTException e) {
				QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "setBounds");
			}
		}
	}

	/**
	 * Redraws the client.
	 */
	public void paint(Graphics g) {
		Drawable c = client;
		if (c == null || port == null) return;
		try {
			c.redraw(null);
		} catch (QTException e) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "paint");
		}
	}

	/**
	 * Redraws the client without clearing the canvas first.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	//======================================================

	private void attach() throws QTException {
		NativeGraphics ng = NativeGraphics.getContext(this);
		QDGraphics g = ng.getGWorld();
		origin = QTSession.isCurrentOS(QTSession.kMacOS) ? ng.getLocation() : new Point();
		client.addedTo(this);
		port = g;
		if (client instanceof QTDrawable) ((QTDrawable)client).setGWorld(port);
		client.setDisplayBounds(clientBounds(client));
		QTSession.addActiveCanvas(this);
	}

	private void detach() {
		if (port == null) return;
		port = null;
		try {
			if (client instanceof QTDrawable) ((QTDrawable)client).setGWorld(QDGraphics.scratch);
		} catch (QTException e) {
			QTRuntimeException.handleOrThrow(new QTRuntimeException(e), this, "removeClient");
		}
		client.removedFrom(this);
		QTSession.removeActiveCanvas(this);
	}

	private static Dimension clientSize(Drawable c) throws QTException {
		if (c instanceof Transformable) return ((Transformable)c).getInitialSize();
		if (c == null) return null;
		QDRect r = c.getDisplayBounds();
		return (r == null) ? null : new Dimension(r.getWidth(), r.getHeight());
	}

	private QDRect clientBounds(Drawable c) throws QTException {
		int w = getWidth(), h = getHeight();
		Dimension d = clientSize(c);
		if (resizeFlag != kFreeResize && d != null && d.width > 0 && d.height > 0) {
			if (resizeFlag == kAspectResize) {
				float scale = Math.min((float)w / d.width, (float)h / d.height);
				d = new Dimension((int)(d.width * scale), (int)(d.height * scale));
			}
		} else d = new Dimension(w, h);
		return new QDRect(origin.x + (int)((w - d.width) * xAlignment), origin.y + (int)((h - d.height) * yAlignment), d.width, d.height);
	}
}
