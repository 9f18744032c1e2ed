package qtml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the QT atom container functions of the Movie Toolbox. A container
 * is a handle in QuickTime's QT atom container layout: a 12-byte header (10
 * reserved bytes and a lock count), then the root atom 'sean' (ID 1). Each atom
 * has a 20-byte big-endian header (size, type, ID, 2 reserved bytes, child count,
 * 4 reserved bytes) followed by its children or, when it has none, its data,
 * which is kept as given. A QTAtom is the offset of an atom's header in the
 * handle; 0 is the root. Each function reads the tree from the handle, works on
 * it and writes it back, so an atom's offset may change with the tree, as in
 * QuickTime. Children of one type are indexed from 1 in the order they lie; a
 * type and ID are unique among the children of an atom. A container's iText
 * strings are 'text' children of an atom, each holding its region code (16 bits,
 * big-endian) and its characters. The functions also set the Movie Toolbox's
 * error (GetMoviesError), which {@link Movies} keeps.
 */
public final class AtomContainers {
	/** The atom errors of the Movie Toolbox, and paramErr. */
	static final short paramErr = -50, cannotFindAtomErr = -2020, notLeafAtomErr = -2021, atomsNotOfSameTypeErr = -2022,
			atomIndexInvalidErr = -2023, duplicateAtomTypeAndIDErr = -2024, invalidAtomErr = -2025,
			invalidAtomContainerErr = -2026;
	/** The sizes of the container's header and of an atom's header. */
	private static final int HEADER = 12, ATOM = 20;
	private static final int kRoot = 0x7365616e, kITextString = 0x74657874; // 'sean', 'text'

	private AtomContainers() {
	}

	/** A failed atom function: its error. */
	private static final class Fail extends RuntimeException {
		final short err;

		Fail(short err) {
			super(null, null, false, false);
			this.err = err;
		}
	}

	/** An atom: its type and ID, its offset in the handle it was read from, and its children, or its data if it has none. */
	private static final class Atom {
		final int type;
		int id, offset;
		byte[] data = new byte[0];
		List children = new ArrayList();

		Atom(int type, int id) {
			this.type = type;
			this.id = id;
		}

		/** Returns a copy of this atom and all below it. */
		Atom copy() {
			Atom a = new Atom(type, id);
			a.data = data;
			for (int i = 0; i < children.size(); i++)
				a.children.add(((Atom)children.get(i)).copy());
			return a;
		}

		/** Returns the leaf's data; notLeafAtomErr if it has children. */
		byte[] leafData() {
			if (!children.isEmpty())
				throw new Fail(notLeafAtomErr);
			return data;
		}

		/** Returns the children of a type (0: of any type), in order. */
		List of(int childType) {
			List l = new ArrayList();
			for (int i = 0; i < children.size(); i++)
				if (childType == 0 || ((Atom)children.get(i)).type == childType)
					l.add(children.get(i));
			return l;
		}

		/** Returns the child of a type at an index from 1; cannotFindAtomErr if there is none. */
		Atom child(int childType, int index) {
			List l = of(childType);
			if (index < 1 || index > l.size())
				throw new Fail(cannotFindAtomErr);
			return (Atom)l.get(index - 1);
		}

		/** Returns the child of a type and ID, or null. */
		Atom byID(int childType, int childID) {
			List l = of(childType);
			for (int i = 0; i < l.size(); i++)
				if (((Atom)l.get(i)).id == childID)
					return (Atom)l.get(i);
			return null;
		}

