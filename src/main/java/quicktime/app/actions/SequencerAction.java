package quicktime.app.actions;

import quicktime.QTException;
import quicktime.app.spaces.Sequencer;

/**
This action works on a Sequencer as its tied to a PeriodicAction of
some sort. It has an option for triggering an "actor" at the beginning
or end of the stepping sequence.
   
@see Sequencer
@see ImageSequencer
@see SequencerTargetedAction
*/
public abstract class SequencerAction extends PeriodicAction {
	/**
	 * kConstraintAny is a separate bit. First (1) and Last (2) combine into kConstraintFirstOrLast
	 * (3).
	 */
	public final static int kConstraintAny = 4;
	public final static int kConstraintFirst = 1;
	public final static int kConstraintLast  = 2;
	public final static int kConstraintFirstOrLast = 3;
	
	protected Sequencer seq;
	/**
	 * Defaults to 0, under which constraintReached() is always false and the actor never fires.
	 */
	private int cons;

	protected SequencerAction(int scale, int period, Sequencer seq) throws QTException {
		super(scale, period);
		this.seq = seq;
	}
	
	public void setConstraint(int value) {
		cons = value;
	}
	
	public int getConstraint() {
		return cons;
	}
	
        /* Called by tickle after an action to decide whether the actor is triggered. 
	*/
	protected boolean constraintReached() {
		// The first frame is 1 and the last is seq.size(); both are tested after doAction has
		// stepped the sequencer.
		if (cons == kConstraintAny)
			return true;
		else if ((seq.getCurrentFrame() == 1 && (cons&kConstraintFirst) != 0) || (seq.getCurrentFrame() == seq.size() && (cons&kConstraintLast) != 0))
			return true;
		else
			return false;
	}
	
	/**
	 * Only another SequencerAction can be equal; the rest defers to PeriodicAction, which is
	 * identity.
	 */
	public boolean equals(Object obj){
		if((obj instanceof SequencerAction)) {
			return super.equals(obj);
		}
		else{
			return false;
		}
	}
}
