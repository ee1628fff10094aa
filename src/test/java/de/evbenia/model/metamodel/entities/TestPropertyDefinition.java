/*
 * Checks how fixed-value text is split into a list: values are separated by commas or line breaks,
 * double quotes group text that holds separators, and a trailing comma adds an empty entry.
 */
package de.evbenia.model.metamodel.entities;

import de.evbenia.core.utils.StringUtil;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestPropertyDefinition {

	@Test
	public void testFixValues() {
		// get list of values from their string representation
		PropertyDefinition pd = new PropertyDefinition();
		// Splitting gives "aa", " \"b", "b\"", " cc". The quoted part starts a cache "b", and the
		// next part ends at its quote, so "b,b" becomes one entry.
		String values = "aa, \"b,b\", cc";
		pd.setValues(values);
		
		List<String> list = pd.getValuesList();
		
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals("b,b", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		
		// string borders
		values = "aa, \" b , b \", cc";
		// Calling setValues again is needed before each check, since getValuesList reuses its
		// parsed list until setValues clears it.
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		
		// string border with spaces
		values = "aa, \" b , b \"  , cc";
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		
		values = "aa, \" b , b, b \"  , cc";
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b, b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		
		// read values as text lines
		values = "aa, \" b , b \"  " + StringUtil.CRLF + " cc";
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		// multi line string border
		values = "aa, \" b , b " + StringUtil.CRLF + "b \"  " + StringUtil.CRLF + " cc";
		// Inside quotes a line break is split like a comma and rejoined with a comma, so " b , b "
		// and "b " become " b , b ,b ".
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b ,b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		
		// one line ranging over multiple lines ended by final comma
		values = "aa, \" b , b " + StringUtil.CRLF + "b \"  " + StringUtil.CRLF + " cc,";
		// Java's split drops the empty text after the final comma, so the parser adds "" itself
		// because the trimmed values end with a comma.
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(4, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b ,b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		Assert.assertEquals("", list.get(3));
		
		
		// multiline string border ended by final comma
		values = "aa, \" b , b " + StringUtil.CRLF + "b \"  " + StringUtil.CRLF + " cc , ";
		// Here the final part is a blank, which trims to "". The last entry is then already empty,
		// so no second "" is added.
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(4, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b , b ,b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		Assert.assertEquals("", list.get(3));
		
		
		// escaping single blanks enclosed in quotation marks
		values = " aa, \"  \" , cc ";
		// A quoted blank keeps its spaces, because quoted text is cut between the quotes and is
		// not trimmed.
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals("  ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
		
		
		// starting with string border
		values = " \"  \" , cc ";
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(2, list.size());
		Assert.assertEquals("  ", list.get(0));
		Assert.assertEquals("cc", list.get(1));
		
		
		// quotation mark inside a quoted value
		values = " aa, \" b\"b \" , cc ";
		// The quoted part " \" b\"b \" " is cut at its last quote, so the inner quote stays in the
		// value.
		pd.setValues(values);
		list = pd.getValuesList();
	
		Assert.assertEquals(3, list.size());
		Assert.assertEquals("aa", list.get(0));
		Assert.assertEquals(" b\"b ", list.get(1));
		Assert.assertEquals("cc", list.get(2));
	}
}
