/*
 * JUnit tests fix how StringElement turns its input into text and how it compares. Plain values go
 * through toString, while elements are read through getStringValue. As a result, a boolean element
 * gives its key text and a formatted date gives its formatted text.
 */
package de.evbenia.model.elements.entities;

import static org.junit.Assert.*;

import de.evbenia.model.evaluation.formatting.DateFormatter;

import org.junit.Test;

public class TestStringElement {

	@Test
	public void testConstructorConversions() {
		assertEquals("true", new StringElement(true).getValue());
		assertEquals("false", new StringElement(false).getValue());
		assertEquals("", new StringElement(null).getValue());
		assertEquals("0", new StringElement(0).getValue());
		assertEquals("0.0", new StringElement(0.0).getValue());
		assertEquals("1111111110", new StringElement(1111111110).getValue());
		assertEquals("EVBENIA", new StringElement("EVBENIA").getValue());
		// Every CR LF pair, lone CR or lone LF is replaced by the platform line separator.
		assertEquals("a" + StringElement.CRLF + "b", new StringElement("a\r\nb").getValue());
		assertEquals("BooleanElement.trueValue.Text", new StringElement(new BooleanElement(true)).getValue());
		assertEquals("BooleanElement.falseValue.Text", new StringElement(new BooleanElement(false)).getValue());
		assertEquals("0", new StringElement(new IntegerElement(0)).getValue());
		assertEquals("4", new StringElement(new IntegerElement(4)).getValue());
		assertEquals("4.2", new StringElement(new DecimalElement(4.2)).getValue());
		assertEquals("EVBENIA", new StringElement(new StringElement("EVBENIA")).getValue());
		DateElement date = new DateElement(2016, 3, 19);
		date.formatter = new DateFormatter("D.M.Y", true);
		
		// The date's own formatter decides the text that the string element copies.
		assertEquals("19.3.2016", new StringElement(date).getValue());
	}

	@Test
	public void testEqualsObject() {
		// equals returns false for null because the instanceof check fails, even for an element
		// built from null.
		assertFalse(new StringElement(null).equals(null));
		assertTrue(new StringElement("txt").equals(new StringElement("txt")));
		assertFalse(new StringElement("txt1").equals(new StringElement("txt2")));
		assertFalse(new StringElement("txt1").equals("txt1")); // only StringElement
																// to StringElement comparison
	}

}
