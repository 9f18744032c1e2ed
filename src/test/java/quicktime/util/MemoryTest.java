/*
 * Checks the library's memory blocks and byte-backed structures: handles, pointers, string
 * handles, encoded images, frame times and serialisable byte objects. A QuickTime session is
 * opened once before the class's tests and closed after them all. Failing calls are checked for
 * the library's error codes through assertFails, which runs a Call and compares the code of the
 * QTException it throws.
 */
package quicktime.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.image.ICMFrameTime;

public class MemoryTest {
	@BeforeClass
	public static void open() throws QTException {
		QTSession.open();
	}

	@AfterClass
	public static void close() {
		QTSession.close();
	}

	@Test
	public void whatIsWrittenReadsBack() throws QTException {
		QTHandle h = new QTHandle(new byte[] { 1, 2, 3, 4, 5 });
		// Growing to 8 keeps the first 5 bytes; the other 3 are not compared because their
		// contents are not set.
		h.setSize(8);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(h.getBytes(), 5));
		// The pointer reference works on the handle's memory: bytes copied through it show up in
		// h.getBytes().
		QTPointerRef p = h.toQTPointer();
		assertEquals(8, p.getSize());
		p.copyFromArray(5, new byte[] { 6, 7, 8 }, 0, 3);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, h.getBytes());

		QTPointer q = new QTPointer(8, true);
		// The ints 0x04030201 and 0x08070605 give bytes 1..8, the same as h, so ints are stored
		// least significant byte first.
		q.copyFromArray(0, new int[] { 0x04030201, 0x08070605 }, 0, 2);
		assertArrayEquals(h.getBytes(), q.getBytes());
		int[] ints = new int[2];
		q.copyToArray(0, ints, 0, 2);
		assertArrayEquals(new int[] { 0x04030201, 0x08070605 }, ints);

		assertEquals("movie", new StringHandle("movie", StringHandle.kCStringFormat).toJavaString());
		StringHandle s = new StringHandle("movie", StringHandle.kPStringFormat);
		// "track" replaces "movie" in the Pascal-format handle.
		s.fromJavaString("track");
		assertEquals("track", s.toJavaString());

		ICMFrameTime t = new ICMFrameTime();
		t.setValue(0x0102030405060708L);
		t.setScale(600);
		assertEquals(0x0102030405060708L, t.getValue());
		assertEquals(600, t.getScale());
		// The first byte is 8, the low byte of the value, so the frame time stores its value least
		// significant byte first.
		assertEquals(8, t.getBytes()[0]);
		QDRect r = new QDRect(10, 20, 30, 40);
		assertEquals(new Rectangle(10, 20, 30, 40), new Rectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		// The index is a byte offset: bytes 1,2,3,4 read from offset 1 give bytes 2 and 3 as the
		// short 0x0302.
		assertEquals(0x0302, IntEncodedImage.fromIntArray(new int[] { 0x04030201 }).getShort(1));
	}

	@Test
	public void setSizeKeepsTheContentsWhenTheBlockMovesOrShrinks() throws QTException {
		QTHandle h = new QTHandle(new byte[] { 1, 2, 3 });
		// The handle stays locked across the resize to 4096 and keeps its first 3 bytes; shrinking
		// to 2 keeps only the first 2.
		h.lock();
		h.setSize(4096);
		assertTrue(h.isLocked());
		assertEquals(4096, h.getSize());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(h.getBytes(), 3));
		h.setSize(2);
		assertArrayEquals(new byte[] { 1, 2 }, h.getBytes());

		QTPointer q = new QTPointer(new byte[] { 4, 5, 6 });
		q.setSize(1);
		assertArrayEquals(new byte[] { 4 }, q.getBytes());
	}

	@Test
	public void copiesBetweenBlocksAreIndependent() throws QTException {
		QTHandle h = new QTHandle(new byte[] { 1, 2 });
		// The copy is a separate block, so appending to h below leaves it at {1, 2}.
		QTHandle copy = new QTHandle(h.makeAndCopyHandle(), null, false);
		// A handle made from bytes 1-2 of the pointer, {4, 5}, which concatenate appends to h.
		QTHandle part = new QTHandle(new QTPointer(new byte[] { 3, 4, 5 }), 1, 2);
		h.concatenate(part);
		assertArrayEquals(new byte[] { 1, 2, 4, 5 }, h.getBytes());
		assertArrayEquals(new byte[] { 1, 2 }, copy.getBytes());
	}

	@Test
	public void failuresThrowTheLibrarysExceptions() throws QTException {
		// A negative size throws -108, both for a new handle and for setSize, and the failed
		// setSize leaves the size at 4.
		assertFails(-108, () -> new QTHandle(-1, false));
		QTPointer q = new QTPointer(4, false);
		assertFails(-108, () -> q.setSize(-1));
		assertEquals(4, q.getSize());
		StringHandle s = new StringHandle("abc", StringHandle.kCStringFormat);
		// "abcdef" does not fit the C string handle made for "abc", so it throws -50 and the old
		// text stays.
		assertFails(-50, () -> s.fromJavaString("abcdef"));
		assertEquals("abc", s.toJavaString());
		try {
			// An int at byte 1 of a 4-byte image needs bytes 1-4, one past the end.
			IntEncodedImage.fromIntArray(new int[1]).getInt(1);
			fail("read past the end");
		} catch (ArrayIndexOutOfBoundsException e) {
			// the library checks the bounds
		}
	}

	@Test
	public void encodedImagesKeepToTheirBytes() throws Exception {
		RawEncodedImage raw = new RawEncodedImage(new byte[] { 1, 2, 3, 4, 5, 6 });
		// Bytes 5 and 6, from offset 4, give the short 0x0605.
		assertEquals(0x0605, new IntEncodedImage(raw).getShort(4));
		// Each call reaches exactly one byte past the 6-byte end: a byte at 6, a short at 5-6, an
		// int at 3-6.
		for (Call c : new Call[] { () -> raw.setByte(6, (byte)0), () -> raw.setShort(5, (short)0), () -> raw.setInt(3, 0),
				() -> raw.getByte(6), () -> raw.getShort(5), () -> raw.getInt(3) })
			try {
				c.run();
				fail("past the end");
			} catch (ArrayIndexOutOfBoundsException e) {
				// the library checks the bounds
			}
		// The int is written least significant byte first, as 7, 8, 9, 10 at bytes 2-5.
		raw.setInt(2, 0x0a090807);
		assertArrayEquals(new byte[] { 1, 2, 7, 8, 9, 10 }, raw.getBytes());
	}

	@Test
	public void byteObjectsSerializeAndHashByTheirBytes() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(QTByteObject.fromArray(new byte[] { 1, 2, 3 }));
		out.writeObject(new QDRect(10, 20, 30, 40));
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((QTByteObject)in.readObject()).getBytes());
		assertEquals(30, ((QDRect)in.readObject()).getWidth());
		// A new byte object with equal bytes is found in the set, so equality and hash follow the
		// bytes.
		HashSet set = new HashSet();
		set.add(QTByteObject.fromArray(new byte[] { 1, 2, 3 }));
		assertTrue(set.contains(QTByteObject.fromArray(new byte[] { 1, 2, 3 })));
	}

	/**
	 * Lets lambdas throw the checked QTException.
	 */
	private interface Call {
		void run() throws QTException;
	}

	/**
	 * fail throws an AssertionError, which is not a QTException, so a call that does not fail
	 * still fails the test.
	 */
	private static void assertFails(int errorCode, Call c) {
		try {
			c.run();
			fail("no error " + errorCode);
		} catch (QTException e) {
			assertEquals(errorCode, e.errorCode());
		}
	}
}
