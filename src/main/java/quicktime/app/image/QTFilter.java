package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.ImageSequenceDataSource;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.util.EncodedImage;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;
import quicktime.util.RawEncodedImage;

/** 
 * An image effect that filters a single source image.
 */

public class QTFilter extends QTEffect {

	/**
	 * Creates a single-frame filter with a size of (0, 0).
	 *
	 * @exception quicktime.QTException if the implementation can't be instantiated.
	 */
	public QTFilter() throws QTException {
		// 1 makes the filter single frame and not redrawing.
		this(1, new Dimension(0, 0));
	}

	/**
	 * Creates a single-frame filter with the given size.
	 *
	 * @param size The initial size of the filter.
	 * @exception quicktime.QTException if the implementation can't be instantiated.
	 */
	public QTFilter(Dimension size) throws QTException {
		this(1, size);
	}

	/**
	 * QTFilter constructor.<br>
	 *
	 * Uses the size (0, 0).
	 * @param singleFrame if passed in as 2, the filter is marked to redraw on every frame
	 */
	public QTFilter(int singleFrame) throws QTException {
		this(singleFrame, new Dimension(0, 0));
	}

	/**
	 * QTFilter constructor.<br>
	 *
	 * Marks the effect as redrawing if <CODE>singleFrame</CODE> is 2.<br>
	 * Sets the effect size = <CODE>initDims</CODE>.
	 *
	 * @param singleFrame if passed in as 2, marks the filter to redraw on every frame.
	 * @param initDims the filter effect size.
	 */
	public QTFilter(int singleFrame, Dimension initDims) throws QTException {
		super(singleFrame, initDims);
	}

	ImageSpec sourceImage;
	/**
	 * srcA is assigned only after the QTEffect constructor returns. The setUpSequence call made
	 * from that constructor stops at the sourceImage check before reading it.
	 */
	int srcA = QTUtils.toOSType("srcA");
	EncodedImage sourceEncodedImage;
	ImageDescription sourceDescription;
	ImageSequenceDataSource sourceDataSource;

	/**
	 * Sets the filter parameters and updates the DSequence.
	 *
	 * @param ef a new or pre-existing sample set of filter parameters 
	 */
	public void setEffect(AtomContainer ef) throws QTException {
		if (ef == null) {
			effectSamplePtr = null;
			if (effectSample != null) {
				effectSample.unlock();
			}
			effectSample = null;
			effectSequence = null;
			return;
		}
		if (effectSample != null) {
			effectSample.unlock();
		}
		// The caller's container is changed in place and kept as the sample.
		effectSample = ef;

		// delete old source atoms and insert a single one naming srcA
		Atom parent = Atom.kParentIsContainer;
		int imageCount = effectSample.countChildrenOfType(parent, 1936876320);
		for (int i = 0; i < imageCount; i++) {
			// Always removes index 1, because the remaining atoms shift down after each removal.
			effectSample.removeAtom(effectSample.findChildByIndex_Atom(parent, 1936876320, 1));
		}
		// The single new atom carries srcA in big-endian order, the same name that setUpSequence
		// gives the data source.
		effectSample.insertChild(parent, 1936876320, 1, 0, EndianOrder.flipNativeToBigEndian32(srcA));
		Atom whatAtom = effectSample.findChildByID_Atom(parent, 2003329396, 1); // 'what'
		effectSample.lock();
		AtomData whatData = effectSample.getAtomData(whatAtom);
		effectDesc.setCType(EndianOrder.flipBigEndianToNative32(whatData.getInt(0)));
		effectSamplePtr = RawEncodedImage.fromQTPointer(effectSample.toQTPointer());
		setUpSequence();
	}

	public Dimension getInitialSize() throws QTException {
		// A filter created with size 0x0 reports its source image's size once a source is set.
		if (sourceImage != null && initSize.width == 0 && initSize.height == 0) {
			ImageDescription desc = sourceImage.getDescription();
			return new Dimension(desc.getWidth(), desc.getHeight());
		} else {
			return super.getInitialSize();
		}
	}

	/**
	 * Sets the source image 
	 */
	public void setSourceImage(ImageSpec s) throws QTException {
		sourceImage = s;
		if (sourceImage != null) {
			sourceEncodedImage = sourceImage.getImage();
			sourceDescription = sourceImage.getDescription();
			// Only a non-null source triggers a rebuild.
			setUpSequence();
		} else {
			sourceEncodedImage = null;
			sourceDescription = null;
		}
	}

	/**
	 * Returns the source image 
	 */
	public ImageSpec getSourceImage() {
		return sourceImage;
	}

	protected synchronized boolean setUpSequence() throws QTException {
		// Without a source no sequence is built. The base setters that call this on a filter
		// therefore do nothing until setSourceImage is called.
		if(sourceImage == null) return false;
		if(super.setUpSequence()) {
			// Each new sequence gets its own data source, which feeds the source image in under
			// srcA.
			sourceDataSource = new ImageSequenceDataSource(effectSequence, srcA, 1, sourceDescription);
			sourceDataSource.setSourceData(sourceEncodedImage);
			return true;
		}
		return false;
	}
}
