/*
 * JUnit tests fix how DateElement turns numbers, dates, text and other elements into a date, and
 * how it renders and compares dates. The assertions treat an int as a day count from 1.1.1970 and
 * a long as a millisecond timestamp. Raw millisecond values depend on the local time zone, so
 * several checks correct them with DateUtil.getOffset.
 */
package de.evbenia.model.elements.entities;

import static org.junit.Assert.*;

import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.evaluation.ParametricTestHelper;
import de.evbenia.model.evaluation.formatting.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class TestDateElement {

	ParametricTestHelper pm = new ParametricTestHelper();

	@Test
	public final void testConstructorConversions() throws ParseException {
		// NOTE actual offsets vary based on the local time zone
		Date today = new Date();
		Date deflt = new SimpleDateFormat("dd.MM.yyyy").parse("1.1.1970");
		Date jka = new SimpleDateFormat("dd.MM.yyyy").parse("23.09.2002");
		// Negating the zone offset at time zero is expected to give local midnight of 1.1.1970,
		// the date the reference parses to.
		assertEquals(deflt, new DateElement(-DateUtil.getOffset( 0)).getValue());
		assertEquals(today, new DateElement(today).getValue());
		assertEquals(today, new DateElement(today.getTime()).getValue());
		assertEquals(today, new DateElement((double) today.getTime()).getValue());
		assertEquals(jka, new DateElement(11953).getValue());
		// Zero, null and any text fall back to the same default date; text is not parsed even when
		// it holds a date.
		assertTrue(deflt.getTime() == new DateElement(0).getLongValue());
		assertTrue(deflt.getTime()== new DateElement(null).getLongValue());
		assertTrue(deflt.getTime()== new DateElement("any text incl. dates").getLongValue());
		long time = new DateElement(1970, 1, 1).getLongValue();
		assertTrue(0d == time + DateUtil.getOffset(time));
		assertEquals(jka, new DateElement(2002, 9, 23).getValue());
		// A boolean becomes day 0 or day 1, so true equals 2.1.1970.
		assertEquals(0d, new DateElement(new BooleanElement(false)).getNumberValue());
		assertEquals(1d, new DateElement(new BooleanElement(true)).getNumberValue());
		assertEquals(new DateElement(1970,1,2),new DateElement(new BooleanElement(true)));
		assertEquals(jka, new DateElement(new IntegerElement(11953)).getValue());
		// A decimal day count drops its fraction, so 11953.3 lands on the same day as 11953.
		assertEquals(jka, new DateElement(new DecimalElement(11953.3)).getValue());
	}

	@Test
	public void testValueConversions() {
		// The default date counts as false, renders as empty text and has number value 0.
		assertEquals(false, new DateElement(1970, 1, 1).getBooleanValue());
		assertEquals(true, new DateElement(2002, 9, 23).getBooleanValue());
		assertEquals(0d, new DateElement(1970, 1, 1).getNumberValue());
		assertEquals(11953d, new DateElement(2002, 9, 23).getNumberValue());
		assertEquals("", new DateElement(1970, 1, 1).getStringValue());
		assertEquals("23.9.2002", new DateElement(2002, 9, 23).getStringValue());
	}

	@Test
	public void testEqualsObject() {
		DateElement deflt1 = new DateElement(1970,1,1);
		DateElement deflt2 = new DateElement(0);
		assertTrue( deflt1.equals(deflt2));

		DateElement jka1 = new DateElement(2002, 9, 23);
		DateElement jka2 = new DateElement(11953);
		assertTrue(jka1.equals(jka2));
	}

	@Test
	public void testFormatting() {
		// The default date stays empty even with a pattern; doubled letters pad day and month to
		// two digits, and single letters do not.
		DateElement date = new DateElement(1970, 1, 1);
		date.formatter = new DateFormatter("DD.MM.YYYY", true);
		assertEquals("", date.getStringValue());
		
		date = new DateElement(2002, 9, 23);
		date.formatter = new DateFormatter("DD.MM.YYYY", true);
		assertEquals("23.09.2002", date.getStringValue());

		date = new DateElement(2002, 9, 23);
		date.formatter = new DateFormatter("D.M.Y", true);
		assertEquals("23.9.2002", date.getStringValue());

		date = new DateElement(2002, 9, 23);
		date.formatter = new DateFormatter("D.M.Y h:mm", true);
		assertEquals("23.9.2002 0:00", date.getStringValue());
		
		date = new DateElement(1032815100000L);
		date.formatter = new DateFormatter("D.M.Y h:mm", true);
		assertEquals("23.9.2002 23:05", date.getStringValue());
	}
	
	@Test
	public void testToday(){
		Calendar cal = Calendar.getInstance();
		// Calendar months start at 0 while DateElement months start at 1, hence the +1.
		DateElement today = new DateElement(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(today, new DateElement(DateUtil.today()));
	}
	
	@Test
	public void testTimeZones() {
		Calendar usaC= Calendar.getInstance(TimeZone.getTimeZone("GMT-5:00"));
		// Month index 2 is March, so both calendars hold midnight of 19.3.2016 in their own zones,
		// which are 13 hours apart.
		usaC.set(2016, 2, 19, 0, 0, 0);
		Calendar koreaC= Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		koreaC.set(2016, 2, 19, 0, 0, 0);
		

		DateElement usa = new DateElement(usaC.getTime().getTime());
		DateElement korea = new DateElement(koreaC.getTime().getTime());
		
		usa.formatter = new DateFormatter("D.M.Y", true);
		assertEquals("19.3.2016", usa.getStringValue());
		korea.formatter = new DateFormatter("D.M.Y", true);
		// The eastern midnight lies 13 hours earlier in absolute time, so it renders as 18.3 while
		// the western one renders as 19.3.
		assertEquals("18.3.2016", korea.getStringValue());

		// the same local midnight falls on different days in both time zones
		assertEquals(1L, usa.getNumberValue().intValue()-korea.getNumberValue().intValue());
	}
	
}
