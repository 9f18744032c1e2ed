/*
 * Enumerates registered components matching a description through repeated find calls, and opens a
 * component both by identifier and by type and subtype.
 */
package quicktime.std.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import quicktime.InSession;
import quicktime.util.QTUtils;

/** Finding, describing and opening registered components. */
public class ComponentTest extends InSession {
	private static final int EAT = QTUtils.toOSType("eat "), SPIT = QTUtils.toOSType("spit"), JPEG = QTUtils.toOSType("JPEG");

	/** The subtypes of the components that fit the description, in order. */
	private static List subTypes(ComponentDescription d) throws Exception {
		List out = new ArrayList();
		// Each search resumes after the last component found and ends when find returns null.
		for (ComponentIdentifier c = ComponentIdentifier.find(d); c != null; c = ComponentIdentifier.find(c, d))
			out.add(QTUtils.fromOSType(c.getInfo().getSubType()));
		return out;
	}

	@Test
	public void findMatchesZeroFieldsWithAnything() throws Exception {
		List importers = subTypes(new ComponentDescription(EAT));
		assertTrue(importers.containsAll(java.util.Arrays.asList(new String[] { "MooV", "PNGf", "JPEG", "GIFf" })));
		assertEquals(importers.size(), new ComponentDescription(EAT).count());

		// A type of 0 matches every type, so JPEG components of both types are found.
		ComponentDescription anyJpeg = new ComponentDescription(0, JPEG, 0, 0, 0);
		List types = new ArrayList();
		for (ComponentIdentifier c = ComponentIdentifier.find(anyJpeg); c != null; c = ComponentIdentifier.find(c, anyJpeg))
			types.add(QTUtils.fromOSType(c.getInfo().getType()));
		assertTrue(types.contains("eat ") && types.contains("spit"));
		assertTrue(ComponentIdentifier.find(new ComponentDescription(SPIT, JPEG, 0, 0, 0)).toString().endsWith("[type=spit,subType=JPEG]"));
		// An unmatched subtype gives null rather than an exception.
		assertNull(ComponentIdentifier.find(new ComponentDescription(EAT, QTUtils.toOSType("zzzz"), 0, 0, 0)));
		// Non-zero values in the last two fields leave no importer matching.
		assertEquals(0, subTypes(new ComponentDescription(EAT, 0, 0, 1 << 30, 1 << 30)).size());
	}

	@Test
	public void componentsOpenByIdentifierOrType() throws Exception {
		ComponentIdentifier id = ComponentIdentifier.find(new ComponentDescription(SPIT, JPEG, 0, 0, 0));
		// The same component can be opened from its identifier or from its type and subtype.
		Component a = new Component(id), b = new Component(SPIT, JPEG);
		assertEquals(SPIT, b.getInfo().getType());
		assertEquals(JPEG, b.getInfo().getSubType());
		// a.count() is expected to include at least the two instances opened here.
		assertTrue(a.count() >= 2);
	}
}
