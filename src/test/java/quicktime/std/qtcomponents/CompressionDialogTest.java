/*
 * Runs the standard image and sound compression dialogs with no user in the loop. Settings are set
 * directly and the request call takes them as they are. Compressed results are then decompressed
 * and compared pixel for pixel with the source using ImageCompressionTest helpers. Every image is
 * the 64x48 area of the shared bounds.
 */
package quicktime.std.qtcomponents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.io.OpenFile;
import quicktime.io.QTFile;
import quicktime.qd.ColorTable;
import quicktime.qd.OpenCPicParams;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.DSequence;
import quicktime.std.image.ImageCompressionTest;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/** The standard compression dialogs: their settings, and compressing with them. */
public class CompressionDialogTest extends InSession {
	private static final int RAW = 0x72617720, PNG = 0x706e6720, JPEG = 0x6a706567;
	private final QDRect bounds = new QDRect(0, 0, 64, 48);

	/**
	 * Width and height are fixed at 64x48 because every image here is made from bounds.
	 */
	private static void assertDescribes(ImageDescription desc, int cType, int depth) throws QTException {
		assertEquals(cType, desc.getCType());
		assertEquals(64, desc.getWidth());
		assertEquals(48, desc.getHeight());
		assertEquals(depth, desc.getDepth());
	}

	/**
	 * Compares the full 64x48 area of both images from their origins. The tests expect 0 when the
	 * pixels match.
	 */
	private static int differing(QDGraphics a, QDGraphics b) throws QTException {
		return ImageCompressionTest.differing(a, 0, 0, b, 0, 0, 64, 48);
	}

	@Test
	public void compressesImagesAndPicturesAtTheSettingsAccepted() throws Exception {
		QDGraphics src = ImageCompressionTest.shapes(bounds);
		ImageCompressionDialog d = new ImageCompressionDialog();
		// The defaults taken from the 32-bit source report depth 32. The next line replaces them
		// with PNG at depth 24 and quality 1023.
		d.defaultPixMapSettings(src.getPixMap(), false);
		assertEquals(32, d.getInfoSpatialSettings().getDepth());
		d.setInfoSpatialSettings(new SpatialSettings(PNG, CodecComponent.anyCodec, 24, 1023));
		d.requestImageSettings();
		// The image is compressed with the settings accepted above, so its description says PNG at
		// depth 24.
		QTImage image = d.compressImage(src, bounds);
		assertDescribes(image.getDescription(), PNG, 24);
		QDGraphics dst = new QDGraphics(bounds);
		QTImage.decompress(image.getImage(), image.getDescription(), dst, bounds, 0);
		// Zero differing pixels: the PNG round trip reproduced the shapes exactly.
		assertEquals(0, differing(src, dst));

		QDGraphics g = new QDGraphics(bounds), drawn = new QDGraphics(bounds), back = new QDGraphics(bounds);
		// Drawing between open and close is recorded into the picture. Drawing it into drawn gives
		// the reference that the compressed copy is compared against.
		Pict pict = Pict.open(g, new OpenCPicParams(bounds));
		g.setForeColor(ImageCompressionTest.color(0, 0, 255));
		g.paintOval(new QDRect(10, 5, 30, 20));
		pict.close();
		pict.draw(drawn, bounds);
		File in = folder.newFile("in.pict"), out = folder.newFile("out.pict");
		pict.writeToFile(in);
		// Reads in.pict and writes a compressed picture to out.pict using the dialog's current
		// settings.
		d.compressPictureFile(OpenFile.asRead(new QTFile(in)), OpenFile.asWrite(new QTFile(out)));
		Pict.fromFile(out).draw(back, bounds);
		assertEquals(0, differing(drawn, back));
	}

