package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IntegerElement;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Added tests for number format classes.
 */
public class NumberFormatTest {
	
	/**
	 * Sets the default language to German.
	 */
	@Before
	public void startUp() {
		// Runs before each test; the German expectations throughout depend on this language
		// setting.
		I18NMessages.language = "de";
	}
	
	/**
	 * Test method for changes of {@link NumberFormat}.
	 */
	@Test
	public void testNumberFormat() {
		// --- DEFAULTS -----------------------------------------------------------------
		NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
		NumberFormat nfe = NumberFormat.getInstance(Locale.US);
		NumberFormat nff = NumberFormat.getInstance(Locale.FRANCE);
		
		// test format for floating point numbers
		double d = 1234.56;
		Assert.assertEquals("1.234,56", nf.format(d));
		Assert.assertEquals("1,234.56", nfe.format(d));
		Assert.assertEquals("1\u00A0234,56", nff.format(d)); // alt+0160 for "nbsp"
		// test format for integers
		int i = 1234;
		Assert.assertEquals("1.234", nf.format(i));
		Assert.assertEquals("1,234", nfe.format(i));
		Assert.assertEquals("1\u00A0234", nff.format(i)); // alt+0160 for "nbsp"
		// currency and locale
		NumberFormat nfc = NumberFormat.getCurrencyInstance();
		NumberFormat nfce = NumberFormat.getCurrencyInstance(Locale.US);
		NumberFormat nfcf = NumberFormat.getCurrencyInstance(Locale.FRANCE);
		// same results for floating point numbers
		Assert.assertEquals("1.234,56 €", nfc.format(d)); // euro symbol on pc
		Assert.assertEquals("$1,234.56", nfce.format(d));
		Assert.assertEquals("1\u00A0234,56 €", nfcf.format(d)); 		
		// The euro takes two fraction digits, so the int is shown with ",00".
		Assert.assertEquals("1.234,00 €", nfc.format(i)); 
		Assert.assertEquals("$1,234.00", nfce.format(i));
		Assert.assertEquals("1\u00A0234,00 €", nfcf.format(i));
		
		// --- changing options ---------------------------------------------------------
		
		// grouping     // same results for int and floats
		nf.setGroupingUsed(false);
		nfe.setGroupingUsed(false);	
		Assert.assertEquals("1234,56", nf.format(d));
		Assert.assertEquals("1234.56", nfe.format(d));
		Assert.assertEquals("1234", nf.format(i));
		Assert.assertEquals("1234", nfe.format(i));
		
		// currency behaviour for floating point numbers
		nfc.setCurrency(Currency.getInstance(Locale.KOREA ));
		// setCurrency does not change the fraction digits, so the won is still shown with two
		// decimals; the German locale has no local sign for it, hence the ISO code.
		Assert.assertEquals("1.234,56 KRW", nfc.format(d));
		nfc.setCurrency(Currency.getInstance(Locale.CHINA ));
		Assert.assertEquals("1.234,56 CNY", nfc.format(d));
		
	}	
	
	/**
	 * Test method for changes of the number of digits.
	 */
	@Test
	public void testDigits() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		NumberFormat nfe = NumberFormat.getNumberInstance(Locale.US);
		
		// The default number instance keeps at most three fraction digits, which is why 1.111 is
		// printed in full below.
		Assert.assertEquals(3L, nf.getMaximumFractionDigits());
		// make a default integer
		double d = 1;
		
		Assert.assertEquals("1", nf.format(d));
		Assert.assertEquals("1", nfe.format(d));
		nf.setMinimumFractionDigits(1);
		nfe.setMinimumFractionDigits(1);
		Assert.assertEquals("1,0", nf.format(d));
		Assert.assertEquals("1.0", nfe.format(d));
		
		// make more digits
		d = 1.111;
		Assert.assertEquals("1,111", nf.format(d));
		Assert.assertEquals("1.111", nfe.format(d));
		// One fraction digit rounds 1.111 down to 1,1.
		nf.setMaximumFractionDigits(1);
		nfe.setMaximumFractionDigits(1);
		Assert.assertEquals("1,1", nf.format(d));
		Assert.assertEquals("1.1", nfe.format(d));	
		
