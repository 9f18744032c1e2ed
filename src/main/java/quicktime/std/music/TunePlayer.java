package quicktime.std.music;

import quicktime.QTException;
import quicktime.std.comp.Component;

/**
 * The tune player component, which plays sequences of music events.
 *
 * @see quicktime.std.clocks.TimeBase#fromTunePlayer
 */
public final class TunePlayer extends Component
{
	/**
	 * Opens the default tune player component.
	 */
	public TunePlayer() throws QTException
	{
		// 1953853029 is the 'tune' component type
		super(1953853029, 0);
	}
}