	@Test
	public void settingsSetComeBack() throws QTException {
		ImageCompressionDialog d = new ImageCompressionDialog();
		d.setInfoSpatialSettings(new SpatialSettings(JPEG, CodecComponent.anyCodec, 24, 700));
		d.setInfoTemporalSettings(new TemporalSettings(300, 15f, 5));
		d.setInfoDataRateSettings(new DataRateSettings(100000, 1000, 256, 128));
		ColorTable table = ColorTable.fromPixMap(new QDGraphics(bounds).getPixMap());
		d.setInfoColorTable(table);
		d.setCompressFlags(1);
		d.setInfoPreferences(6);
		// Every setting above must survive requestSequenceSettings unchanged, as the checks below
		// show.
		d.requestSequenceSettings();
		assertEquals(1, d.getCompressFlags());
		assertEquals(6, d.getInfoPreferences());
		// One dialog is rebuilt from the settings atoms and one from the info state. The loop
		// checks that both report exactly what d reports.
		ImageCompressionDialog fromAtoms = new ImageCompressionDialog(), fromState = new ImageCompressionDialog();
		fromAtoms.setInfoState(d.getSettings());
		fromState.setInfoState(d.getInfoState());
		for (ImageCompressionDialog c : new ImageCompressionDialog[] { d, fromAtoms, fromState }) {
			SpatialSettings s = c.getInfoSpatialSettings();
			TemporalSettings t = c.getInfoTemporalSettings();
			DataRateSettings r = c.getInfoDataRateSettings();
			assertArrayEquals(new int[] { JPEG, 24, 700 }, new int[] { s.getCodecType(), s.getDepth(), s.getSpatialQuality() });
			assertArrayEquals(new float[] { 300, 15, 5 }, new float[] { t.getTemporalQuality(), t.getFrameRate(), t.getKeyFrameRate() }, 0);
			assertArrayEquals(new int[] { 100000, 1000, 256, 128 },
					new int[] { r.getDataRate(), r.getFrameDuration(), r.getMinSpatialQuality(), r.getMinTemporalQuality() });
			assertArrayEquals(table.getBytes(), c.getInfoColorTable().getBytes());
		}
		// Setting a null color table clears it rather than keeping the old table.
		d.setInfoColorTable(null);
		assertNull(d.getInfoColorTable());

		SoundCompressionDialog sound = new SoundCompressionDialog();
		int ima4 = QTUtils.toOSType("ima4"), twos = QTUtils.toOSType("twos");
		sound.setInfoCompression(ima4);
		sound.setInfoSampleRate(44100);
		sound.setInfoSampleSize(8);
		sound.setInfoChannelCount(1);
		sound.setInfoCompressionList(new int[] { ima4, twos });
		// The sound settings likewise come back unchanged after requestSettings, and a null
		// compression list clears the list.
		sound.requestSettings();
		assertEquals(ima4, sound.getInfoCompression());
		assertEquals(44100, sound.getInfoSampleRate(), 0);
		assertEquals(8, sound.getInfoSampleSize());
		assertEquals(1, sound.getInfoChannelCount());
		assertArrayEquals(new int[] { ima4, twos }, sound.getInfoCompressionList());
		sound.setInfoCompressionList(null);
		assertNull(sound.getInfoCompressionList());
	}

	@Test
	public void framesOfAnSCSequenceDecompressToTheirPixels() throws QTException {
		QDGraphics src = new QDGraphics(bounds), dst = new QDGraphics(bounds);
		ImageCompressionDialog d = new ImageCompressionDialog();
		d.setInfoSpatialSettings(new SpatialSettings(RAW, CodecComponent.anyCodec, 32, 512));
		// A key-frame rate of 2 makes every second frame a sync frame.
		d.setInfoTemporalSettings(new TemporalSettings(512, 10, 2));
		SCSequence seq = d.compressSequenceBegin(src, bounds);
		assertDescribes(seq.getDescription(), RAW, 32);
		// The decompression sequence is built from the compression sequence's own description and
		// draws into dst.
		DSequence ds = new DSequence(seq.getDescription(), dst, null, null, null, 0, 768, CodecComponent.anyCodec);
		for (int i = 0; i < 3; i++) {
			// Each pass paints one more rectangle, so later frames differ from earlier ones.
			src.setForeColor(ImageCompressionTest.color(255, 80 * i, 0));
			src.paintRect(new QDRect(i * 10, i * 5, 20, 20));
			SCInfo info = seq.compressFrame(src, bounds);
			// Raw 32-bit data is 4 bytes per pixel, so every frame is 64 * 48 * 4 = 12288 bytes.
			assertEquals(64 * 48 * 4, info.getDataSize());
			// Frames 0 and 2 are sync frames (flag 0) and frame 1 is not (flag 1).
			assertEquals(i % 2, info.getNotSyncFlag());
			// Each frame is decompressed right after it is compressed, so dst tracks src frame by
			// frame.
			ds.decompressFrameS(RawEncodedImage.fromQTHandle(info.getData()), 0);
			assertEquals(0, differing(src, dst));
		}
	}
}
