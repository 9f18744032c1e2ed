package quicktime.util;

import java.util.Enumeration;
import java.util.Vector;

import quicktime.QTRuntimeException;

/**
 * An EndianDescriptor determines how to flip fields in a data structure
 * to convert between native format and big-endian format.  Big-endian
 * is also called <i>network order</i> or <i>motorola order</i>. It
 * is the format of QuickTime files, video streams, audio streams, etc.
 * <p>
An endian descriptor is required whenever you use the
<a href="QTUtils.html#endianFlip(java.lang.Object, int, quicktime.util.EndianDescriptor)"><code>QTUtils.endianFlip()</code></a>
methods.  There are three predefined endian descriptors for convenience.
They are used to flip all 16-bit fields (<code>flipAll16</code>), all 32-bit
fields (<code>flipAll32</code>), or all 64-bit fields (<code>flipAll64</code>).
<p>
If you want to specify individual flip fields in an array, you should create
an EndianDescriptor in the following fashion:
<p>
<div align=center>
<font size=1 face=courier>

EndianDescriptor desc = new EndianDescriptor(EndianDescriptor.kFlipSpecifiedFields);<br>

desc.addFlipSpec(new EndianFlipSpec(8,  EndianFlipSpec.kFlip16BitValue, 1));<br>
desc.addFlipSpec(new EndianFlipSpec(12, EndianFlipSpec.kFlip32BitValue, 1));<br>
desc.addFlipSpec(new EndianFlipSpec(16, EndianFlipSpec.kFlip32BitValue, 1));<br>
desc.addFlipSpec(new EndianFlipSpec(20, EndianFlipSpec.kFlip16BitValue, 1));<br>
desc.addFlipSpec(new EndianFlipSpec(28, EndianFlipSpec.kFlip32BitValue, 1));<br>

</font></div>
 */
public class EndianDescriptor
{
	/**
	 * The flag values are distinct (0, 1, 16, 256, 4096). A descriptor holds exactly one of them,
	 * fixed at construction, and toString maps each back to its name.
	 */
	public static final int kFlipSpecifiedFields = 0;
	public static final int kFlipAllFields16     = 1;
	public static final int kFlipAllFields32     = 16;
	public static final int kFlipAllFields64     = 256;
	public static final int kFlipNoFields        = 4096;

	/**
	 * An endian descriptor that flips all 16-bit fields in an array
	 */
	public static final EndianDescriptor flipAll16 = new EndianDescriptor(kFlipAllFields16);
	/**
	 * An endian descriptor that flips all 32-bit fields in an array
	 */
	public static final EndianDescriptor flipAll32 = new EndianDescriptor(kFlipAllFields32);
	/**
	 * An endian descriptor that flips all 64-bit fields in an array
	 */
	public static final EndianDescriptor flipAll64 = new EndianDescriptor(kFlipAllFields64);
	
	/**
	 * vec stays null until the first successful addFlipSpec, so every reader below has to handle
	 * null.
	 */
	private int flag;
	private Vector vec;
	
	/**
	 * Constructs an endian descriptor using the specified flag.
	 * @param flag a flag that indicates how to flip fields.  If flag is
	 * kFlipAllFields16, all 16-bit fields in the array will be flipped.  If
	 * flag is kFlipAllFields32, all 32-bit fields will be flipped.  If flag is
	 * kFlipAllFields64, all 64-bit fields will be flipped.  If flag is
	 * kFlipNoFields, no fields will be flipped.  If flag is kFlipSpecifiedFields,
	 * then the only fields that will be flipped are those that you specify
	 * with the EndianFlipSpec instances that you add with the 
	 * <a href="EndianDescriptor.html#addFlipSpec(quicktime.util.EndianFlipSpec)"><code>addFlipSpec</code></a>
	 * method.
	 */
	public EndianDescriptor(int flag)
	{
		// The flag is not validated. An unknown value is stored as given, and toString then prints
		// nothing after "flipFlag=".
		this.flag = flag;
	}

	/**
	 * Gets the format flag that was specified in the constructor.
	 */
	public int getFormatFlag()	{	return flag;	}

