/*
 * Tests HistoryEntry with two kinds of entry: relation entries, whose value is a TypedElement made
 * by a TypeManager, and string entries holding a StringElement. Each test builds its own type,
 * manager and pair of properties, so no state passes between tests. The checks cover deletion
 * status, the value and entry getters, and equals in both directions. The last test compares the
 * elements reached through getEntry rather than the HistoryEntry objects themselves.
 */
package de.evbenia.model.history.entities;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import org.junit.Assert;
import org.junit.Test;

/**
 * <p>
 * Testing the history entry methods.
 * </p>
 */
public class TestHistoryEntry {
    /**
     * Testing the deletion query.
     */
    @Test
    public void testIsDeleted() {
        final TypeDefinition td = new TypeDefinition();
        final TypeDefinition stringTd = new StringTypeDefinition();
        final TypeManager tm = new TypeManager(td);
        // rpd points from td back to td and spd holds strings; both are named "prop", so the two
        // kinds of entry differ only by value type.
        final PropertyDefinition rpd = new PropertyDefinition(td, "prop", td);
        final PropertyDefinition spd = new PropertyDefinition(td, "prop", stringTd);
        final TypedElement base = tm.newElement();

        /* relation entry */
        final TypedElement te1 = tm.newElement();
        // isDeleted inspects only the current value, so this entry follows te1's deletion state
        // without being told of it.
        final HistoryEntry rhistory = new HistoryEntry(base, rpd, te1);
        Assert.assertFalse(rhistory.isDeleted());
        // The next assertion holds only if this call leaves te1.isDeleted() returning true.
        tm.deleteElement(1);
        Assert.assertTrue(rhistory.isDeleted());

        /* string entry */
        final HistoryEntry shistory = new HistoryEntry(base, spd, new StringElement("test"));
        // A StringElement is not a TypedElement, so isDeleted takes its false path.
        Assert.assertFalse(shistory.isDeleted());
    }

    /**
     * Testing the value query.
     */
    @Test
    public void testGetCurrentValue() {
        final TypeDefinition td = new TypeDefinition();
        final TypeDefinition stringTd = new StringTypeDefinition();
        final TypeManager tm = new TypeManager(td);
        final PropertyDefinition rpd = new PropertyDefinition(td, "prop", td);
        final PropertyDefinition spd = new PropertyDefinition(td, "prop", stringTd);
        final TypedElement base = tm.newElement();

        /* relation entry */
        final TypedElement te1 = tm.newElement();
        final HistoryEntry rhistory = new HistoryEntry(base, rpd, te1);
        // getValue delegates to getEntry().getValue(); the identity check expects a TypedElement
        // to return itself as its value.
        Assert.assertTrue(te1 == rhistory.getValue());

        /* string entry */
        final HistoryEntry shistory = new HistoryEntry(base, spd, new StringElement("test"));
        // getEntry returns current unchanged when the entry is neither hidden nor deleted, while
        // getValue unwraps it to the plain text.
        Assert.assertEquals(new StringElement("test"), shistory.getEntry());
        Assert.assertEquals("test", shistory.getValue());
    }

    /**
     * Testing the element query.
     */
    @Test
    public void testGetCurrentElement() {
        final TypeDefinition td = new TypeDefinition();
        final TypeDefinition stringTd = new StringTypeDefinition();
        final TypeManager tm = new TypeManager(td);
        final PropertyDefinition rpd = new PropertyDefinition(td, "prop", td);
        final PropertyDefinition spd = new PropertyDefinition(td, "prop", stringTd);
        final TypedElement base = tm.newElement();

        /* Relation entry */
        final TypedElement te1 = tm.newElement();
        final HistoryEntry rhistory = new HistoryEntry(base, rpd, te1);
        // Identity checks confirm that getEntry hands back the very object passed to the
        // constructor.
        Assert.assertTrue(te1 == rhistory.getEntry());

        /* String entry */
        final StringElement se = new StringElement("test");
        final HistoryEntry shistory = new HistoryEntry(base, spd, se);
        Assert.assertTrue(se == shistory.getEntry());
    }

