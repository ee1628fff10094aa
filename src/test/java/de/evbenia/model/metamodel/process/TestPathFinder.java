package de.evbenia.model.metamodel.process;

import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import org.junit.Assert;
import org.junit.Test;

/** Finds the shortest navigation path from a type to a property of the test metamodel. */
public class TestPathFinder {

	@Test
	public void testFindPath() {
		ElementHelper.prepareTestMetaModel();
		PathFinder finder = new PathFinder();
		// A property of the type itself needs no navigation, so the path is just its name.
		Assert.assertEquals("pds1", finder.findPath(ElementHelper.td1, ElementHelper.pds1));
		// Two relation steps are needed from T3, joined with dots.
		Assert.assertEquals("rel31_rm.rel12_so.pds2", finder.findPath(ElementHelper.td3, ElementHelper.pds2));
		TypeDefinition lone = new TypeDefinition();
		lone.setName("Lone");
		// An unrelated type gives null, not an empty path.
		Assert.assertNull(finder.findPath(lone, ElementHelper.pds1));
	}
}
