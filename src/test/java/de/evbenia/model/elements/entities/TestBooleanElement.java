/*
 * JUnit tests fix how BooleanElement turns constructor input into a truth value and how it
 * converts back and compares. Numbers count as true when nonzero, and text only for the accepted
 * words after trimming. Wrapped elements are expected to follow the same rules.
 */
package de.evbenia.model.elements.entities;

import static org.junit.Assert.*;

import org.junit.Test;

public class TestBooleanElement {

	@Test
	public void testConstructorConversions() {
		assertEquals(true, new BooleanElement(true).getValue());
		assertEquals(false, new BooleanElement(false).getValue());
		// Null and zero, as int or double, are expected to give false, and any nonzero number
		// gives true.
		assertEquals(false, new BooleanElement(null).getValue());
		assertEquals(false, new BooleanElement(0).getValue());
		assertEquals(false, new BooleanElement(0.0).getValue());
		assertEquals(true, new BooleanElement(1111111110).getValue());
		assertEquals(true, new BooleanElement("true").getValue());
		assertEquals(true, new BooleanElement("yes").getValue());
		assertEquals(true, new BooleanElement("wahr").getValue());
		assertEquals(true, new BooleanElement("ja").getValue());
		// Blanks around a word are ignored; other text, such as the sentence below, gives false.
		assertEquals(true, new BooleanElement("   true  ").getValue());
		assertEquals(false, new BooleanElement("I love chips").getValue());
		assertEquals(false, new BooleanElement(new IntegerElement(0)).getValue());
		assertEquals(true, new BooleanElement(new IntegerElement(4)).getValue());
		assertEquals(true, new BooleanElement(new DecimalElement(4.2)).getValue());
		assertEquals(true, new BooleanElement(new StringElement("true")).getValue());
		assertEquals(true, new BooleanElement(new StringElement("yes")).getValue());
		assertEquals(true, new BooleanElement(new StringElement("wahr")).getValue());
		assertEquals(true, new BooleanElement(new StringElement("ja")).getValue());
	}

	@Test
	public void testValueConversions() {
		assertEquals(true, new BooleanElement(true).getBooleanValue());
		assertEquals(false, new BooleanElement(false).getBooleanValue());
		// True and false map to 1 and 0, and the string value is expected to be the literal key
		// text shown.
		assertEquals(1, new BooleanElement(true).getNumberValue());
		assertEquals(0, new BooleanElement(false).getNumberValue());
		assertEquals("BooleanElement.trueValue.Text", new BooleanElement(true).getStringValue());
		assertEquals("BooleanElement.falseValue.Text", new BooleanElement(false).getStringValue());
	}

	@Test
	public void testEqualsObject() {
		boolean b = true;
		BooleanElement be = new BooleanElement(true);
		// A raw boolean is not equal to an element, while elements built from true and "true" are
		// equal.
		assertFalse(be.equals(b));
		BooleanElement be1 = new BooleanElement("true");
		assertTrue(be1.equals(be));
		assertFalse(be.equals(new BooleanElement(false)));
	}

}
