/*
 * JUnit tests fix how DecimalElement converts inputs to a double and how its static parseNumber
 * reads numbers written with either a comma or a dot as the decimal separator. The parsing cases
 * pin down which separator is taken as the decimal point and which as grouping.
 */
package de.evbenia.model.elements.entities;

import static org.junit.Assert.*;

import org.junit.Test;

public class TestDecimalElement {

	@Test
	public final void testConstructorConversions() {
		// Booleans map to 0.0 and 1.0 and null to 0, and a date element maps to its day count from
		// 1.1.1970, which is 11953 for 23.9.2002.
		assertEquals(0.0, new DecimalElement(false).getValue());
		assertEquals(1.0, new DecimalElement(true).getValue());
		assertEquals(0.0, new DecimalElement(0.0).getValue());
		assertEquals(3d, new DecimalElement(3d).getValue());
		assertEquals(3.1, new DecimalElement(3.1).getValue());
		assertEquals( 0d, new DecimalElement(null).getValue());
		assertEquals( 0d, new DecimalElement(new BooleanElement(false)).getValue());
		assertEquals( 1d, new DecimalElement(new BooleanElement(true)).getValue());
		assertEquals( 2d, new DecimalElement(new IntegerElement(2)).getValue());
		assertEquals( 4.99d, new DecimalElement(new DecimalElement(4.99)).getValue());
		assertEquals(11953d, new DecimalElement(new DateElement(2002,9,23)).getValue());
	}

	@Test
	public void testValueConversions() {
		assertEquals(false, new DecimalElement(0.0).getBooleanValue());
		assertEquals(true, new DecimalElement(3.1).getBooleanValue());
		assertEquals(3.1, new DecimalElement(3.1).getNumberValue());
		assertEquals("3.1", new DecimalElement(3.1).getStringValue());
	}

	@Test
	public final void testEqualsObject() {
		double d = 3.05;
		DecimalElement test1 = new  DecimalElement(d);
		// A raw double is not equal to an element holding the same value.
		assertFalse(test1.equals(d));
		assertTrue(test1.equals(new  DecimalElement(d)));
		assertFalse(test1.equals(new  DecimalElement(3.07)));
	}

	@Test
	public final void testDecimalPointConversion() {
	    // When both separators appear, the last one is the decimal point; a repeated separator or
	    // a no-break space is grouping, so 1.234.567 is 1234567.
	    assertEquals(1234.56, DecimalElement.parseNumber("1.234,56"), 0.001);
	    assertEquals(1234.56, DecimalElement.parseNumber("1\u00a0234,56"), 0.001);
	    assertEquals(1234.56, DecimalElement.parseNumber("1,234.56"), 0.001);
	    assertEquals(1234567, DecimalElement.parseNumber("1.234.567"), 0.001);
	    assertEquals(1234567, DecimalElement.parseNumber("1,234,567"), 0.001);
	    assertEquals(1234.567, DecimalElement.parseNumber("1\u00a0234.567"), 0.001);
	    assertEquals(1234.567, DecimalElement.parseNumber("1\u00a0234,567"), 0.001);
	    assertEquals(1234567.89, DecimalElement.parseNumber("1.234.567,89"), 0.001);
	    assertEquals(1234567.89, DecimalElement.parseNumber("1\u00a0234\u00a0567,89"), 0.001);
	    assertEquals(1234567.89, DecimalElement.parseNumber("1,234,567.89"), 0.001);

	    // A single dot or comma is read as the decimal point even before exactly three digits, so
	    // 1.234 stays 1.234, while a no-break space still groups.
	    assertEquals(1.234, DecimalElement.parseNumber("1.234"), 0.001);
	    assertEquals(1.234, DecimalElement.parseNumber("1,234"), 0.001);
	    assertEquals(1234, DecimalElement.parseNumber("1\u00a0234"), 0.001);

	    assertEquals(12.345, DecimalElement.parseNumber("12.345"), 0.001);
	    assertEquals(12.345, DecimalElement.parseNumber("12,345"), 0.001);
	    assertEquals(12345, DecimalElement.parseNumber("12\u00a0345"), 0.001);

	    assertEquals(1.23, DecimalElement.parseNumber("1.23"), 0.001);
	    assertEquals(1.23, DecimalElement.parseNumber("1,23"), 0.001);
	    
	    assertEquals(.23, DecimalElement.parseNumber(",23"), 0.001);
	    assertEquals(.23, DecimalElement.parseNumber(".23"), 0.001);
	    // The looser 0.1 tolerance repeats the leading-separator cases as a coarse check.
	    assertEquals(.2, DecimalElement.parseNumber(",23"), 0.1);
	    assertEquals(.2, DecimalElement.parseNumber(".23"), 0.1);
	}

}
