package quicktime.app.image;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.players.MoviePlayer;
import quicktime.app.players.QTPlayer;
import quicktime.app.spaces.Space;
import quicktime.app.time.Timeable;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.movies.MovieController;

/**
 * Produces an image of the supplied <code>Dimension</code> from a QuickTime
 * <code>QTDrawable</code>.
 * <br><br>
 * To facilitate subsequent rendering to a <code>Graphics</code> context, an instance of
 * this class may be used in a call to <code>createImage</code>.
 *
 * <p><b>Example:</b> <i>This example will show how to create an <code>Image</code> from a 
 * QuickTime movie, or any other <code>QTDrawable</code>.</i>
 * <pre><code>
 *	public void paint(Graphics g) {
 *		try {
 *			QTImageProducer ip = new QTImageProducer(someQTDrawable, someDimensionForTheImageSize);
 *			g.drawImage(Component.createImage(ip), 0, 0, null);
 *		}
 *		catch (Exception e) {
 *			System.out.println(e);
 *		}
 *	}
 * </code></pre>
 */
public class QTImageProducer implements ImageProducer, Redrawable {
	static private final boolean debug = false;
	static private long msecs;
	static private final boolean profile = false;

	/**
	 * Sources that animate or change on their own need fresh frames, so they count as redrawing;
	 * anything else is one static frame.
	 */
	static private boolean requiresRedrawing(QTDrawable drawable) {
		if (drawable instanceof Space)
			return true;
		if (drawable instanceof Timeable)
			return true;
		if (drawable instanceof Redrawable && !((Redrawable) drawable).isSingleFrame())
			return true;
		return false;
	}

	private Dimension size;
	private int rowInts;
	private QDGraphics gw;
	private PixMap pm;
	private int[] pixels;
	private QTDrawable qtSource;
	
	/**
	 *	Constructs a producer from the specified drawable source and the specified dimension.
	 */
	public QTImageProducer(QTDrawable qtSource, Dimension size) throws QTException {
		// A QTPlayer is replaced by a MoviePlayer over the same movie, so the image is drawn from
		// the movie rather than from the player.
		if (qtSource instanceof QTPlayer) {
			MovieController mc = ((QTPlayer) qtSource).getMovieController();
			qtSource = new MoviePlayer(mc.getMovie());
		}
		this.qtSource = qtSource;
		setRedrawing(requiresRedrawing(qtSource));
		// Fixed here at construction; a later setRedrawing does not change it.
		this.singleFrame = !isRedrawing();
		this.size = size;
		
		gw = new QDGraphics(new QDRect(size));

		qtSource.setDisplayBounds(new QDRect(size));
		qtSource.setGWorld(gw);

		pm = gw.getPixMap();

		// Row stride in ints. Rows may be padded, so 416 row bytes give 104 ints per row even for
		// a narrower image, and every offset below uses this stride.
		rowInts = pm.getRowBytes() / 4;
		pixels = new int[rowInts * size.height];	
	
		// Draw once now so the first consumer gets real pixels.
		qtSource.redraw(null);
		copyPixels();
	}
	
	/**
	 * The top byte is alpha, which is why copyPixels forces it to 0xff.
	 */
	private ColorModel cm = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);
	private Hashtable props = new Hashtable();
	private Vector consumers = new Vector();

	private boolean doesRedraw;
	private boolean singleFrame;

	/**
	 * Returns true if the source can never change, otherwise returns false.
	 */
	public boolean isSingleFrame() {
		return singleFrame;
	}
	public synchronized void addConsumer(ImageConsumer ic) {
		// A consumer may remove itself inside any callback, so membership is checked again after
		// each one and nothing more is sent once it has gone.
		if (isConsumer(ic))
			return;
		try {
			consumers.addElement(ic);
			ic.setDimensions(size.width, size.height);				
			if (!isConsumer(ic))
				return;
			ic.setProperties(props);
			if (!isConsumer(ic))
				return;
			ic.setColorModel(cm);
			if (!isConsumer(ic))
				return;
	
			int hints = ImageConsumer.COMPLETESCANLINES | ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS;
			if (isSingleFrame())
				hints |= ImageConsumer.SINGLEFRAME;
	
			ic.setHints(hints); 
		}
		catch (Exception e) {
			if (isConsumer(ic))
				ic.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}
	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}
	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.removeElement(ic);
	}
	public synchronized void startProduction(ImageConsumer ic) {
		try {
			addConsumer(ic);
			if (!isConsumer(ic))
				return;
			ic.setPixels(0, 0, size.width, size.height, cm, pixels, 0, rowInts);
			if (!isConsumer(ic))
				return;
			// A changing source keeps its consumers registered for later frames; a static one is
			// told it is done and dropped.
			if (!isSingleFrame()) {
				ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			} else {
				ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
				if (!isConsumer(ic))
					return;
				removeConsumer(ic);
			}
		}
		catch (Exception e) {
			if (isConsumer(ic))
				ic.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}
	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	private synchronized void copyPixels() throws QTException {
		pm.getPixelData().copyToArray(0, pixels, 0, pixels.length);
		// Every pixel is made opaque; without this a zero top byte would read as fully transparent
		// under the color model.
		for (int j = 0; j < pixels.length; j++)
			pixels[j] |= 0xff000000;
	}
	
	public synchronized void redraw(Region updateRgn) throws QTException {
		// Nothing to do when no one is listening and the image cannot change.
		if (consumers.isEmpty() && isSingleFrame())
			return;
		qtSource.redraw(null);
		updateConsumers(updateRgn);  // null means update everything
	}
	public synchronized void updateConsumers(Region updateRgn) throws QTException {
		copyPixels();
		int x, y, w, h;
		if (updateRgn != null) {
			QDRect r = updateRgn.getRgnBBox();
			x = r.getX();
			y = r.getY();
			w = r.getWidth();
			h = r.getHeight();
		} else {
			x = y = 0;
			w = size.width;
			h = size.height;
		}
		for (Enumeration list = consumers.elements(); list.hasMoreElements();) {
			ImageConsumer ipc = (ImageConsumer) list.nextElement();
			// Offset of the region's top-left pixel: x=10, y=5 with 104 ints per row gives 530.
			ipc.setPixels(x, y, w, h, cm, pixels, y * rowInts + x, rowInts);
			if (isConsumer(ipc))
				ipc.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		}
	}
	public synchronized void setRedrawing(boolean b) {
		doesRedraw = b;
	}
	public boolean isRedrawing() {
		return doesRedraw;
	}

	/**
	 * Return a copy of the size of the produced image.
	 */
	public Dimension getSize() {
		return new Dimension(size);
	}
}
