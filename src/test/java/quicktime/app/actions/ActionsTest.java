/*
 * Tests actions that a compositor runs each time it is tickled, through a SimpleActionList added
 * as its controller. A bounce action moves a sprite 5 and 3 pixels each 100 ms period and turns
 * back at the edges. A next-image action steps a looping sequence and triggers on its last frame.
 * Each action calls the counter actionable when it triggers, which increments triggered. The last
 * test empties the members and controllers and checks that a member outside the protocol is
 * refused.
 */
package quicktime.app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

import quicktime.QTException;
import quicktime.app.AppTestSupport;
import quicktime.app.anim.Compositor;
import quicktime.app.anim.TwoDSprite;
import quicktime.app.image.ImageDataSequence;
import quicktime.app.image.ImagePresenter;
import quicktime.app.image.ImageSequencer;
import quicktime.app.image.ImageSpec;
import quicktime.app.spaces.Sequencer;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.Matrix;

/** Periodic actions run by a space's tickle list, counted by the space's ticks; the space's members and controllers. */
public class ActionsTest extends AppTestSupport {
	private Compositor comp;
	private int triggered;

	/** A compositor of w x h with its sprite world made, so that it can be tickled. */
	private Compositor compositor(int w, int h) throws QTException {
		// The offscreen call records the compositor, so the base class sets it back to the scratch
		// port after the test.
		comp = new Compositor(new QDGraphics(new QDRect(0, 0, w, h)), QDColor.white);
		offscreen(comp, w, h);
		return comp;
	}

	/** Tickles the compositor n times, one period of 100 ms apart, from the given time on. */
	private int ticks(int n, float rate, int time) throws QTException {
		// The time moves 100 ms before each tickle, backwards for a negative rate, and the last
		// time is returned for the next call; ticks(4, 1f, 0) tickles at 100, 200, 300 and 400 and
		// returns 400.
		for (int i = 0; i < n; i++)
			comp.tickle(rate, time += (rate > 0 ? 100 : -100));
		return time;
	}

	/**
	 * JUnit makes a fresh test object for each test, so triggered starts at 0 every time.
	 */
	private final Actionable counter = new Actionable() {
		public void trigger() {
			triggered++;
		}
	};

	/**
	 * The sprite's matrix, whose translation is its position.
	 */
	private static Matrix at(TwoDSprite s) {
		return s.getMatrix();
	}

	@Test
	public void aBounceActionMovesItsTargetEachPeriodAndBouncesAtTheSpaceBounds() throws QTException {
		compositor(60, 40);
		ImagePresenter member = square(color(255, 0, 0), 10, 10);
		comp.addMember(member);
		TwoDSprite sprite = comp.getMemberSprite(member);
		BounceAction bounce = new BounceAction(10, 1, comp, sprite, 5, 3);
		bounce.setActionable(counter);
		SimpleActionList list = new SimpleActionList();
		list.addMember(bounce);
		comp.addController(list);

		int time = ticks(4, 1f, 0);
		assertEquals(20f, at(sprite).getTx(), 0f);
		assertEquals(12f, at(sprite).getTy(), 0f);
		// Half a period after the last tick, so the sprite must not move.
		comp.tickle(1f, time + 50);
		assertEquals(20f, at(sprite).getTx(), 0f);
		time = ticks(7, 1f, time);
		// Eleven periods at 5 and 3 would give 55 and 33, but the sprite is held at 50 and 30, the
		// space's 60 and 40 less its own 10, and the counter has been triggered once.
		assertEquals(50f, at(sprite).getTx(), 0f);
		assertEquals(30f, at(sprite).getTy(), 0f);
		assertEquals(1, triggered);
		time = ticks(1, 1f, time);
		// One more period moves it back by 5 and 3.
		assertEquals(45f, at(sprite).getTx(), 0f);
		assertEquals(27f, at(sprite).getTy(), 0f);

		bounce.setTriggerCondition(1);
		// With trigger condition 1, two backward ticks leave x at 45; with condition 3, one
		// backward tick moves it to 50.
		time = ticks(2, -1f, time);
		assertEquals(45f, at(sprite).getTx(), 0f);
		bounce.setTriggerCondition(3);
		time = ticks(1, -1f, time);
		assertEquals(50f, at(sprite).getTx(), 0f);

		comp.removeController(list);
		// With the list removed, ticks no longer move the sprite.
		ticks(2, 1f, time);
		assertEquals(50f, at(sprite).getTx(), 0f);
	}

	@Test
	public void aNextImageActionStepsASequenceLoopingAndTriggersOnItsConstraint() throws QTException {
		compositor(20, 20);
		ImagePresenter[] images = { square(color(255, 0, 0), 4, 4), square(color(0, 255, 0), 4, 4), square(color(0, 0, 255), 4, 4) };
		ImageDataSequence data = new ImageDataSequence(images[0].getDescription());
		for (int i = 0; i < images.length; i++)
			data.addMember(images[i].getImage());
		ImageSequencer seq = data.sequence();
		seq.setLooping(Sequencer.kLoopForwards);
		ImagePresenter shown = square(color(0, 0, 0), 4, 4);
		NextImageAction next = new NextImageAction(10, 1, seq, shown);
		next.setConstraint(SequencerAction.kConstraintLast);
		next.setActionable(counter);
		SimpleActionList list = new SimpleActionList();
		list.addMember(next);
		comp.addController(list);
		// From frame 1, five steps go 2, 3, 1, 2, 3, so the last frame is reached twice and
		// triggers twice.
		ticks(5, 1f, 0);
		assertEquals(3, seq.getCurrentFrame());
		assertSame(images[2].getImage(), shown.getImage());
		assertEquals(2, triggered);
		// A tickle at 600 wraps to frame 1, and the count stays at 2 because frame 1 is not the
		// last.
		ticks(1, 1f, 500);
		assertEquals(1, seq.getCurrentFrame());
		assertSame(images[0].getImage(), shown.getImage());
		assertEquals(2, triggered);
	}

	@Test
	public void removingAllMembersAndControllersLeavesNoneAndTheDefaultProtocolStays() throws QTException {
		compositor(20, 20);
		for (int i = 0; i < 5; i++)
			comp.addMember(square(color(0, 0, 0), 2, 2), i);
		comp.addController(new SimpleActionList());
		comp.addController(new SimpleActionList());
		assertEquals(5, comp.size());
		comp.removeAllMembers();
		assertEquals(0, comp.size());
		assertTrue(comp.isEmpty());
		assertFalse(comp.sprites().hasMoreElements());
		comp.removeAllControllers();
		assertFalse(comp.controllers().hasMoreElements());

		// Removing ImageSpec from the protocol does not change the default protocol, which still
		// begins with ImageSpec, and a String is still refused as a member and gets no sprite.
		comp.getProtocol().removeMember(ImageSpec.class);
		Enumeration e = comp.getProtocol().defaultProtocol();
		assertSame(ImageSpec.class, e.nextElement());
		assertFalse(comp.addMember("not an image"));
		assertNull(comp.getMemberSprite("not an image"));
	}
}