		// test integer digits
		nf = NumberFormat.getNumberInstance();
		nf.setMinimumIntegerDigits(4);
		nf.setMaximumIntegerDigits(4);
		nf.setGroupingUsed(false);
		// try different numbers to test the limits
		Assert.assertEquals("0000", nf.format(0));
		Assert.assertEquals("0001", nf.format(1));
		Assert.assertEquals("0012", nf.format(12));
		Assert.assertEquals("0123", nf.format(123));
		Assert.assertEquals("1234", nf.format(1234));
		// The maximum of four integer digits drops the high-order digits instead of widening, so
		// 12345 becomes 2345.
		Assert.assertEquals("2345", nf.format(12345));
	}
	
	/**
	 * Test method for changes of format symbols.
	 */
	@Test
	public void testFormatSymbols() {
		// Numberformat casted to decimalformat
		DecimalFormat nf = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormat nfe = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
		DecimalFormat nff = (DecimalFormat) DecimalFormat.getInstance(Locale.FRANCE); // use a non-breaking space
		// symbols
		DecimalFormatSymbols sym = nf.getDecimalFormatSymbols();
		Assert.assertEquals(',', sym.getDecimalSeparator());
		Assert.assertEquals('.', sym.getGroupingSeparator());
		
		sym = nfe.getDecimalFormatSymbols();
		Assert.assertEquals('.', sym.getDecimalSeparator());
		Assert.assertEquals(',', sym.getGroupingSeparator());
		
		sym = nff.getDecimalFormatSymbols();
		Assert.assertEquals(',', sym.getDecimalSeparator());
		// The char is widened to long for the comparison; 160 is the code point of the
		// non-breaking space.
		Assert.assertEquals(160L, sym.getGroupingSeparator()); // non-breaking space	
	}
	
	// --- number formatter tests -----------------------------------------------------------------------------
	
	/**
	 * Test the number formatters behavior on empty input.
	 */
	@Test
	public void testSetEmptyPattern() {
		// --- COMPILE TEST ---------------------------------------------------------------- 
		DecimalElement element = new DecimalElement(1234.56789);
		
		// create a new number formatter and empty and different patterns
		NumberFormatter nf = new NumberFormatter(null, false, true);
		
		// empty default pattern
		Assert.assertEquals("", nf.getPattern());
		// The default pattern rounds 1234.56789 to two digits, giving 1.234,57, while the stored
		// pattern stays empty.
		Assert.assertEquals("1.234,57", nf.format(element)); // format handles the empty pattern
		Assert.assertEquals("", nf.getPattern());
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
	
		// different input, but still empty result
		nf.setPattern("xxx");
		Assert.assertEquals("", nf.getPattern()); // can't accept
		Assert.assertEquals("1.234,57", nf.format(element)); // still the default pattern
		
		// same for integer
		NumberFormatter inf = new NumberFormatter(null, true, true);
		Assert .assertEquals("", inf.getPattern());
		// The integer default "#0" rounds 1234.56789 up and uses no grouping.
		Assert.assertEquals("1235", inf.format(element));
	    inf.setPattern("xxx");
	    Assert.assertEquals("", inf.getPattern());
	    Assert.assertEquals("#0", inf.getVisiblePattern());
	    Assert.assertEquals("1235", inf.format(element));
	    
	}
	
	/**
	 * Test method for changes of patterns in the custom format.
	 */
	@Test
	public void testSetPattern() {	

		// --- IO TEST ----------------------------------------------------------------------    
		NumberFormatter nf = new NumberFormatter(null, false, true);
		NumberFormatter inf = new NumberFormatter(null, true, true);
		DecimalElement element = new DecimalElement(1234.56789);
		IntegerElement iElement = new IntegerElement(1234567);
		
		Assert.assertEquals("1.234,57", nf.format(element));
		Assert.assertEquals("1234567", inf.format(iElement));
		
		// different languages
		Assert.assertEquals("", nf.getPattern());
		Assert.assertEquals("", nf.getLocale()); // default
		// The German expectations also rely on the default locale being German; this assertion
		// fails early when it is not.
		Assert.assertEquals("de", Locale.getDefault().getLanguage()); // sanity check
		
		nf.setLocale("EN");
		Assert.assertEquals("1,234.57", nf.format(element));
		Assert.assertEquals("#,##0.00", nf.getVisiblePattern());
		
		nf.setLocale("DE");
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
		Assert.assertEquals("1.234,57", nf.format(element));

		// different digits
		nf.setPattern("#,##0.00000");
		// The stored pattern keeps neutral notation, while the visible pattern swaps in the German
		// symbols.
		Assert.assertEquals("#.##0,00000", nf.getVisiblePattern());
		Assert.assertEquals("1.234,56789", nf.format(element));
		
		// different grouping
		nf.setPattern("#\u00A0##0,000|FR");
		// A pattern with a locale suffix is read in that locale's own symbols, so here the
		// non-breaking space groups and the comma separates decimals; 1234.56789 rounded to three
		// digits gives 1 234,568.
		Assert.assertEquals("#\u00A0##0,000|FR", nf.getPattern());
		Assert.assertEquals("#\u00A0##0,000", nf.getVisiblePattern());
		Assert.assertEquals("1\u00A0234,568", nf.format(element));
		
		// manual inputs
		nf.setLocale("");
		
		// Clearing the locale drops the suffix and rewrites the stored pattern in neutral
		// notation, with ',' for grouping and '.' for decimals.
		Assert.assertEquals("#,##0.000", nf.getPattern()); // locale removed from the pattern
		Assert.assertEquals("#.##0,000", nf.getVisiblePattern()); //Language "" uses the default language (DE)
		Assert.assertEquals("1.234,568", nf.format(element));
		
		// manual digits
		nf.setPattern("#0.000");
		Assert.assertEquals("#0,000", nf.getVisiblePattern());
		Assert.assertEquals("1234,568", nf.format(element));
		nf.setLocale("EN");
		Assert.assertEquals("#0.000", nf.getVisiblePattern());
		Assert.assertEquals("1234.568", nf.format(element));
		
		// special format examples
		
		// negative numbers
		DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
		format.applyPattern("#,##0.0#;(#,##0.0#)");
		// The pattern allows at most two fraction digits, so -1234.56789 rounds to 1.234,57, and
		// the second subpattern wraps negatives in parentheses.
		Assert.assertEquals("(1.234,57)", format.format(-1234.56789)); // negative number format of parent germany
		nf.setPattern("#,##0.0#;(#,##0.0#)");
		Assert.assertEquals( "#.##0,0#;(#.##0,0#)", nf.getVisiblePattern());
		Assert.assertEquals("(1.234,57)", nf.format(new DecimalElement(-1234.56789)));
		
		// percent value
		nf.setPattern("#0.0%");
		Assert.assertEquals("#0,0%", nf.getVisiblePattern());
		// The percent sign multiplies by 100, so 0.123 shows as 12,3%.
		Assert.assertEquals("12,3%", nf.format(new DecimalElement(0.123)));
		
		// currency
		nf.setPattern("#0.00¤");
		Assert.assertEquals("12,34¤", nf.format(new DecimalElement(12.34)));
		
		// switch to French grouping 
		nf.setPattern("#,##0");
		nf.setLocale("FR");
		// Setting a locale on a neutral pattern converts the grouping to that locale's separator
		// and appends the suffix.
		Assert.assertEquals("#\u00A0##0|FR", nf.getPattern());
		
		// integer (reading the pattern from the above float formatter)
		nf.setInteger(true);
		// Switching to integer keeps the locale and the pattern of the float formatter.
		Assert.assertEquals("FR", nf.getLocale());
		Assert.assertEquals("#\u00A0##0|FR", nf.getPattern());
		Assert.assertEquals("#\u00A0##0", nf.getVisiblePattern());
		
		
		Assert.assertEquals("", inf.getPattern());
		// save for the language
		inf.setLocale("EN");
		inf.editPattern("#,##0");
		Assert.assertEquals("#,##0|EN", inf.getPattern());
		Assert.assertEquals("1,234,567", inf.format(iElement));
		
		// worst case integer mismatch: a pattern from any other formatter
		inf.setPattern("#.##0,00|DE"); // any float format
		Assert.assertEquals("#.##0,00|DE", inf.getPattern());
		// An integer formatter accepts fraction digits from a float pattern, so 1234567 is shown
		// with ",00".
		Assert.assertEquals("1.234.567,00", inf.format(iElement));
		
		// no grouping and greater digits 
		inf.setPattern("###0");
		Assert.assertEquals("1234567", inf.format(iElement));
		inf.setLocale("EN");
		inf.editPattern("###0");
		// Redundant leading '#' characters are dropped, so "###0" is stored as "#0".
		Assert.assertEquals("#0|EN", inf.getPattern());
		Assert.assertEquals("1234567", inf.format(iElement));
		
		// now all is set again, the integer pattern
		inf.setLocale("");
		inf.setInteger(false);
		Assert.assertEquals("", inf.getLocale());
		// A non-empty pattern survives the switch back to float; only an empty pattern picks the
		// float default.
		Assert.assertEquals("#0", inf.getPattern());
		Assert.assertEquals("#0", inf.getVisiblePattern());
		
		// tricky case 2: from integer to float
		inf = new NumberFormatter(null, true, true); // is default
		// default
		Assert.assertEquals("", inf.getLocale());
		Assert.assertEquals("", inf.getPattern());
		Assert.assertEquals("#0", inf.getVisiblePattern());
		// floats setting
		inf.setInteger(false);
		Assert.assertEquals("", inf.getPattern());
		// The empty pattern is kept across the switch, so the visible default follows the new
		// type.
		Assert.assertEquals("#.##0,00", inf.getVisiblePattern());	
	}
	
	/**
	 * Test the behavior of the formatter on custom pattern and parents.
	 */
	@Test
	public void testParentFormat() {
		// create a numberformatter
		NumberFormatter nf = new NumberFormatter(null, false, true);
		NumberFormatter parent = new NumberFormatter(null, false, true);
		nf.setParent(parent);
		Assert.assertEquals("", nf.getPattern()); // default from cell
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
		parent.setPattern("#,##0"); // change the parent
		Assert.assertEquals("#.##0", parent.getVisiblePattern());
		Assert.assertEquals("", nf.getPattern()); // parent in de
		// With an empty own pattern the visible pattern follows the parent instead of the built-in
		// default.
		Assert.assertEquals("#.##0", nf.getVisiblePattern());
		
		// edit a custom pattern from the parent: non-default
		nf.editPattern("#.000");
		// editPattern reads the visible, localized notation and stores the neutral form, so German
		// "#.000" is kept as "#,000".
		Assert.assertEquals("#,000", nf.getPattern());
		Assert.assertFalse(nf.isDefaultPattern());
		Assert.assertEquals("#.000", nf.getVisiblePattern());
		// edit format like the parent should set the pattern to ""
		nf.editPattern("#.##0");
		// Entering the pattern the parent already shows resets the own pattern to empty, so later
		// changes to the parent show through again.
		Assert.assertEquals("", nf.getPattern());
		Assert.assertTrue(nf.isDefaultPattern());
		Assert.assertEquals("#.##0", nf.getVisiblePattern());
			
		// custom pattern
		nf.editPattern("#.000");
		Assert.assertEquals("#,000", nf.getPattern());
		Assert.assertFalse(nf.isDefaultPattern());
		Assert.assertEquals("#.000", nf.getVisiblePattern());
		// default
		nf.editPattern("");
		Assert.assertEquals("", nf.getPattern());
		Assert.assertTrue(nf.isDefaultPattern());
		Assert.assertEquals("#.##0", nf.getVisiblePattern());
		
	}
	
	/**
	 * Test whether default formats are interpreted when put into entry formatters.
	 */
	@Test
	public void testDefaultFormat() {
		NumberFormatter nf = new NumberFormatter(null, false, true);

		// empty default
		Assert.assertEquals("", nf.getPattern());
		Assert.assertTrue(nf.isDefaultPattern());
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());     // because of the language (DE)
		// default with the correct language set
		nf.editPattern("#.##0");
		Assert.assertEquals("#.##0", nf.getVisiblePattern());
		Assert.assertFalse(nf.isDefaultPattern());
		// same as default
		nf.editPattern("#.##0,00");
		// Entering the default visible pattern is stored as empty, so isDefaultPattern becomes
		// true and the default keeps following the language.
		Assert.assertEquals("", nf.getPattern());
		Assert.assertTrue(nf.isDefaultPattern());
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
		
		// custom pattern
		nf.editPattern("#.000");
		Assert.assertEquals("#,000", nf.getPattern());
		Assert.assertFalse(nf.isDefaultPattern());
		Assert.assertEquals("#.000", nf.getVisiblePattern());
		// default
		nf.editPattern("");
		Assert.assertEquals("", nf.getPattern());
		Assert.assertTrue(nf.isDefaultPattern());
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
	}
	
	/**
	 * Test for using the older format by using the setter method {@link NumberFormatter#setOldPattern(String)}.
	 */
	@Test
	public void testSetOldNumberFormat() {
		// IO
		// create a numberformatter
		NumberFormatter nf = new NumberFormatter(null, false, true);
		NumberFormatter inf = new NumberFormatter(null, true, true);
		
		// base values
		DecimalElement element = new DecimalElement(1234.56789);
		IntegerElement iElement = new IntegerElement(1234567);
		
		// test formatter
		Assert.assertEquals("1.234,57", nf.format(element));
		Assert.assertEquals("1234567", inf.format(iElement));
		Assert.assertEquals("", nf.getPattern());
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
		
		// English with 2 digits
		nf.setOldPattern("2,EN"); // 2 is the number of fraction digits
		// The old form is a comma-separated list of a fraction digit count, a language and "not
		// grouped"; the order of the parts is not fixed, as a later case shows.
		Assert.assertEquals("#,##0.00", nf.getVisiblePattern());
		// integer
		inf.setOldPattern("EN");
		Assert.assertEquals("#,##0", inf.getVisiblePattern());
		
		Assert.assertEquals("1,234.57", nf.format(element));
		Assert.assertEquals("1,234,567", inf.format(iElement));
		
		// German with 5 digits
		nf.setOldPattern("5,DE");
		Assert.assertEquals("#.##0,00000", nf.getVisiblePattern());
		// integer with digit 2
		inf.setOldPattern("2,DE");
		// A digit count gives even an integer formatter fraction digits, so 1234567 prints as
		// 1.234.567,00.
		Assert.assertEquals("#.##0,00", inf.getVisiblePattern());
		
		Assert.assertEquals("1.234,56789", nf.format(element));
		Assert.assertEquals("1.234.567,00", inf.format(iElement));
		
		// no group and digits
		nf.setOldPattern("3,not grouped");
		Assert.assertEquals("###0,000", nf.getVisiblePattern());
		inf.setOldPattern("not grouped");
		Assert.assertEquals("#0", inf.getVisiblePattern());
				
		Assert.assertEquals("1234,568", nf.format(element));
		Assert.assertEquals("1234567", inf.format(iElement));
		
		// no grouping and digit
		nf.setOldPattern("1,EN,not grouped");
		Assert.assertEquals("###0.0", nf.getVisiblePattern());
		inf.setOldPattern("EN,not grouped");
		Assert.assertEquals("#0", inf.getVisiblePattern());
						
		Assert.assertEquals("1234.6", nf.format(element));
		Assert.assertEquals("1234567", inf.format(iElement));
		
		// no digits
		nf.setOldPattern("0,EN");
		Assert.assertEquals("#,##0", nf.getVisiblePattern());
		inf.setOldPattern("EN");
		Assert.assertEquals("#,##0", inf.getVisiblePattern());
						
		// Zero fraction digits round 1234.56789 up to 1,235.
		Assert.assertEquals("1,235", nf.format(element));
		Assert.assertEquals("1,234,567", inf.format(iElement));
		
		// no locale
		nf.setOldPattern("1");
		Assert.assertEquals("#.##0,0", nf.getVisiblePattern());
		inf.setOldPattern("1");
		Assert.assertEquals("#.##0,0", nf.getVisiblePattern());
								
		Assert.assertEquals("1.234,6", nf.format(element));
		Assert.assertEquals("1.234.567,0", inf.format(iElement));
		
		// no locale
		nf.setOldPattern("0");
		Assert.assertEquals("#.##0,0", nf.getVisiblePattern());
		inf.setOldPattern("0");
		Assert.assertEquals("#.##0,0", inf.getVisiblePattern());
										
		Assert.assertEquals("1.234,6", nf.format(element));
		Assert.assertEquals("1.234.567,0", inf.format(iElement));
		
		// rounded values
		// no grouping
		nf.setOldPattern("0,not grouped");
		inf.setOldPattern("0,not grouped");
		Assert.assertEquals("#0", nf.getVisiblePattern());
		Assert.assertEquals("#0", inf.getVisiblePattern());
												
		Assert.assertEquals("1235", nf.format(element));
		Assert.assertEquals("1234567", inf.format(iElement));
		
		// language and no grouping
		nf.setOldPattern("0,not grouped,EN");
		inf.setOldPattern("0,not grouped,EN");
		Assert.assertEquals("#0", nf.getVisiblePattern());
		Assert.assertEquals("#0", inf.getVisiblePattern());
														
		Assert.assertEquals("1235", nf.format(element));
		Assert.assertEquals("1234567", inf.format(iElement));	
	}
		
	/**
	 * Test for results of the method {@link NumberFormatter#format(Element)}.
	 */
	@Test
	public void testFormat() {
		// --- COMPILE TEST ---------------------------------------------------------------- 
		// create a numberformatter
		NumberFormatter nf = new NumberFormatter(null, false, true);
				
		DecimalElement e1 = new DecimalElement(1234.56789);
		DecimalElement e2 = new DecimalElement(1234.0);
				
		// change the default
		Assert.assertEquals("", nf.getPattern());
		Assert.assertEquals("1.234,57", nf.format(e1));
		Assert.assertEquals("1.234,00", nf.format(e2));
		
		// english format
		nf.setPattern("#,##0.00|EN");
		Assert.assertEquals("1,234.57", nf.format(e1));
		Assert.assertEquals("1,234.00", nf.format(e2));
		
		// no grouping 
		nf.setPattern("#0,00000|DE");
		// With the DE suffix the pattern above is written in German notation, where the comma is
		// the decimal separator.
		Assert.assertEquals("1234,56789", nf.format(e1));
		Assert.assertEquals("1234,00000", nf.format(e2));
		
		nf.setPattern("#.##0|DE");
		Assert.assertEquals("1.235", nf.format(e1));
		Assert.assertEquals("1.234", nf.format(e2));
		
		DecimalElement e3 = new DecimalElement(0.00123456789);
		// digit edge testing
		nf.setPattern("#,##0.0000000000000|EN");
		Assert.assertEquals("1,234.5678900000000", nf.format(e1));
		Assert.assertEquals("1,234.0000000000000", nf.format(e2));
		// Thirteen fraction digits pad with zeros, so 0.00123456789 becomes 0.0012345678900.
		Assert.assertEquals("0.0012345678900", nf.format(e3));
		
		// digit edge testing
		nf.setPattern("#0,0000000000000|DE");
		Assert.assertEquals("1234,5678900000000", nf.format(e1));
		Assert.assertEquals("1234,0000000000000", nf.format(e2));
		Assert.assertEquals("0,0012345678900", nf.format(e3));
	}
	
	/**
	 * Test for inputs with the {@link NumberFormatter#parse(String)}.
	 */
	@Test
	public void testInput() {
		// create a numberformatter
		NumberFormatter nf = new NumberFormatter(null, false, true);
		
		Assert.assertEquals("#.##0,00", nf.getVisiblePattern());
		
		// simple parse test
		Object parsed = nf.parse("1000000");
		// Whole numbers parse to a Long, so the expected value must be a long literal to be equal.
		Assert.assertEquals(1000000L, parsed);
		
		// parse a big input with default pattern
		parsed = nf.parse("1.000.000");
		// German grouping dots are accepted in the input.
		Assert.assertEquals(1000000L, parsed);
		
		// robustness test for input
		parsed = nf.parse(" 1.000.000 ");
		// Surrounding spaces are ignored.
		Assert.assertEquals(1000000L, parsed);
		
	}

}
