/*
 * Tests DateFormatter's parsing, formatting and pattern handling, plus two checks of
 * SimpleDateFormat behaviour with zone text. Each test builds its own DateFormatter with a null
 * first argument, so the only state shared between tests is the static I18NMessages.language set
 * before each one. The pattern tests cover three paths: setPattern normalising the stored pattern,
 * editPattern collapsing a pattern equal to the inherited one back to "", and getVisiblePattern
 * falling back to a parent's pattern or to "D.M.Y".
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.elements.entities.DateElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class DateFormatTest {
    @Before
    public void startUp() {
        // Runs before every test so formatter defaults follow German conventions, day before month
        // with dots, regardless of what an earlier test changed.
        I18NMessages.language = "de";
    }
    
    @Test public void testFormat() {
        DateFormatter f = new DateFormatter(null, true);
        DateElement el = new DateElement(2013, 1, 22);
        assertEquals("22.1.2013", f.format(el));
    }
    
    @Test public void testInput() {
        DateFormatter f = new DateFormatter(null, true);
        // Every spelling below must reach this same instant: a two-digit year "02" is read as
        // 2002, and a leading zero in the month is accepted.
        long result1 = 1032732000000L;
        assertEquals(result1, f.parse("23.9.2002").getTime());
        assertEquals(result1, f.parse("23.9.02").getTime());
        assertEquals(result1, f.parse("23.09.2002").getTime());
        
        long result2 = -208918800000L;
        assertEquals(result2, f.parse("20.05.1963").getTime());
        // A two-digit year can also land in the past century: "63" must give 1963, not 2063.
        assertEquals(result2, f.parse("20.05.63").getTime());
        
        long result3 = 1397512800000L;
        assertEquals(result3, f.parse("15.4.2014").getTime());
        // Without a year the parser uses the current year, so the expected value is shifted from
        // 2014 by 365 days (31536000000 ms) per elapsed year.
        int years = Calendar.getInstance().get(Calendar.YEAR) - 2014;
        long result4 = result3 + years * 31536000000L;
        // Each 86400000 ms (one day) adds a 29 February passed since 2014: years > 1 covers 2016,
        // > 5 covers 2020, > 9 covers 2024. For example, in 2025 years is 11, so result4 is
        // result3 plus 11 × 365 days plus 3 days.
        if (years > 1) { result4 += 86400000; } //cope with leap years
        if (years > 5) { result4 += 86400000; }
        if (years > 9) { result4 += 86400000; }
        assertEquals(result4, f.parse("15.4.").getTime());
        // The trailing dot after the month is optional.
        assertEquals(result4, f.parse("15.4").getTime());
        // Compares the two parsed Date objects directly, so a year-less 29 February must resolve
        // exactly as when the current year is written out.
        assertEquals(f.parse("29.2." + (2014 + years)), f.parse("29.2.")); // in a leap year too
        
        // Changing the pattern changes the order in which parse reads the fields, so
        // month/day/year input gives the same instant as 15.4.2014.
        f.setPattern("M/D/Y");
        assertEquals(result3, f.parse("4/15/14").getTime());
    }
    
    @Test public void testPattern() {
        DateFormatter f = new DateFormatter(null, true);
        assertEquals("", f.getPattern());

        f.setPattern("MM/DD/YY");
        assertEquals("MM/DD/YY", f.getPattern());
        
        f.setPattern("hh:mm:ss");
        assertEquals("hh:mm:ss", f.getPattern());
        
        // setPattern wraps text it does not treat as fields in quotes: here the lowercase "dd:"
        // and "yyyy" are quoted while "mm" is left as a field.
        f.setPattern("dd:mm:yyyy");
        assertEquals("'dd:'mm:'yyyy'", f.getPattern());
        
        f.setPattern("date:DD.MM.YY 'time:'hh:mm:ss");
        assertEquals("'date:'DD.MM.YY 'time:'hh:mm:ss", f.getPattern());
        
        f.setPattern("date:DD.MM.YY Zeit:hh:mm:ss");
        assertEquals("'date:'DD.MM.YY 'Zeit:'hh:mm:ss", f.getPattern());
        
        // An unclosed quote is closed at the end of the stored pattern.
        f.setPattern("date:DD.MM.YY 'time:hh:mm:ss");
        assertEquals("'date:'DD.MM.YY 'time:hh:mm:ss'", f.getPattern());
        
        // An existing quoted section next to unquoted literal text is merged into one quoted run.
        f.setPattern("date:'(x)'DD.MM.YY 'time:hh:mm:ss");
        assertEquals("'date:(x)'DD.MM.YY 'time:hh:mm:ss'", f.getPattern());
    }
    
    @Test public void testParentFormat() {
        DateFormatter nf = new DateFormatter(null, true);
        DateFormatter parent = new DateFormatter(null, true);
        nf.setParent(parent);
        assertEquals("", nf.getPattern());
        assertEquals("D.M.Y", nf.getVisiblePattern());
        
        parent.setPattern("DD.MM.YYYY");
        assertEquals("DD.MM.YYYY", parent.getVisiblePattern());
        assertEquals("", nf.getPattern());
        assertEquals("DD.MM.YYYY", nf.getVisiblePattern());
        
        nf.editPattern("DD.MMM.YYYY");
        assertEquals("DD.MMM.YYYY", nf.getPattern());
        assertFalse(nf.isDefaultPattern());
        assertEquals("DD.MMM.YYYY", nf.getVisiblePattern());
        
        // editPattern with the same pattern as the parent's visible one stores "" again, so the
        // child keeps following the parent instead of a copy of it.
        nf.editPattern("DD.MM.YYYY");
        assertEquals("", nf.getPattern());
        assertTrue(nf.isDefaultPattern());
        assertEquals("DD.MM.YYYY", nf.getVisiblePattern());
        
        nf.editPattern("DD.MM.YY");
        assertEquals("DD.MM.YY", nf.getPattern());
        assertFalse(nf.isDefaultPattern());
        assertEquals("DD.MM.YY", nf.getVisiblePattern());
        
        nf.editPattern("");
        assertEquals("", nf.getPattern());
        assertTrue(nf.isDefaultPattern());
        assertEquals("DD.MM.YYYY", nf.getVisiblePattern());
    }
    
    @Test public void testDefaultFormat() {
        DateFormatter nf = new DateFormatter(null, true);
        assertEquals("", nf.getPattern());
        assertTrue(nf.isDefaultPattern());
        assertEquals("D.M.Y", nf.getVisiblePattern());
        
        nf.editPattern("DD.MM.YYYY");
        assertEquals("DD.MM.YYYY", nf.getVisiblePattern());
        assertFalse(nf.isDefaultPattern());
        
        // With no parent the comparison is against the built-in "D.M.Y", so editing to it also
        // resets to "".
        nf.editPattern("D.M.Y");
        assertEquals("", nf.getPattern());
        assertTrue(nf.isDefaultPattern());
        assertEquals("D.M.Y", nf.getVisiblePattern());

        nf.editPattern("DD.MM.YYYY");
        assertEquals("DD.MM.YYYY", nf.getPattern());
        assertFalse(nf.isDefaultPattern());
        assertEquals("DD.MM.YYYY", nf.getVisiblePattern());
        
        nf.editPattern("");
        assertEquals("", nf.getPattern());
        assertTrue(nf.isDefaultPattern());
        assertEquals("D.M.Y", nf.getVisiblePattern());
    }
    
    @Test public void testCopy() {
        DateFormatter f = new DateFormatter(null, true);
        f.setPattern("MM-DD-YYYY hh:mm:ss");
        assertEquals("MM-DD-YYYY hh:mm:ss", f.getPattern());
        
        DateFormatter copy = f.getCopy();
        assertEquals("MM-DD-YYYY hh:mm:ss", copy.getPattern());
        
        DateElement el = new DateElement(2013, 1, 22);
        // Two-letter fields are zero-padded, and a date-only element shows its time fields as
        // 00:00:00.
        assertEquals("01-22-2013 00:00:00", f.format(el));
        assertEquals("01-22-2013 00:00:00", copy.format(el));
    }
    
    @Test public void testDefault() {
        DateFormatter f = new DateFormatter(null, true);
        DateElement el = new DateElement(Integer.valueOf(0));
        //the default date is shown as empty string
        assertEquals("", f.format(el));
    }
    
    /**
     * Expects parsing with the JVM default locale to throw for the English month and zone names.
     * fail() raises an AssertionError, which the catch does not take, so a successful default
     * parse fails the test. The test therefore depends on a default locale other than English.
     */
    @Test public void testCEST() throws ParseException {
        SimpleDateFormat defltFormat = new SimpleDateFormat("d MMM yyyy HH:mm z");
        SimpleDateFormat usFormat = new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.US);
        
        String txt = "3 Oct 2012 12:02 CEST";
        long time = 0;
        try {
            time = defltFormat.parse(txt).getTime();
            fail("should throw exception");
        }
        catch(ParseException pex) {
            time = usFormat.parse(txt).getTime();
        }
        assertEquals(1349258520000L, time);

        txt = "07 Nov 2012 12:02 CET";
        time = 0;
        try {
            time = defltFormat.parse(txt).getTime();
            fail("should throw exception");
        }
        catch(ParseException pex) {
            time = usFormat.parse(txt).getTime();
        }
        assertEquals(1352286120000L, time);
    }
    
    @Test public void test0000() throws ParseException {
        // Create an instance of SimpleDateFormat used for formatting or parsing with the English locale.
        SimpleDateFormat defltFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

        // Specify the date as a string.
        String text = "Sun, 2 Oct 2011 19:41:04 0000";
        // Integer.parseInt throws NumberFormatException, ending the test, if the last four
        // characters are not digits.
        String zz = text.substring(text.length() - 4);
        Integer.parseInt(zz);
        
        char sign = text.charAt(text.length() - 5);
        // Without a sign, the "z" pattern cannot read the offset. The space before the digits is
        // dropped and replaced by " +", giving "... 19:41:04 +0000".
        if (sign != '+' && sign != '-') {
            text = text.substring(0, text.length() - 5) + " +" + zz;
        }
        assertEquals(1317584464000L, defltFormat.parse(text).getTime());
    }
}
