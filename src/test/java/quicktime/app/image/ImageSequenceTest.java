package quicktime.app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static quicktime.std.image.ImageCompressionTest.color;

import org.junit.Test;

import quicktime.InSession;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.CodecComponent;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.util.QTUtils;

/** Image sequences in memory: compressed with CSequenceToMemory, played by DSequenceFromMemory, kept in an ImageDataSequence. */
public class ImageSequenceTest extends InSession {
	@Test
	public void framesCompressedToMemoryPlayBackInTurnAndMakeAMovie() throws Exception {
		QDRect r = new QDRect(16, 16);
		QDGraphics src = new QDGraphics(r);
		CSequenceToMemory memory = new CSequenceToMemory(src, r, 32, QTUtils.toOSType("raw "), CodecComponent.anyCodec, 512, 512, 0, null, 0);
		int[] colors = { 0xff0000, 0x00ff00, 0x0000ff };
		for (int i = 0; i < 3; i++) {
			QDColor c = color(colors[i] >> 16, colors[i] >> 8 & 0xff, colors[i] & 0xff);
			src.setForeColor(c);
			src.paintRect(r);
			memory.compressFrame(src, r, 0);
		}
		DSequenceFromMemory player = new DSequenceFromMemory(memory);
		QDGraphics dst = new QDGraphics(new QDRect(32, 32));
		player.setDisplayBounds(new QDRect(8, 8, 16, 16));
		player.setGWorld(dst);
		ImageDataSequence images = new ImageDataSequence(memory.getDescription());
		for (int i = 1; i <= 3; i++) {
			player.setCurrentFrame(i);
			player.redraw(null);
			assertEquals(colors[i - 1], EffectsTest.rgb(dst, 12, 12));
			images.addMember(player.getImage());
		}
		assertEquals(0xffffff, EffectsTest.rgb(dst, 4, 4));

		ImageSequencer sequencer = images.sequence();
		sequencer.setCurrentFrame(2);
		assertSame(images.getNth(2), sequencer.getImage());
		Movie movie = new Movie();
		images.addToMovie(movie, 1f);
		assertEquals(1, movie.getTrackCount());
		assertEquals(3, Media.getTrackMedia(movie.getIndTrack(1)).getSampleCount());
		assertEquals(3 * movie.getTimeScale(), movie.getDuration());
	}
}