		/**
		 * Inserts a child as the index-th of its type (0: after the last), with the ID
		 * given or, for 0, one above the highest of its type.
		 */
		Atom insert(Atom child, int index) {
			List same = of(child.type);
			if (data.length > 0)
				throw new Fail(invalidAtomErr);
			if (index == 0)
				index = same.size() + 1;
			if (index < 1 || index > same.size() + 1)
				throw new Fail(atomIndexInvalidErr);
			if (child.id == 0) {
				for (int i = 0; i < same.size(); i++)
					child.id = Math.max(child.id, ((Atom)same.get(i)).id);
				child.id++;
			}
			if (byID(child.type, child.id) != null)
				throw new Fail(duplicateAtomTypeAndIDErr);
			if (index <= same.size())
				children.add(children.indexOf(same.get(index - 1)), child);
			else if (!same.isEmpty())
				children.add(children.indexOf(same.get(same.size() - 1)) + 1, child);
			else
				children.add(child);
			return child;
		}
	}

	/** A container's tree, read from its handle. */
	private static final class Tree {
		final int handle;
		final byte[] header;
		final Atom root;

		/** Reads the tree of a container; invalidAtomContainerErr if it is no handle or holds no tree. */
		Tree(int handle) {
			if (!Memory.isHandle(handle))
				throw new Fail(invalidAtomContainerErr);
			this.handle = handle;
			byte[] b = Memory.handleBytes(handle);
			header = Arrays.copyOf(b, HEADER);
			root = b.length >= HEADER + ATOM ? read(ByteBuffer.wrap(b), HEADER, b.length) : new Atom(kRoot, 1);
		}

		private static Atom read(ByteBuffer b, int off, int end) {
			int size = b.getInt(off);
			if (size < ATOM || size > end - off)
				throw new Fail(invalidAtomContainerErr);
			Atom a = new Atom(b.getInt(off + 4), b.getInt(off + 8));
			a.offset = off;
			int count = b.getShort(off + 14) & 0xffff;
			if (count == 0)
				a.data = Arrays.copyOfRange(b.array(), off + ATOM, off + size);
			for (int i = 0, p = off + ATOM; i < count; i++) {
				Atom c = read(b, p, off + size);
				a.children.add(c);
				p += b.getInt(p);
			}
			return a;
		}

		/** Returns the atom at an offset (0: the root); invalidAtomErr if no atom starts there. */
		Atom atom(int offset) {
			Atom a = offset == 0 ? root : find(root, offset);
			if (a == null)
				throw new Fail(invalidAtomErr);
			return a;
		}

		/** Returns the atom at an offset that is not the root; invalidAtomErr for the root. */
		Atom child(int offset) {
			if (offset == 0)
				throw new Fail(invalidAtomErr);
			return atom(offset);
		}

		private static Atom find(Atom a, int offset) {
			if (a.offset == offset)
				return a;
			for (int i = 0; i < a.children.size(); i++) {
				Atom f = find((Atom)a.children.get(i), offset);
				if (f != null)
					return f;
			}
			return null;
		}

		/** Returns the atom whose children hold a, or null for the root. */
		Atom parent(Atom a) {
			return parent(root, a);
		}

		private static Atom parent(Atom p, Atom a) {
			for (int i = 0; i < p.children.size(); i++) {
				Atom c = (Atom)p.children.get(i);
				Atom f = c == a ? p : parent(c, a);
				if (f != null)
					return f;
			}
			return null;
		}

		/** Adds delta to the lock count in the header and returns the count. */
		int locks(int delta) {
			ByteBuffer h = ByteBuffer.wrap(header);
			h.putShort(10, (short)Math.max(h.getShort(10) + delta, 0));
			return h.getShort(10);
		}

		/** Writes the tree back to the handle, giving each atom its new offset; memFullErr if a locked handle cannot grow. */
		void write() {
			ByteBuffer b = ByteBuffer.allocate(HEADER + size(root));
			b.put(header);
			write(b, root);
			Memory.SetHandleSize(handle, b.capacity());
			if (Memory.MemError() != 0)
				throw new Fail(Memory.MemError());
			Memory.write(Memory.deref(handle), b.array(), 0, b.capacity());
		}

		private static int size(Atom a) {
			int size = ATOM + (a.children.isEmpty() ? a.data.length : 0);
			for (int i = 0; i < a.children.size(); i++)
				size += size((Atom)a.children.get(i));
			return size;
		}

