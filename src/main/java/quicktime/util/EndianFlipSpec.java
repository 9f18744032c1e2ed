package quicktime.util;

/**
 * A spec that describes how big-endian and native-endian formats
 * differ for a particular portion of a structure.
 */
public class EndianFlipSpec
{
	/**
	 * A constant value specifying that a 16-bit value starts at the specified offset in a data structure.
	 */
	public static final int kFlip16BitValue	= 2;
	/**
	 * A constant value specifying that a 32-bit value starts at the specified offset in a data structure.
	 */
	public static final int kFlip32BitValue	= 4;
	/**
	 * A constant value specifying that a 64-bit value starts at the specified offset in a data structure.
	 */
	public static final int kFlip64BitValue	= 8;
	
	/**
	 * These fields are package-private so EndianDescriptor can read offset directly. sizeFlag
	 * equals the field width in bytes (2, 4 or 8), so field n starts at offset + n*sizeFlag. For
	 * example, offset 12, kFlip32BitValue and 3 flips give fields at 12, 16 and 20, ending at byte
	 * 24.
	 */
	int offset;
	int sizeFlag;
	int num;

	/**
	 * Instantiates a flip specification for a particular field or array of fields
	 * within a larger structure.
	 * <p>Valid values for the <code>sizeFlag</code> parameter are EndianFlipSpec.kFlip16BitValue,
	 * EndianFlipSpec.kFlip32BitValue, and EndianFlipSpec.kFlip64BitValue,
	 * which are used to specify the size of the field or fields in the structure.</p>
	 * <p>The <code>offset</code> parameter should be the offset in the larger array where the
	 * field or fields starts, starting at zero.</p>
	 * <p>The <code>numberOfFlips</code> parameter should be the number of consecutive fields
	 * of the size specified by <code>sizeFlag</code> that exists in this structure.
	 * For example, if <code>sizeFlag</code> is kFlip32BitValue and <code>numberOfFlips</code>
	 * is 3, then there are 32-bit fields at <code>offset</code>, <code>offset+4</code>, and
	 * <code>offset+8</code> which must be converted between native and big-endian format.</p>
	 */
	public EndianFlipSpec(int offset, int sizeFlag, int numberOfFlips)
	{
		// No argument is checked. A negative offset, an unknown size flag or a zero or negative
		// count is stored as given. Only this constructor assigns the fields within this class.
		this.offset = offset;
		this.sizeFlag = sizeFlag;
		this.num = numberOfFlips;
	}
	
	/**
	 * Gets the offset within a data structure where this field or fields start.
	 * The offset argument, in the EndianFlipSpec constructor, indicate where
	 * in a larger structure this field or array of fields start.
	 * <code>getOffset</code> is useful when you need to read the offset value that was specified
	 * in the EndianFlipSpec constructor.
	 */
	public int getOffset()				{	return offset;		}

	/**
	 * Gets the size flag that describes the size (16-bit, 32-bit or 64-bit) of the
	 * field or fields in the structure.
	 * <code>getSizeFlag</code> is useful when you need to read the size flag that was specified
	 * in the EndianFlipSpec constructor.
	 */
	public int getSizeFlag()			{	return sizeFlag;	}

	/**
	 * Gets the number of consecutive fields of the particular size that exist at
	 * the particular offset in the larger structure.
	 * <code>getNumberOfFlips</code> is useful when you need to read the
	 * number of flips that was specified in the constructor.
	 */
	public int getNumberOfFlips()		{	return num;			}
		

	/**
	 * Tests this EndianFlipSpec versus another one for equality.
	 */
	public boolean equals(Object obj) {
		if (obj==this)
			return true;
		// All three fields must match. EndianDescriptor.removeFlipSpec depends on this to find the
		// entry to remove.
		if (obj instanceof EndianFlipSpec) {
			EndianFlipSpec other = (EndianFlipSpec) obj;
			return other.offset==offset && 
				   other.sizeFlag==sizeFlag &&
				  (other.num==num);
		}
		return false;
	}

	/**
	 * Gets a printable description of the flip spec.
	 */
	public String toString() {
		return "flipSpec[offset="+offset+",sizeFlag="+sizeFlag+",num="+num+"]";
	}
}
