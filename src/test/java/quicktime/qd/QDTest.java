package quicktime.qd;

import quicktime.InSession;
import quicktime.util.RawEncodedImage;

/** Opens a session for each test of QuickDraw, and reads the pixels drawn. */
public abstract class QDTest extends InSession {
	static final int WHITE = 0xffffff, BLACK = 0, RED = 0xff0000;

	/** Returns a colour of red, green and blue (0 to 255 each). */
	static QDColor color(int rgb) {
		byte[] b = new byte[6];
		for (int i = 0; i < 3; i++)
			b[2 * i] = b[2 * i + 1] = (byte)(rgb >> (16 - 8 * i));
		return QDColor.fromArray(b, 6);
	}

	static int rgb(QDColor c) {
		byte[] b = c.getRGBColor();
		// Only bytes 1, 3 and 5 are read; colours made by color have both bytes of each part
		// equal, so either byte would do.
		return (b[1] & 0xff) << 16 | (b[3] & 0xff) << 8 | b[5] & 0xff;
	}

	/** Returns the port's pixels as 0xRRGGBB, [y][x], read from its PixMap's pixel data. */
	static int[][] pixels(QDGraphics g) {
		PixMap pm = g.getPixMap();
		RawEncodedImage data = pm.getPixelData();
		QDRect b = pm.getBounds();
		int[][] p = new int[b.getHeight()][b.getWidth()];
		for (int y = 0; y < p.length; y++)
			for (int x = 0; x < p[y].length; x++)
				p[y][x] = data.getInt(y * pm.getRowBytes() + 4 * x) & 0xffffff;
		return p;
	}

	/** Counts the pixels of a colour. */
	static int count(int[][] p, int rgb) {
		int n = 0;
		for (int y = 0; y < p.length; y++)
			for (int x = 0; x < p[y].length; x++)
				if (p[y][x] == rgb)
					n++;
		return n;
	}
}