		private static void write(ByteBuffer b, Atom a) {
			a.offset = b.position();
			b.putInt(size(a)).putInt(a.type).putInt(a.id).putShort((short)0).putShort((short)a.children.size()).putInt(0);
			if (a.children.isEmpty())
				b.put(a.data);
			for (int i = 0; i < a.children.size(); i++)
				write(b, (Atom)a.children.get(i));
		}
	}

	/** Work on a container's tree. */
	private interface Work {
		void on(Tree t);
	}

	/** Does work on a container's tree, writing it back if asked; sets the Movie Toolbox's error and returns it. */
	private static short run(int container, boolean write, Work w) {
		return Movies.fail(work(container, write, w));
	}

	/** Does work on a container's tree, writing it back if asked, and returns the error. */
	private static short work(int container, boolean write, Work w) {
		try {
			Tree t = new Tree(container);
			w.on(t);
			if (write)
				t.write();
			return 0;
		} catch (Fail f) {
			return f.err;
		}
	}

	// ---- for the other managers

	/** Makes an empty container and returns its handle. */
	static int newContainer() {
		int h = Memory.newHandle(0);
		new Tree(h).write();
		return h;
	}

	/** Inserts a child with data under the atom at parent; returns the error, and the new atom's offset in target. */
	static short insert(int container, int parent, int type, int id, int index, byte[] data, int[] target) {
		Atom a = new Atom(type, id);
		a.data = data;
		short err = run(container, true, t -> t.atom(parent).insert(a, index));
		if (target != null)
			target[0] = err == 0 ? a.offset : 0;
		return err;
	}

	/** Returns the data of the index-th root child of a type, or null if there is none. */
	static byte[] data(int container, int type, int index) {
		byte[][] d = new byte[1][];
		work(container, false, t -> d[0] = t.root.child(type, index).leafData());
		return d[0];
	}

	/** Returns the atom reached from the root through the child of each {type, ID} pair of a path (ID 0: the first of its type), or null. */
	private static Atom at(Tree t, int[] path) {
		Atom a = t.root;
		for (int i = 0; a != null && i < path.length; i += 2)
			a = path[i + 1] != 0 ? a.byID(path[i], path[i + 1]) : a.of(path[i]).isEmpty() ? null : (Atom)a.of(path[i]).get(0);
		return a;
	}

	/** Returns the data of the leaf at a path of {type, ID} pairs, or null if there is none. */
	static byte[] data(int container, int[] path) {
		byte[][] d = new byte[1][];
		work(container, false, t -> d[0] = at(t, path) == null ? null : at(t, path).leafData());
		return d[0];
	}

	/** Returns the IDs of the children of a type of the atom at a path of {type, ID} pairs, in order; none if there is no such atom. */
	static int[] ids(int container, int[] path, int type) {
		int[][] ids = { new int[0] };
		work(container, false, t -> {
			List l = at(t, path) == null ? new ArrayList() : at(t, path).of(type);
			ids[0] = new int[l.size()];
			for (int i = 0; i < l.size(); i++)
				ids[0][i] = ((Atom)l.get(i)).id;
		});
		return ids[0];
	}

	/** Removes all atoms of a container. */
	static short clear(int container) {
		return QTRemoveChildren(container, 0);
	}