	/**
	 * Adds the <code>spec</code> argument to the internal
	 * array of EndianFlipSpec objects.
	 * <p>The <code>spec</code> argument will be ordered by
	 * the offset in the array.  No more than <b>one</b> EndianFlipSpec
	 * object can exist for a particular offset.</p>
	 * @exception QTRuntimeException if the format flag for this instance
	 * was not kFlipSpecifiedFields, or 
	 * if the offset field of the <code>spec</code> argument
	 * is the same as another EndianFlipSpec
	 */
	public void addFlipSpec(EndianFlipSpec spec) {
		// Only specified-field descriptors accept specs. This also means the shared
		// flipAll16/32/64 instances can never gain specs.
		if (flag != kFlipSpecifiedFields)
			throw new QTRuntimeException("Can't specify endian flip with "+flag+" format flag");
		if (vec==null)
			vec = new Vector();
		// Insertion keeps vec sorted by ascending offset. For example, with offsets 8 and 20
		// present, adding 12 inserts at index 1, giving 8, 12, 20.
		for (int i=0; i<vec.size(); ++i) {
			EndianFlipSpec nextFS = (EndianFlipSpec) vec.elementAt(i);
			// Uniqueness is checked on offset alone. Sizes and counts are not compared, so a spec
			// at 8 with three 32-bit values and another at 12 are both accepted.
			if (spec.offset == nextFS.offset)
				throw new QTRuntimeException("Each offset must be unique");
			// Because the list is sorted, any equal offset is met before the first larger one, so
			// stopping here cannot miss a duplicate.
			if (spec.offset < nextFS.offset) {
				vec.insertElementAt(spec, i);
				return;
			}
		}
		// Reached when vec is empty or the new offset is larger than every existing one.
		vec.addElement(spec);
	}
	
	/**
	 * Removes the <code>spec</code> argument from the internal
	 * array of EndianFlipSpec objects.
	 */
	public void removeFlipSpec(EndianFlipSpec spec)	{
		// removeElement matches through EndianFlipSpec.equals. That compares offset, size flag and
		// count, so a spec with the same offset but a different count is not removed.
		if (vec != null)
			vec.removeElement(spec);
	}

	/**
	 * Gets the endian flip spec specified at a particular offset in a larger array.
	 * The <code>offset</code> must match the <code>offset</code> argument that
	 * was previously specified in an EndianFlipSpec created with the 
	 * <a href="EndianFlipSpec.html#EndianFlipSpec(int, int, int)"><code>EndianFlipSpec</code> constructor</a>.
	 * @return the EndianFlipSpec object at the specified offset, or null
	 * if no such object exists.
	 */
	public EndianFlipSpec getFlipSpec(int offset) {
		if (vec==null)
			return null;
		// The early break relies on the ascending order kept by addFlipSpec.
		for (int i=0; i<vec.size(); ++i) {
			EndianFlipSpec nextFS = (EndianFlipSpec) vec.elementAt(i);
			if (offset == nextFS.offset)
				return nextFS;
			else if (nextFS.offset > offset)
				break;
		}
		return null;
	}

	/**
	 * Enumerates over the flip spec objects.
	 * This Enumeration returns objects ordered by offset value,
	 * starting with the lowest offset value.
	 */
	public Enumeration flipSpecs()	{
		// Returns null rather than an empty Enumeration when no spec was ever added, so callers
		// must check for null.
		if (vec==null)
			return null;
		return vec.elements();
	}
	
	/*
	 * Gets a printable description of the endian descriptor.
	 */
	public String toString() {
		String s = getClass().getName()+"[flipFlag=";
		switch (flag) {
			case kFlipSpecifiedFields: s+="kFlipSpecifiedFields"; break;
			case kFlipAllFields16:     s+="kFlipAllFields16"; break;
			case kFlipAllFields32:     s+="kFlipAllFields32"; break;
			case kFlipAllFields64:     s+="kFlipAllFields64"; break;
			case kFlipNoFields:        s+="kFlipNoFields"; break;
		}
		// Specs are listed only in specified-field mode. Each is followed by a comma, including
		// the last.
		if (flag == kFlipSpecifiedFields) {
			s += "[";
			// The null check covers a specified-field descriptor that never received a spec.
			for (Enumeration e = flipSpecs(); e != null && e.hasMoreElements(); )
				s += e.nextElement()+",";
			s += "]";
		}
		s+="]";
		return s;
	}
}