    /**
     * Testing the equals method versus diverse elements.
     */
    @Test
    public void testEquals() {
        final TypeDefinition td = new TypeDefinition();
        final TypeDefinition stringTd = new StringTypeDefinition();
        final TypeManager tm = new TypeManager(td);
        final PropertyDefinition rpd = new PropertyDefinition(td, "prop", td);
        final PropertyDefinition spd = new PropertyDefinition(td, "prop", stringTd);
        final TypedElement base = tm.newElement();

        /* relation entry */
        final TypedElement te1 = tm.newElement();
        final HistoryEntry rhistory = new HistoryEntry(base, rpd, te1);
        final HistoryEntry rhistory2 = new HistoryEntry(base, rpd, te1);

        // equals unwraps another HistoryEntry to its visible entry, so rhistory and rhistory2 both
        // reduce to te1 and match in either direction.
        Assert.assertTrue(rhistory.equals(te1));
        Assert.assertTrue(rhistory.equals(rhistory));
        Assert.assertTrue(rhistory.equals(rhistory2));
        Assert.assertTrue(rhistory2.equals(rhistory));
        // A null argument matches only when current is null or a default value; te1 is not treated
        // as a default, so the result is false.
        Assert.assertFalse(rhistory.equals(null));
        Assert.assertFalse(rhistory.equals(base));
        Assert.assertFalse(base.equals(rhistory));

        /* string entry */
        final HistoryEntry shistory = new HistoryEntry(base, spd, new StringElement("test"));
        // The raw string is not a StringElement, so the comparison fails; only the wrapped form on
        // the next line matches.
        Assert.assertFalse(shistory.equals("test"));
        Assert.assertTrue(shistory.equals(new StringElement("test")));
        Assert.assertFalse(shistory.equals(null));
        Assert.assertFalse(shistory.equals("test1"));
        // Unwrapping rhistory yields te1, which the string entry's value does not equal, and the
        // reverse call fails likewise.
        Assert.assertFalse(shistory.equals(rhistory));
        Assert.assertFalse(rhistory.equals(shistory));
    }

    /**
     * Testing the compare method versus diverse elements.
     */
    @Test
    public void testCompare() {
        final TypeDefinition td = new TypeDefinition();
        final TypeDefinition stringTd = new StringTypeDefinition();
        final TypeManager tm = new TypeManager(td);
        final PropertyDefinition rpd = new PropertyDefinition(td, "prop", td);
        final PropertyDefinition spd = new PropertyDefinition(td, "prop", stringTd);
        final TypedElement base = tm.newElement();

        /* relation entries */
        final TypedElement te1 = tm.newElement();
        // rhistory holds base itself as its value, so its entry compares as equal to base.
        final HistoryEntry rhistory = new HistoryEntry(base, rpd, base);
        final HistoryEntry rhistory2 = new HistoryEntry(base, rpd, te1);

        /* string entry */
        final HistoryEntry shistory = new HistoryEntry(base, spd, new StringElement("test"));

        /* base element in the middle */
        Assert.assertEquals(-1, base.compareTo(te1));
        // Casting getEntry to IElement lets compareTo take the entries; the expected signs put
        // base below te1, and both below the string element.
        Assert.assertEquals(0, base.compareTo(base));
        Assert.assertEquals(0, base.compareTo((IElement) rhistory.getEntry()));
        Assert.assertEquals(-1, base.compareTo((IElement) rhistory2.getEntry()));
        Assert.assertEquals(-1, base.compareTo((IElement) shistory.getEntry()));

        /* te1 is greater than the others */
        Assert.assertEquals(0, te1.compareTo(te1));
        // te1 ranks above base, so comparing it with rhistory's entry, which is base, also gives
        // 1.
        Assert.assertEquals(1, te1.compareTo(base));
        Assert.assertEquals(1, te1.compareTo((IElement) rhistory.getEntry()));
        Assert.assertEquals(0, te1.compareTo((IElement) rhistory2.getEntry()));
        Assert.assertEquals(-1, te1.compareTo((IElement) shistory.getEntry()));
    }
}
