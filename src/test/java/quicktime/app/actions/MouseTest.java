/*
 * Tests each build, through compositor(), a compositor holding two overlapping 20 x 20 sprites and
 * show it in a canvas. They add a controller that wraps a mouse responder, feed it mouse events
 * through the drag and mouse helpers of AppTestSupport, and then check the sprite matrices or the
 * order of listener calls. The heard buffer is the one piece of state that all listeners of a test
 * share. Each listener appends its name followed by '+' on entry or '-' on exit, so a single
 * string records the whole sequence.
 */
package quicktime.app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.junit.Test;

import quicktime.QTException;
import quicktime.app.AppTestSupport;
import quicktime.app.anim.Compositor;
import quicktime.app.anim.SWController;
import quicktime.app.anim.TwoDSprite;
import quicktime.app.image.ImagePresenter;
import quicktime.qd.QDColor;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.Matrix;

/** Mouse controllers of a compositor in a canvas: a Dragger moving a sprite, a GenericResponder's listeners. */
public class MouseTest extends AppTestSupport {
	private Compositor comp;
	private TwoDSprite back, front;
	/**
	 * Starts empty for each test, because JUnit makes a new instance per test method, and it keeps
	 * every entry and exit in the order heard.
	 */
	private final StringBuffer heard = new StringBuffer();

	/** A compositor of two overlapping 20 x 20 members shown in a canvas: the front one at 15, 10. */
	private void compositor() throws QTException {
		comp = new Compositor(new QDGraphics(new QDRect(0, 0, 80, 60)), QDColor.white);
		ImagePresenter b = square(color(255, 0, 0), 20, 20), f = square(color(0, 0, 255), 20, 20);
		// Layer 1 is drawn above layer 2, so f is the front member. Once it is moved to 15, 10 it
		// covers x 15..35 and y 10..30, and b covers x 0..20 and y 0..20. The two share x 15..20,
		// y 10..20.
		comp.addMember(b, 2);
		comp.addMember(f, 1);
		back = comp.getMemberSprite(b);
		front = comp.getMemberSprite(f);
		Matrix m = new Matrix();
		m.translate(15, 10);
		front.setMatrix(m);
		show(comp);
	}

	/** A QTMouseMotionListener that notes the targets entered and left. */
	private QTMouseMotionAdapter listener(final String name) {
		return new QTMouseMotionAdapter() {
			public void mouseEnteredTarget(MouseEvent e) {
				heard.append(name).append('+');
			}

			public void mouseExitedTarget(MouseEvent e) {
				heard.append(name).append('-');
			}
		};
	}

	@Test
	public void aDraggerMovesTheFrontSpriteByTheMouseDistanceWithinTheSpace() throws QTException {
		compositor();
		comp.addController(new SWController(new Dragger(MouseResponder.kNoModifiersMask), true));
		// The press at 20, 15 lies in both members, and the front sprite takes it. Its translation
		// ends at 45, 30, which is its start of 15, 10 plus 30, 20, while the back sprite stays at
		// 0.
		drag(20, 15, 30, 20);
		assertEquals(45f, front.getMatrix().getTx(), 0f);
		assertEquals(30f, front.getMatrix().getTy(), 0f);
		assertEquals(0f, back.getMatrix().getTx(), 0f);
		// The front now covers x 45..65 and contains 50, 35. A move of 100 would take it to 145,
		// but it stops at 60, which is the space width 80 minus the sprite width 20.
		drag(50, 35, 100, 0);
		assertEquals(60f, front.getMatrix().getTx(), 0f);
	}

	@Test
	public void aGenericResponderTellsItsListenersWhenTheMouseEntersAndLeavesMembers() throws QTException {
		compositor();
		GenericResponder rollover = GenericResponder.asRolloverListener(MouseResponder.kNoModifiersMask, MouseResponder.kModifiersDisregarded);
		QTMouseMotionAdapter a = listener("a"), b = listener("b"), c = listener("c");
		rollover.addQTMouseMotionListener(a);
		rollover.addQTMouseMotionListener(b);
		rollover.addQTMouseMotionListener(c);
		comp.addController(new SWController(rollover, true));
		// 70, 50 touches no member, so nothing is heard. 20, 15 enters the front sprite (a+b+c+).
		// 5, 5 leaves it (a-b-c-) and enters the back sprite only (a+b+c+).
		mouse(MouseEvent.MOUSE_MOVED, 70, 50);
		mouse(MouseEvent.MOUSE_MOVED, 20, 15);
		mouse(MouseEvent.MOUSE_MOVED, 5, 5);
		assertSame(back, rollover.getTarget());
		rollover.removeQTMouseMotionListener(a);
		// With a removed, leaving the back sprite is heard only by b and c, which gives the final
		// b-c- of the expected string.
		mouse(MouseEvent.MOUSE_MOVED, 70, 50);
		assertEquals("a+b+c+a-b-c-a+b+c+b-c-", heard.toString());

		GenericResponder any = GenericResponder.asMouseListener(MouseResponder.kNoModifiersMask, MouseResponder.kModifiersDisregarded);
		final int[] pressed = new int[1];
		any.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressed[0]++;
			}
		});
		comp.addController(new SWController(any, true));
		// An exit from the canvas leaves this responder inactive. The press and release that
		// follow still reach its MouseListener exactly once.
		mouse(MouseEvent.MOUSE_EXITED, 79, 30);
		assertFalse(any.isActive());
		mouse(MouseEvent.MOUSE_PRESSED, 20, 15);
		mouse(MouseEvent.MOUSE_RELEASED, 20, 15);
		assertEquals(1, pressed[0]);
	}

	@Test
	public void aDragFromTheFrontMemberOntoTheBackOneLeavesTheFrontAndTheReleaseEndsTheResponse() throws QTException {
		compositor();
		GenericResponder any = GenericResponder.asAnyMouseListener(MouseResponder.kNoModifiersMask, MouseResponder.kModifiersDisregarded);
		any.addQTMouseMotionListener(listener("a"));
		comp.addController(new SWController(any, true));
		// The move onto the front member is heard as a+. The drag onto 5, 5 is heard as a- with no
		// entry into the back member, and the release leaves the responder inactive.
		mouse(MouseEvent.MOUSE_MOVED, 20, 15);
		mouse(MouseEvent.MOUSE_PRESSED, 20, 15);
		mouse(MouseEvent.MOUSE_DRAGGED, 5, 5);
		mouse(MouseEvent.MOUSE_RELEASED, 5, 5);
		assertEquals("a+a-", heard.toString());
		assertFalse(any.isActive());
	}
}
