/*
 * Checks the main graphics device against the screen size from AWT: its bounds, its 32-bit
 * on-screen PixMap, drawing through the current port into that PixMap, the device list, which
 * device holds a given rectangle, and an attribute flag. A second test reads colour table sizes
 * from ports and copies a table into a movie and back. color, RED and the pixel helpers come from
 * QDTest.
 */
package quicktime.qd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.junit.Test;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.movies.Movie;

public class GDeviceTest extends QDTest {
	@Test
	public void theMainDeviceIsTheDisplay() throws QTException {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		GDevice main = GDevice.getMain();
		assertEquals(screen.width, main.getBounds().getWidth());
		assertEquals(screen.height, main.getBounds().getHeight());
		PixMap pm = main.getPixMap();
		assertFalse(pm.isOffscreen());
		assertEquals(32, pm.getPixelSize());
		assertEquals(screen.width, pm.getBounds().getWidth());
		QDGraphics port = QDGraphics.getPort();
		assertFalse(port.isOffscreen());
		port.setForeColor(color(RED));
		port.paintRect(new QDRect(1, 0, 1, 1));
		// paintRect at x 1, width 1, fills pixel (1, 0); at 4 bytes per 32-bit pixel it starts at
		// offset 4, and the mask drops the top byte.
		assertEquals(RED, pm.getPixelData().getInt(4) & 0xffffff);
		assertEquals(QTObject.ID(main), QTObject.ID(GDevice.getList()));
		// One device: the list starts at main and main has no next, so its ID is 0.
		assertEquals(0, QTObject.ID(main.getNext()));
		assertEquals(QTObject.ID(main), QTObject.ID(GDevice.getMax(new QDRect(10, 10, 5, 5))));
		// A rectangle off the screen lies on no device.
		assertEquals(0, QTObject.ID(GDevice.getMax(new QDRect(-100, -100, 5, 5))));
		assertTrue(main.testAttribute(11));
		// The attribute is cleared, checked, then set back to true.
		main.setAttribute(11, false);
		assertFalse(main.testAttribute(11));
		main.setAttribute(11, true);
		main.init(0, 0);
		main.set();
		assertEquals(QTObject.ID(main), QTObject.ID(GDevice.get()));
	}

	@Test
	public void colourTablesOfPixMapsAndMovies() throws QTException {
		QDGraphics mono = new QDGraphics(1, new QDRect(0, 0, 8, 8));
		ColorTable bw = mono.getPixMap().getColorTable();
		assertEquals(1, bw.getCtSize());
		// A 1-bit port has a table of size 1 and a 32-bit port one of size 0.
		assertEquals(0, new QDGraphics(new QDRect(0, 0, 8, 8)).getPixMap().getColorTable().getCtSize());
		Movie m = new Movie();
		// A new movie has no colour table yet.
		assertNull(ColorTable.fromMovie(m));
		m.setColorTable(bw);
		ColorTable copy = m.getColorTable();
		// The table read back keeps the seed of the table set.
		assertEquals(bw.getCtSeed(), copy.getCtSeed());
		assertEquals(1, copy.getCtSize());
	}
}
