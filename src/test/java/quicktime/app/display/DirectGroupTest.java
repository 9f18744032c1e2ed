/*
 * Tests place image presenters in a DirectGroup at a layer and an alignment within its size,
 * redraw it into its port, and check pixel colours and display bounds. The member positions follow
 * from the alignment, for example (size minus member size) times the fraction. The same setup is
 * then used to move the whole group, to drag one member through a GroupController, and to add a
 * controller that needs no timer.
 */
package quicktime.app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import org.junit.Test;

import quicktime.QTException;
import quicktime.app.AppTestSupport;
import quicktime.app.actions.Dragger;
import quicktime.app.actions.MouseResponder;
import quicktime.app.image.ImagePresenter;
import quicktime.app.spaces.Space;
import quicktime.app.spaces.TimeableController;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeBase;

/** Groups of QTDrawables drawn directly into a canvas by layer and alignment, and dragged by a GroupController. */
public class DirectGroupTest extends AppTestSupport {
	private static final byte[] RED = { -1, -1, 0, 0, 0, 0 }, BLUE = { 0, 0, 0, 0, -1, -1 }, GREEN = { 0, 0, -1, -1, 0, 0 };

	@Test
	public void membersShowAtTheirLayersAndAlignmentsOverTheBackground() throws QTException {
		DirectGroup group = new DirectGroup(new Dimension(100, 80), color(0, 255, 0));
		ImagePresenter back = square(color(255, 0, 0), 40, 30), front = square(color(0, 0, 255), 20, 20);
		// Centred: back lands at (100 - 40) / 2 = 30 and (80 - 30) / 2 = 25. Aligned at 1, 1,
		// front lands at 100 - 20 = 80 and 80 - 20 = 60.
		assertTrue(group.addMember(back, 2, 0.5f, 0.5f));
		assertTrue(group.addMember(front, 1, 1f, 1f));
		// A group cannot be a member of itself, so this add is refused.
		assertFalse(group.addMember(group, 3));
		show(group);
		group.redraw(null);
		QDGraphics port = group.getGWorld();
		QDRect b = back.getDisplayBounds(), f = front.getDisplayBounds();
		assertEquals(30, b.getX());
		assertEquals(25, b.getY());
		assertEquals(80, f.getX());
		assertEquals(60, f.getY());
		assertArrayEquals(GREEN, at(port, 5, 5));
		assertArrayEquals(RED, at(port, 50, 40));
		assertArrayEquals(BLUE, at(port, 90, 70));
		// hitTest gives the topmost member at the point.
		assertSame(front, group.hitTest(90, 70));
		assertEquals(1, group.getGroupMember(front).getLayer());

		// Centred, front covers 40..60 x 30..50. It hides red at 50, 40 and leaves 90, 70 to the
		// background.
		assertTrue(group.setMemberAlignment(front, 0.5f, 0.5f));
		group.redraw(null);
		assertArrayEquals(BLUE, at(port, 50, 40));
		assertArrayEquals(GREEN, at(port, 90, 70));
		// Layer 3 puts front behind back, so red wins at 50, 40 and hitTest returns back.
		assertTrue(group.setMemberLayer(front, 3));
		group.redraw(null);
		assertArrayEquals(RED, at(port, 50, 40));
		assertSame(back, group.hitTest(50, 40));

		// 35, 30 lay inside back (30..70 x 25..55) but outside front (40..60 x 30..50), so it
		// falls back to green.
		group.removeMember(back);
		group.redraw(null);
		assertArrayEquals(BLUE, at(port, 50, 40));
		assertArrayEquals(GREEN, at(port, 35, 30));
		assertNull(group.getGroupMember(back));
	}

	@Test
	public void aMovedGroupErasesWhatItsMembersNoLongerCover() throws QTException {
		DirectGroup group = new DirectGroup(new Dimension(100, 80), color(0, 255, 0));
		ImagePresenter back = square(color(255, 0, 0), 40, 30), front = square(color(0, 0, 255), 20, 20);
		group.addMember(back, 2, 0.5f, 0.5f);
		group.addMember(front, 1, 0f, 0f);
		offscreen(group, 150, 80);
		QDGraphics port = group.getGWorld();
		group.redraw(null);
		assertArrayEquals(RED, at(port, 40, 40));
		// The group shifts 25 to the right. Back moves to 55..95, so 40, 40 must be repainted
		// green, and front now covers 25..45 x 0..20.
		group.setLocation(25, 0);
		group.redraw(null);
		assertArrayEquals(GREEN, at(port, 40, 40));
		assertArrayEquals(RED, at(port, 65, 40));
		assertArrayEquals(BLUE, at(port, 30, 5));
	}

	@Test
	public void aGroupControllerDragsAMemberByTheMouseDistance() throws QTException {
		DirectGroup group = new DirectGroup(new Dimension(100, 80), color(0, 255, 0));
		ImagePresenter back = square(color(255, 0, 0), 40, 30), front = square(color(0, 0, 255), 20, 20);
		group.addMember(back, 2, 0f, 0f);
		group.addMember(front, 1, 0f, 0f);
		group.addController(new GroupController(new Dragger(MouseResponder.kNoModifiersMask), true));
		show(group);
		// The press at 10, 10 lies in both members. The front one moves to 30, 20, the back one
		// stays at 0.
		drag(10, 10, 30, 20);
		assertEquals(30, front.getDisplayBounds().getX());
		assertEquals(20, front.getDisplayBounds().getY());
		assertEquals(0, back.getDisplayBounds().getX());
		group.redraw(null);
		// Front now covers 30..50 x 20..40, so 45, 35 is blue, and 10, 10 shows red from the back
		// member.
		assertArrayEquals(BLUE, at(group.getGWorld(), 45, 35));
		assertArrayEquals(RED, at(group.getGWorld(), 10, 10));
	}

	@Test
	public void aGroupTakesATimeableControllerThoughItHasNoTimer() throws QTException {
		DirectGroup group = new DirectGroup(new Dimension(100, 80), color(0, 255, 0));
		final TimeBase tb = new TimeBase();
		TimeableController timed = new TimeableController() {
			public TimeBase getTimeBase() {
				return tb;
			}

			public void addedToSpace(Space space) {
			}

			public void removedFromSpace() {
			}

			public boolean isWholespace() {
				return false;
			}

			public void setWholespace(boolean wholespace) {
			}
		};
		// The group accepts the controller as its first one even though getTimer returns null.
		group.addController(timed);
		assertSame(timed, group.controllers().nextElement());
		assertNull(group.getTimer());
	}
}
