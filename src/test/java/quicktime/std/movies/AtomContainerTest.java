/*
 * Tests AtomContainer: building and editing trees of atoms, the exact byte layout they produce,
 * reading them back from a handle, typed reads of atom data with bounds checks, the errors that
 * are raised, and effect lists read from containers. Atoms are addressed either by one-based index
 * or by ID under a parent, with ROOT standing for the container itself. Atom types come from
 * four-character strings through type(). Values stored as ints are written in host byte order,
 * while effect atoms hold their OSTypes big-endian, and ostype() turns them back into strings.
 */
package quicktime.std.movies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quicktime.InSession;
import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.util.EndianOrder;
import quicktime.util.QTByteObject;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public class AtomContainerTest extends InSession {
	private static final Atom ROOT = Atom.kParentIsContainer;

	private static int type(String s) {
		return QTUtils.toOSType(s);
	}

	/** Puts an atom header (big-endian) into a QT atom container's bytes. */
	private static ByteBuffer header(ByteBuffer b, int size, String type, int id, int children) {
		// Writes a 20-byte header: size, type and ID as ints, then a zero short, the child count
		// as a short, and a zero int. ByteBuffer writes big-endian by default.
		return b.putInt(size).putInt(type(type)).putInt(id).putShort((short)0).putShort((short)children).putInt(0);
	}

	@Test
	public void aNestedContainerIsKeptInTheQTLayoutAndReadsBackFromAHandle() throws QTException {
		AtomContainer c = new AtomContainer();
		Atom parent = c.insertChild(ROOT, type("pare"), 1, 0);
		c.insertChild(ROOT, type("last"), 3, 0, (short)5);
		c.insertChild(parent, type("leaf"), 2, 0, 0x01020304);

		// 98 bytes: 12 leading zero bytes, then the 86-byte root atom, which holds pare (44 = 20 +
		// leaf 24) and last (22 = 20 + 2), so 20 + 44 + 22 = 86.
		ByteBuffer b = ByteBuffer.allocate(98);
		b.position(12);
		header(b, 86, "sean", 1, 2);
		header(b, 44, "pare", 1, 1);
		// The int 0x01020304 appears as bytes 4, 3, 2, 1 and the short 5 as 5, 0, so the expected
		// layout holds these values little-endian, as the host writes them.
		header(b, 24, "leaf", 2, 0).put(new byte[] { 4, 3, 2, 1 });
		// last follows pare even though both were inserted at index 0, which shows that index 0
		// appends after the existing children.
		header(b, 22, "last", 3, 0).put(new byte[] { 5, 0 });
		assertArrayEquals(b.array(), c.getBytes());

		AtomContainer r = AtomContainer.fromQTHandle(new QTHandle(b.array()));
		assertEquals(type("pare"), r.getNextChildType(ROOT, 0));
		assertEquals(type("last"), r.getNextChildType(ROOT, type("pare")));
		Atom p = r.findChildByIndex_Atom(ROOT, type("pare"), 1);
		assertEquals(1, r.getAtomID(p));
		// Starting from Atom(0) gives the first child of any type; asking for the next one after
		// the only child gives null.
		Atom leaf = r.nextChildAnyType(p, new Atom(0));
		assertEquals(type("leaf"), r.getAtomType(leaf));
		assertEquals(2, r.getAtomID(leaf));
		assertEquals(1, r.findChildByID_index(p, type("leaf"), 2));
		assertEquals(0x01020304, r.getAtomData(leaf).getInt(0));
		assertNull(r.nextChildAnyType(p, leaf));
		assertEquals(5, r.getAtomData(r.findChildByID_Atom(ROOT, type("last"), 3)).getShort(0));
	}

	@Test
	public void aContainerIsBuiltEditedAndCopied() throws QTException {
		AtomContainer c = new AtomContainer();
		Atom top = c.insertChild(ROOT, type("top "), 1, 0);
		Atom mid = c.insertChild(top, type("mid "), 1, 0);
		c.insertChild(mid, type("int "), 1, 0, 7);
		c.insertChild(mid, type("int "), 2, 0, 8);
		// Finds mid again by walking from the root, by index and then by ID, rather than keeping
		// the handle that insertChild returned.
		mid = c.findChildByID_Atom(c.findChildByIndex_Atom(ROOT, type("top "), 1), type("mid "), 1);
		c.insertChild(mid, type("str "), 1, 0, QTByteObject.fromArray("words\0".getBytes()));
		// The float is stored in host order so that getFloat reads it back as 2.5.
		c.insertChild(mid, type("flt "), 0, 0, QTByteObject.fromArray(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putFloat(2.5f).array()));
		assertEquals(2, c.countChildrenOfType(mid, type("int ")));
		// A type of 0 counts children of every type: two ints, one str and one flt.
		assertEquals(4, c.countChildrenOfType(mid, 0));

		AtomContainer r = AtomContainer.fromQTHandle(new QTHandle(c.getBytes()));
		mid = r.findChildByIndex_Atom(r.findChildByIndex_Atom(ROOT, type("top "), 1), type("mid "), 1);
		assertEquals("words", r.getAtomData(r.findChildByID_Atom(mid, type("str "), 1)).getCString(0));
		assertEquals(2.5f, r.getAtomData(r.findChildByIndex_Atom(mid, type("flt "), 1)).getFloat(0), 0);
		// After the swap, the first int child has ID 2, and the second one, found below by index
		// 2, is the former first one with ID 1.
		r.swapAtoms(r.findChildByID_Atom(mid, type("int "), 1), r.findChildByID_Atom(mid, type("int "), 2));
		assertEquals(2, r.findChildByIndex_id(mid, type("int "), 1));
		r.removeAtom(r.findChildByID_Atom(mid, type("str "), 1));
		assertEquals(0, r.countChildrenOfType(mid, type("str ")));
		Atom second = r.findChildByIndex_Atom(mid, type("int "), 2);
		r.setAtomData(second, 9);
		r.setAtomID(second, 5);
		assertEquals(9, r.getAtomData(r.findChildByID_Atom(mid, type("int "), 5)).getInt(0));

		// The copy is a new container holding the top atom; emptying it and then replacing its top
		// with r's top must reproduce r's bytes exactly, since r holds nothing else at its root.
		AtomContainer copy = r.copyAtom(r.findChildByIndex_Atom(ROOT, type("top "), 1));
		copy.removeChildren(copy.findChildByIndex_Atom(ROOT, type("top "), 1));
		assertEquals(0, copy.countChildrenOfType(copy.findChildByIndex_Atom(ROOT, type("top "), 1), 0));
		copy.replaceAtom(copy.findChildByIndex_Atom(ROOT, type("top "), 1), r, r.findChildByIndex_Atom(ROOT, type("top "), 1));
		assertArrayEquals(r.getBytes(), copy.getBytes());
		copy.setAtomID(copy.findChildByIndex_Atom(ROOT, type("top "), 1), 2);
		// The copy's top now has ID 2 and r's top is added after it, so index 1 still finds the
		// copy's own atom.
		copy.insertChildren(ROOT, r);
		assertEquals(1, copy.findChildByIndex_id(ROOT, type("top "), 2));

		r.iTextAddString(ROOT, 3, "bonjour");
		// The string is added for language 3, and a request for language 0 still returns it,
		// reporting language 3.
		assertEquals("bonjour", r.iTextGetString(ROOT, 3).getString());
		assertEquals(3, r.iTextGetString(ROOT, 0).getLanguage());
		r.iTextRemoveString(ROOT, 3, 0);
		assertEquals(0, r.countChildrenOfType(ROOT, type("text")));
	}

	@Test
	public void eachAtomDataReaderReadsItsValue() throws QTException {
		// 33 bytes: a byte at 0, short at 1, int at 3, long at 7, float at 15 and double at 19
		// fill 27 bytes; a Pascal string (length 2, "ok") takes 27 to 29, and "cs" with its NUL
		// takes 30 to 32.
		ByteBuffer b = ByteBuffer.allocate(33).order(ByteOrder.nativeOrder());
		b.put((byte)-3).putShort((short)-300).putInt(70000).putLong(1L << 40).putFloat(0.5f).putDouble(-1.25);
		b.put((byte)2).put("ok".getBytes()).put("cs\0".getBytes());
		AtomContainer c = new AtomContainer();
		AtomData d = c.getAtomData(c.insertChild(ROOT, type("data"), 1, 0, QTByteObject.fromArray(b.array())));
		assertEquals(33, d.getSize());
		assertEquals(-3, d.getByte(0));
		assertEquals(-300, d.getShort(1));
		assertEquals(70000, d.getInt(3));
		assertEquals(1L << 40, d.getLong(7));
		assertEquals(0.5f, d.getFloat(15), 0);
		assertEquals(-1.25, d.getDouble(19), 0);
		assertEquals("ok", d.getPString(27));
		assertEquals("cs", d.getCString(30));
		assertArrayEquals(new byte[] { 'o', 'k' }, d.getBytes(28, 2));
		// A length of 0 reads from the offset to the end of the data, here the three bytes from
		// 30.
		assertArrayEquals(new byte[] { 'c', 's', 0 }, d.getBytes(30, 0));
		try {
			// An int at 34 starts after the 33 bytes of data.
			d.getInt(34);
			fail("read past the data");
		} catch (IndexOutOfBoundsException e) {
			// expected
		}
		// a read that starts inside the data but ends past it, one at its end, and one before it
		assertThrows(IndexOutOfBoundsException.class, () -> d.getInt(30));
		assertThrows(IndexOutOfBoundsException.class, () -> d.getDouble(26));
		assertThrows(IndexOutOfBoundsException.class, () -> d.getByte(33));
		assertThrows(IndexOutOfBoundsException.class, () -> d.getShort(-1));
	}

	@Test
	public void anAtomThatIsNotThereAndTheDataOfAParentAreErrors() throws QTException {
		AtomContainer c = new AtomContainer();
		Atom parent = c.insertChild(ROOT, type("pare"), 1, 0);
		c.insertChild(parent, type("leaf"), 1, 0, 1);
		// A missing index or ID gives -2020, asking for the data of an atom that has children
		// gives -2021, and inserting a second pare with ID 1 gives -2024 and leaves the single
		// root child in place.
		assertError(-2020, () -> c.findChildByIndex_Atom(ROOT, type("pare"), 2));
		assertError(-2020, () -> c.findChildByID_Atom(ROOT, type("pare"), 2));
		assertError(-2021, () -> c.getAtomData(c.findChildByIndex_Atom(ROOT, type("pare"), 1)));
		assertError(-2024, () -> c.insertChild(ROOT, type("pare"), 1, 0));
		assertEquals(1, c.countChildrenOfType(ROOT, 0));
	}

	@Test
	public void settingDataFromAHandleKeepsTheCallersLock() throws QTException {
		AtomContainer c = new AtomContainer();
		Atom a = c.insertChild(ROOT, type("data"), 1, 0);
		QTHandle h = new QTHandle(new byte[] { 1, 2 });
		h.lock();
		// The handle is locked beforehand and must still be locked after its bytes are copied into
		// the atom.
		c.setAtomData(a, h);
		assertTrue(h.isLocked());
		assertArrayEquals(new byte[] { 1, 2 }, c.getAtomData(a).getBytes(0, 0));
	}

	/** Reads an OSType that an atom holds big-endian. */
	private static String ostype(AtomContainer c, Atom a) throws QTException {
		// The stored int is big-endian, so it is flipped to host order before being turned back
		// into a four-character string.
		return QTUtils.fromOSType(EndianOrder.flipBigEndianToNative32(c.getAtomData(a).getInt(0)));
	}

	@Test
	public void theListNamesTheEffectsAndTheDialogGivesOneWithItsDefaults() throws QTException {
		// An effects list built with -1, -1 must name four effects; each name atom shares its ID
		// with a type atom, so the type is looked up by the ID of the name at each index.
		EffectsList all = new EffectsList(-1, -1, 0);
		List names = new ArrayList();
		for (int i = 1; i <= all.countChildrenOfType(ROOT, type("name")); i++) {
			int id = all.findChildByIndex_id(ROOT, type("name"), i);
			names.add(all.getAtomData(all.findChildByIndex_Atom(ROOT, type("name"), i)).getCString(0) + " "
					+ ostype(all, all.findChildByID_Atom(ROOT, type("type"), id)));
		}
		assertEquals(Arrays.asList("Cross Fade dslv", "Wipe smpt", "Color Style colr", "Brightness and Contrast brco"), names);

		EffectsList transitions = new EffectsList(2, 2, 0);
		assertEquals(2, transitions.countChildrenOfType(ROOT, type("type")));
		// With a list of two effects, the dialog returns a container whose what atom with ID 1
		// holds dslv, the first effect in the full list.
		AtomContainer chosen = ParameterDialog.showParameterDialog(transitions, 0);
		assertEquals("dslv", ostype(chosen, chosen.findChildByID_Atom(ROOT, type("what"), 1)));

		AtomContainer wipe = new AtomContainer();
		// A container naming only the effect is passed in, its type written big-endian; the result
		// must name the same effect and include a wpID atom with ID 1 holding 1.
		wipe.insertChild(ROOT, type("what"), 1, 0, EndianOrder.flipNativeToBigEndian32(type("smpt")));
		chosen = ParameterDialog.showParameterDialog(wipe, 0);
		assertEquals("smpt", ostype(chosen, chosen.findChildByID_Atom(ROOT, type("what"), 1)));
		assertEquals(1, EndianOrder.flipBigEndianToNative32(chosen.getAtomData(chosen.findChildByID_Atom(ROOT, type("wpID"), 1)).getInt(0)));
	}

	/**
	 * A lambda target whose body may throw the checked QTException, which Runnable would not
	 * allow.
	 */
	private interface Call {
		void run() throws QTException;
	}

	/**
	 * Passes only if the call throws a StdQTException with exactly this code; a call that returns
	 * normally fails the test, and any other QTException propagates out.
	 */
	private static void assertError(int code, Call call) throws QTException {
		try {
			call.run();
			fail("no error " + code);
		} catch (StdQTException e) {
			assertEquals(code, e.errorCode());
		}
	}
}
