/*
 * Each period steps the sequencer one frame forward for positive rates or back for negative ones,
 * then hands its current image and description to the target.
 */
package quicktime.app.actions;

import quicktime.QTException;
import quicktime.app.image.ImageSequencer;
import quicktime.app.image.ImageSettable;

public class NextImageAction extends SequencerAction implements Targetable {
	protected ImageSettable target;
	
	public NextImageAction(int scale, int period, ImageSequencer seq, ImageSettable target) throws QTException {
		super(scale, period, seq);
		this.target = target;
	}
	
	public void setTarget(Object t) {
		// The cast throws ClassCastException if the target is not an ImageSettable.
		target = (ImageSettable) t;
	}
	
	public Object getTarget() {return target;}
	
	protected void doAction(float rate, int time) throws QTException {
		if (rate > 0) {
			seq.setFrameNext();
		}
		else if (rate < 0) {
			seq.setFramePrevious();
		}
		// Also runs when rate is zero, resending the unchanged frame.
		target.setImageData(((ImageSequencer) seq).getImage(), ((ImageSequencer) seq).getDescription());
	}
}
