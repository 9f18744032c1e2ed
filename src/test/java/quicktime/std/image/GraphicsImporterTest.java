/*
 * Writes an 8 x 6 PNG, red in the left four columns and blue in the right, with a Title text
 * entry, then loads it with a graphics importer from a file or a handle. Tests draw it scaled and
 * moved into a 40 x 30 port and read pixels, export it as JPEG and as a picture, read its metadata
 * and type lists, and check that a non-image file is refused.
 */
package quicktime.std.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/** A graphics importer draws an image file into a GWorld and exports it. */
public class GraphicsImporterTest extends InSession {
	private File png;

	@Before
	public void open() throws QTException, IOException {
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				img.setRGB(x, y, x < 4 ? 0xff0000 : 0x0000ff);
		png = folder.newFile("pic.png");
		ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"), text = new IIOMetadataNode("Text"), entry = new IIOMetadataNode("TextEntry");
		entry.setAttribute("keyword", "Title");
		entry.setAttribute("value", "Stripes");
		text.appendChild(entry);
		root.appendChild(text);
		// Merged in the standard metadata format, the entry is written as a text entry with
		// keyword Title, which the importer's metadata later returns.
		meta.mergeTree("javax_imageio_1.0", root);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(png)) {
			w.setOutput(out);
			w.write(new IIOImage(img, null, meta));
		}
	}

	private static byte[] rgb(int r, int g, int b) {
		return ImageCompressionTest.color(r, g, b).getRGBColor();
	}

	@Test
	public void drawsScaledIntoItsBoundsAndThroughItsMatrixAndExportsJpeg() throws QTException, IOException {
		GraphicsImporter gi = new GraphicsImporter(new QTFile(png));
		assertEquals(8, gi.getNaturalBounds().getWidth());
		QDGraphics g = new QDGraphics(new QDRect(0, 0, 40, 30));
		gi.setGWorld(g, null);
		gi.setBoundsRect(new QDRect(0, 0, 16, 12));
		gi.draw();
		// Bounds of 16 x 12 double the 8 x 6 image: columns 0..7 are red, 8..15 are blue, and 17
		// lies outside and stays white.
		assertArrayEquals(rgb(255, 0, 0), g.getCPixel(2, 5).getRGBColor());
		assertArrayEquals(rgb(0, 0, 255), g.getCPixel(13, 5).getRGBColor());
		assertArrayEquals(rgb(255, 255, 255), g.getCPixel(17, 5).getRGBColor());
		Matrix m = gi.getMatrix();
		// Translating the matrix moves the bounds too, to x 20; 33 is 13 into the image, in its
		// blue half.
		m.translate(20, 15);
		gi.setMatrix(m);
		assertEquals(20, gi.getBoundsRect().getX());
		gi.draw();
		assertArrayEquals(rgb(0, 0, 255), g.getCPixel(33, 20).getRGBColor());
		File jpeg = new File(folder.getRoot(), "out.jpg");
		// The exported JPEG keeps the natural 8 x 6 size, not the 16 x 12 bounds.
		gi.exportImageFile(0x4a504547, 0, new QTFile(jpeg), 0);
		BufferedImage back = ImageIO.read(jpeg);
		assertEquals(8, back.getWidth());
		assertEquals(6, back.getHeight());
	}

	private static String text(AtomContainer c, Atom parent, int type) throws QTException {
		// Returns the data of the first child of the given type under parent, as a string.
		return new String(c.copyAtomDataToHandle(c.findChildByIndex_Atom(parent, type, 1)).getBytes());
	}

	@Test
	public void givesItsPictureMetaDataMimeAndExportTypesAndKeepsExportSettings() throws QTException, IOException {
		GraphicsImporter gi = new GraphicsImporter(new QTFile(png));
		gi.setBoundsRect(new QDRect(0, 0, 16, 12));
		File file = new File(folder.getRoot(), "pic.pict");
		gi.saveAsPicture(new QTFile(file), 0);
		// The picture from memory and the one saved to file must both draw at the 16 x 12 bounds,
		// red up to column 7 and blue from column 8.
		for (Pict p : new Pict[] { gi.getAsPicture(), Pict.fromFile(file) }) {
			assertEquals(16, p.getPictFrame().getWidth());
			QDGraphics g = new QDGraphics(new QDRect(0, 0, 16, 12));
			p.draw(g, p.getPictFrame());
			assertArrayEquals(rgb(255, 0, 0), g.getCPixel(7, 11).getRGBColor());
			assertArrayEquals(rgb(0, 0, 255), g.getCPixel(8, 0).getRGBColor());
		}
		assertEquals("Stripes", new String(gi.getMetaData(gi).getText(0xa96e616d, 1, (short)0).getBytes()));
		assertEquals("image/png", text(gi.getMIMETypeList(), Atom.kParentIsContainer, 0x6d696d65));
		AtomContainer types = gi.getExportImageTypeList();
		// The second export entry is expected to be JPEG.
		Atom jpeg = types.findChildByIndex_Atom(Atom.kParentIsContainer, 0x6578706f, 2);
		assertEquals("JPEG", text(types, jpeg, 0x66747970));
		assertEquals("image/jpeg", text(types, jpeg, 0x6d696d65));
		AtomContainer settings = new AtomContainer();
		settings.insertChild(Atom.kParentIsContainer, 0x6d696d65, 1, 0, 7);
		gi.setExportSettingsFromAtomContainer(settings);
		// The settings are kept: exactly one child of that type comes back.
		assertEquals(1, gi.getExportSettingsAsAtomContainer().countChildrenOfType(Atom.kParentIsContainer, 0x6d696d65));
	}

	@Test
	public void readsAnImageInAHandleAndRefusesAFileThatIsNoImage() throws QTException, IOException {
		byte[] bytes = Files.readAllBytes(png.toPath());
		QTHandle h = new QTHandle(bytes.length, true);
		h.copyFromArray(0, bytes, 0, bytes.length);
		// The importer reads the handle itself, so its data handle has the same ID as h.
		GraphicsImporter gi = new GraphicsImporter(new DataRef(h));
		assertEquals(6, gi.getNaturalBounds().getHeight());
		assertEquals(QTObject.ID(h), QTObject.ID(gi.getDataHandle()));
		assertEquals(ImageCompressionTest.PNG, gi.getImageDescription().getCType());
		File text = folder.newFile("notes.txt");
		Files.write(text.toPath(), "no image".getBytes());
		try {
			new GraphicsImporter(new QTFile(text));
			fail();
		} catch (QTException e) {
			assertEquals(-2003, e.errorCode());
		}
	}
}