	/** Returns the bytes of an int array, in native order, cut or padded to size. */
	private static byte[] bytes(int[] a, int size) {
		ByteBuffer b = ByteBuffer.allocate(a.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.asIntBuffer().put(a);
		return Arrays.copyOf(b.array(), Math.max(size, 0));
	}

	/** Returns the bytes of a short array, in native order, cut or padded to size. */
	private static byte[] bytes(short[] a, int size) {
		ByteBuffer b = ByteBuffer.allocate(a.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(a);
		return Arrays.copyOf(b.array(), Math.max(size, 0));
	}

	// ---- the QT atom container functions

	/** Makes an empty container (the header and the root atom). */
	public static short QTNewAtomContainer(int[] container) {
		container[0] = newContainer();
		return Movies.fail((short)0);
	}

	public static short QTDisposeAtomContainer(int container) {
		if (!Memory.isHandle(container))
			return Movies.fail(invalidAtomContainerErr);
		Memory.disposeHandle(container);
		return Movies.fail((short)0);
	}

	/** Counts a lock: the handle is locked while the count is above 0. */
	public static short QTLockContainer(int container) {
		short err = run(container, true, t -> t.locks(1));
		if (err == 0)
			Memory.HLock(container);
		return err;
	}

	public static short QTUnlockContainer(int container) {
		int[] left = new int[1];
		short err = run(container, true, t -> left[0] = t.locks(-1));
		if (err == 0 && left[0] == 0)
			Memory.HUnlock(container);
		return err;
	}

	/** Gives a pointer into the handle at a leaf's data, and its size. */
	public static short QTGetAtomDataPtr(int container, int atom, int[] size, int[] data) {
		int[] at = new int[2];
		short err = run(container, false, t -> {
			Atom a = t.atom(atom);
			at[1] = a.leafData().length;
			at[0] = Memory.deref(container) + a.offset + ATOM;
		});
		size[0] = at[1];
		data[0] = at[0];
		return err;
	}

	/** Returns the type of the first child after those of currentType (0: the first child's), or 0 if none follows. */
	public static int QTGetNextChildType(int container, int parent, int currentType) {
		int[] next = new int[1];
		run(container, false, t -> {
			List l = t.atom(parent).children, types = new ArrayList();
			for (int i = 0; i < l.size(); i++)
				if (!types.contains(Integer.valueOf(((Atom)l.get(i)).type)))
					types.add(Integer.valueOf(((Atom)l.get(i)).type));
			int i = currentType == 0 ? 0 : types.indexOf(Integer.valueOf(currentType)) + 1;
			if ((i > 0 || currentType == 0) && i < types.size())
				next[0] = ((Integer)types.get(i)).intValue();
		});
		return next[0];
	}

	/** Counts the children of a type (0: all of them). */
	public static short QTCountChildrenOfType(int container, int parent, int type) {
		int[] n = new int[1];
		run(container, false, t -> n[0] = t.atom(parent).of(type).size());
		return (short)n[0];
	}

	/** Returns the child of a type at an index, and its ID; 0 and cannotFindAtomErr if there is none. */
	public static int QTFindChildByIndex(int container, int parent, int type, short index, int[] id) {
		Atom[] found = new Atom[1];
		run(container, false, t -> found[0] = t.atom(parent).child(type, index));
		if (found[0] != null && id != null)
			id[0] = found[0].id;
		return found[0] == null ? 0 : found[0].offset;
	}

	/** Returns the child of a type and ID, and its index; 0 and cannotFindAtomErr if there is none. */
	public static int QTFindChildByID(int container, int parent, int type, int id, short[] index) {
		Atom[] found = new Atom[1];
		run(container, false, t -> {
			Atom p = t.atom(parent);
			found[0] = p.byID(type, id);
			if (found[0] == null)
				throw new Fail(cannotFindAtomErr);
			if (index != null)
				index[0] = (short)(p.of(type).indexOf(found[0]) + 1);
		});
		return found[0] == null ? 0 : found[0].offset;
	}

	/** Gives the child after currentChild (0: the first), or 0 after the last. */
	public static short QTNextChildAnyType(int container, int parent, int currentChild, int[] nextChild) {
		int[] next = new int[1];
		short err = run(container, false, t -> {
			List l = t.atom(parent).children;
			int i = currentChild == 0 ? 0 : l.indexOf(t.atom(currentChild)) + 1;
			if (i == 0 && currentChild != 0)
				throw new Fail(invalidAtomErr);
			next[0] = i < l.size() ? ((Atom)l.get(i)).offset : 0;
		});
		nextChild[0] = next[0];
		return err;
	}

	private static short setData(int container, int atom, byte[] data) {
		return run(container, true, t -> {
			Atom a = t.child(atom);
			a.leafData();
			a.data = data;
		});
	}

	public static short QTSetAtomData(int container, int atom, int dataSize, byte[] atomData) {
		return setData(container, atom, Arrays.copyOf(atomData, dataSize));
	}

	/** Sets a leaf's data from dataSize bytes at a Ptr. */
	public static short QTSetAtomData(int container, int atom, int dataSize, int atomData) {
		return setData(container, atom, Memory.bytes(atomData, dataSize));
	}

	public static short QTSetAtomData(int container, int atom, int dataSize, int[] atomData) {
		return setData(container, atom, bytes(atomData, dataSize));
	}

	public static short QTSetAtomData(int container, int atom, int dataSize, short[] atomData) {
		return setData(container, atom, bytes(atomData, dataSize));
	}

	/** Copies a leaf's data into a handle, sized to fit. */
	public static short QTCopyAtomDataToHandle(int container, int atom, int targetHandle) {
		return run(container, false, t -> {
			byte[] d = t.atom(atom).leafData();
			Memory.SetHandleSize(targetHandle, d.length);
			if (Memory.MemError() != 0)
				throw new Fail(Memory.MemError());
			Memory.write(Memory.deref(targetHandle), d, 0, d.length);
		});
	}

	/** Copies a leaf's data to a Ptr of targetSize bytes: paramErr if it is larger, or smaller where that is not OK. */
	public static short QTCopyAtomDataToPtr(int container, int atom, byte sizeOrLessOK, int targetSize, int targetPtr, int[] size) {
		return run(container, false, t -> {
			byte[] d = t.atom(atom).leafData();
			if (d.length > targetSize || d.length < targetSize && sizeOrLessOK == 0)
				throw new Fail(paramErr);
			Memory.write(targetPtr, d, 0, d.length);
			size[0] = d.length;
		});
	}

	public static short QTGetAtomTypeAndID(int container, int atom, int[] type, int[] id) {
		return run(container, false, t -> {
			Atom a = t.atom(atom);
			if (type != null)
				type[0] = a.type;
			if (id != null)
				id[0] = a.id;
		});
	}

	/** Makes a new container holding a copy of an atom (of all of the container, for the root). */
	public static short QTCopyAtom(int container, int atom, int[] targetContainer) {
		return run(container, false, t -> {
			Atom a = t.atom(atom).copy();
			Tree copy = new Tree(newContainer());
			if (atom == 0)
				copy.root.children = a.children;
			else
				copy.root.children.add(a);
			copy.write();
			targetContainer[0] = copy.handle;
		});
	}

	public static short QTInsertChild(int container, int parent, int atomType, int id, short index, int atomDataSize, byte[] atomData,
			int[] targetAtom) {
		return insert(container, parent, atomType, id, index, Arrays.copyOf(atomData, atomDataSize), targetAtom);
	}

	/** Inserts a child with atomDataSize bytes of data at a Ptr (none for 0). */
	public static short QTInsertChild(int container, int parent, int atomType, int id, short index, int atomDataSize, int atomData,
			int[] targetAtom) {
		return insert(container, parent, atomType, id, index, Memory.bytes(atomData, Math.max(atomDataSize, 0)), targetAtom);
	}

	public static short QTInsertChild(int container, int parent, int atomType, int id, short index, int atomDataSize, int[] atomData,
			int[] targetAtom) {
		return insert(container, parent, atomType, id, index, bytes(atomData, atomDataSize), targetAtom);
	}

	public static short QTInsertChild(int container, int parent, int atomType, int id, short index, int atomDataSize, short[] atomData,
			int[] targetAtom) {
		return insert(container, parent, atomType, id, index, bytes(atomData, atomDataSize), targetAtom);
	}

	/** Inserts copies of all of a container's atoms under targetParent, each after the last of its type. */
	public static short QTInsertChildren(int container, int targetParent, int sourceContainer) {
		return run(container, true, t -> {
			List l = new Tree(sourceContainer).root.children;
			for (int i = 0; i < l.size(); i++)
				t.atom(targetParent).insert(((Atom)l.get(i)).copy(), 0);
		});
	}

	public static short QTRemoveAtom(int container, int atom) {
		return run(container, true, t -> {
			Atom a = t.child(atom);
			t.parent(a).children.remove(a);
		});
	}

	public static short QTRemoveChildren(int container, int parent) {
		return run(container, true, t -> t.atom(parent).children.clear());
	}

	/** Gives the target atom a copy of the data or children of the source atom; it keeps its type and ID. */
	public static short QTReplaceAtom(int container, int targetAtom, int sourceContainer, int sourceAtom) {
		return run(container, true, t -> {
			Atom a = t.child(targetAtom), s = new Tree(sourceContainer).atom(sourceAtom).copy();
			a.data = s.data;
			a.children = s.children;
		});
	}

	/** Swaps the places of two atoms of one type; atomsNotOfSameTypeErr for two types. */
	public static short QTSwapAtoms(int container, int child1, int child2) {
		return run(container, true, t -> {
			Atom a = t.child(child1), b = t.child(child2);
			if (a.type != b.type)
				throw new Fail(atomsNotOfSameTypeErr);
			List pa = t.parent(a).children, pb = t.parent(b).children;
			int ia = pa.indexOf(a), ib = pb.indexOf(b);
			pa.set(ia, b);
			pb.set(ib, a);
		});
	}

	public static short QTSetAtomID(int container, int atom, int id) {
		return run(container, true, t -> {
			Atom a = t.child(atom), same = t.parent(a).byID(a.type, id);
			if (same != null && same != a)
				throw new Fail(duplicateAtomTypeAndIDErr);
			a.id = id;
		});
	}

	// ---- iText

	/** Returns the iText string of a region under a parent, or null. */
	private static Atom iText(Atom parent, short region) {
		List l = parent.of(kITextString);
		for (int i = 0; i < l.size(); i++)
			if (ByteBuffer.wrap(((Atom)l.get(i)).leafData()).getShort(0) == region)
				return (Atom)l.get(i);
		return null;
	}

	/** Adds the string (a Pascal string) of a region under an atom, or replaces the one it has. */
	public static short ITextAddString(int container, int atom, short region, byte[] string) {
		return run(container, true, t -> {
			Atom p = t.atom(atom), s = iText(p, region);
			if (s == null)
				s = p.insert(new Atom(kITextString, 0), 0);
			s.data = ByteBuffer.allocate(2 + (string[0] & 0xff)).putShort(region).put(string, 1, string[0] & 0xff).array();
		});
	}

	/** Removes the string of a region; cannotFindAtomErr if there is none. */
	public static short ITextRemoveString(int container, int atom, short region, int flags) {
		return run(container, true, t -> {
			Atom p = t.atom(atom), s = iText(p, region);
			if (s == null)
				throw new Fail(cannotFindAtomErr);
			p.children.remove(s);
		});
	}

	/** Gives the string of a region, or else the first string there is, as a Pascal string, and its region. */
	public static short ITextGetString(int container, int atom, short region, short[] foundRegion, byte[] string) {
		return run(container, false, t -> {
			Atom p = t.atom(atom), s = iText(p, region);
			byte[] d = (s != null ? s : p.child(kITextString, 1)).leafData();
			foundRegion[0] = ByteBuffer.wrap(d).getShort(0);
			string[0] = (byte)(d.length - 2);
			System.arraycopy(d, 2, string, 1, d.length - 2);
		});
	}
}
