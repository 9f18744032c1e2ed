/*
 * Extends the sample description record to 58 bytes for text media. Display flags sit at 16 and
 * justification at 20, a 6-byte background color at 24 and an 8-byte default text box at 30. Each
 * is copied as raw bytes between the handle and QuickDraw value objects. The byte-swap descriptor
 * adds specs from offset 16 onward on top of the base ones.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.qd.QDColor;
import quicktime.qd.QDRect;
import quicktime.util.EndianDescriptor;
import quicktime.util.EndianFlipSpec;

public final class TextDescription extends SampleDescription
{
	/**
	 * The accessors here end at byte 37; later offsets are touched only by the byte-swap specs.
	 */
	public static final int kNativeSize = 58;

	private static EndianDescriptor ed;

	protected static EndianDescriptor makeED()
	{
		EndianDescriptor endianDescriptor = SampleDescription.makeED();

		endianDescriptor.addFlipSpec(new EndianFlipSpec(16, 4, 2));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(24, 2, 6));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(30, 2, 8));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(38, 4, 1));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(42, 2, 3));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(47, 2, 1));
		endianDescriptor.addFlipSpec(new EndianFlipSpec(50, 2, 6));
		return endianDescriptor;
	}

	public static EndianDescriptor getEndianDescriptor()
	{
		if (ed == null) ed = makeED();
		return ed;
	}

	public TextDescription() throws QTException
	{
		// 1952807028 is the 'text' media type
		super(kNativeSize, true, 1952807028);
	}

	/**
	 * Wraps an existing handle with no owner and owned set to false, for clone.
	 */
	private TextDescription(int id)
	{
		super(id, null, false);
	}

	public Object clone()
	{
		return new TextDescription(makeAndCopyHandle());
	}

	public void setDisplayFlags(int flags)
	{
		setIntAt(16, flags);
	}

	public int getDisplayFlags()
	{
		return getIntAt(16);
	}

	public void setTextJustification(int justification)
	{
		setIntAt(20, justification);
	}

	public int getTextJustification()
	{
		return getIntAt(20);
	}

	/**
	 * Writes six bytes from getRGBColor, starting at its index 0.
	 */
	public void setBackgroundColor(QDColor color)
	{
		setBytesAt(24, 6, color.getRGBColor(), 0);
	}

	/**
	 * Copies bytes 24 to 29 into a fresh array and builds the color from it. Changing the returned
	 * color does not change the handle until setBackgroundColor is called.
	 */
	public QDColor getBackgroundColor()
	{
		byte[] c = new byte[6];
		getBytesAt(24, 6, c, 0);
		return QDColor.fromArray(c, 6);
	}

	public void setDefaultTextBox(QDRect box)
	{
		setBytesAt(30, 8, box.getRect(), 0);
	}

	/**
	 * Copies bytes 30 to 37 and builds the rectangle from them; like the color, the result is
	 * detached from the handle.
	 */
	public QDRect getDefaultTextBox()
	{
		byte[] b = new byte[8];
		getBytesAt(30, 8, b, 0);
		return QDRect.fromArray(b, 8);
	}
}
