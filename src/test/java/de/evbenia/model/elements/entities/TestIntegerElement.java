/*
 * JUnit tests fix how IntegerElement converts inputs to an int, how it converts back to other
 * forms and how it compares.
 */
package de.evbenia.model.elements.entities;

import static org.junit.Assert.*;

import org.junit.Test;

public class TestIntegerElement {

	@Test
	public void testConstructorConversions() {
		assertEquals( 0, new IntegerElement(0).getValue());
		assertEquals( 3, new IntegerElement(3).getValue());
		assertEquals(-3, new IntegerElement(-3).getValue());
		assertEquals( 0, new IntegerElement(null).getValue());
		assertEquals( 1, new IntegerElement(true).getValue());
		assertEquals( 0, new IntegerElement(false).getValue());
		// Decimals are rounded, not truncated: 0.1 gives 0 and 4.99 gives 5, both as raw doubles
		// and as decimal elements.
		assertEquals( 0, new IntegerElement(0.1).getValue());
		assertEquals( 5, new IntegerElement(4.99d).getValue());
		// Text with either separator is reduced to a whole number, so 3.1 and 3,1 give 3; empty or
		// non-numeric text gives 0.
		assertEquals( 3, new IntegerElement("3").getValue());
		assertEquals( 3, new IntegerElement("3.1").getValue());
		assertEquals( 3, new IntegerElement("3,1").getValue());
		assertEquals( 0, new IntegerElement("").getValue());
		assertEquals( 0, new IntegerElement("aaa").getValue());
		assertEquals( 0, new IntegerElement(new BooleanElement(false)).getValue());
		assertEquals( 1, new IntegerElement(new BooleanElement(true)).getValue());
		assertEquals( 2, new IntegerElement(new IntegerElement(2)).getValue());
		assertEquals( 0, new IntegerElement(new DecimalElement(0.1)).getValue());
		assertEquals( 5, new IntegerElement(new DecimalElement(4.99)).getValue());
		// A date element yields its day count.
		assertEquals( 11953, new IntegerElement(new DateElement(11953)).getValue());
	}

	@Test
	public void testValueConversions() {
		assertEquals(false, new IntegerElement(0).getBooleanValue());
		assertEquals(true, new IntegerElement(3).getBooleanValue());
		assertEquals(3, new IntegerElement(3).getNumberValue());
		assertEquals("3", new IntegerElement(3).getStringValue());
	}

	@Test
	public void testEqualsObject() {
		int i = 3;
		IntegerElement test1 = new  IntegerElement(i);
		// A raw int is not equal to an element holding the same value.
		assertFalse(test1.equals(i));
		assertTrue(test1.equals(new  IntegerElement(i)));
		assertFalse(test1.equals(new  IntegerElement(i+1)));
	}

}
