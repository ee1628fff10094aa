package de.evbenia.model.elements.entities;

import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.Calendar;
import java.util.Date;

/**
 * Representation of an date-element. 
 * 
 * The internal representation of this class is a long value with milliseconds, satisfying 
 * the UTC time. Since none of the offsets for local times can be based on a multiple of 24 hours, 
 * the local offset is smoothened by removing it from the UTC long value and separately recalculating 
 * it for the calculation of the numeric value.
 * 
 * Only real dates, however, are represented by this value and the precision is reduced to days but 
 * the text representation is affected by the local time and can relevant localized date formats.
 * 
 */
public class DateElement implements IPrimitiveElement {
	
	/**
	 * Milliseconds since the epoch, in UTC.
	 */
	private long longvalue;
	
	/** reference to the modified date-formatter, that is created by parsing */
	public DateFormatter formatter;
	
	/** default date is January 1st 1970 */
	public final static DateElement DEFAULT = new DateElement(1970, 1, 1);
	
	/**
	 * Overloaded constructor.
	 * 
	 * @param value
	 * initial value
	 */
	public DateElement(Object value) {
		longvalue = DEFAULT.longvalue;
		
		if (value instanceof IEntryWrapper) {
			value = ((IEntryWrapper) value).getValue();
		}
		
		if (value instanceof Date) {
			longvalue = ((Date) value).getTime();
		}
		else if (value instanceof Long) {
			longvalue = (Long) value;
		}
		else if (value instanceof Double) {
			// A Double is taken as milliseconds, while other Numbers below are days: Double 5.0
			// gives 5 ms, Integer 5 gives 5 days. The Long and Double checks must stay before the
			// Number check.
			longvalue = ((Double) value).longValue();
		}
		else {
			// For null or an unrecognized type, l stays 0, so the result is the epoch shifted by
			// the local offset rather than DEFAULT.
			long l = 0;
			if (value instanceof Number) {
				// this can be used to accept integer values as result of date-calculations
				l = ((Number) value).longValue() * 24 * 3600 * 1000;
			}
			else {
				if (value instanceof IElement) {
					// ..or to copy date-values
					l = ((IElement) value).getNumberValue().longValue() * 24 * 3600 * 1000;
				}
			}
			// Removes the local offset, so the stored instant is local midnight. With an offset of
			// +1 h, day 1 gives 86,400,000 - 3,600,000 = 82,800,000 ms.
			longvalue = l - DateUtil.getOffset(l);
		}
	}

	/**
	 * Overloaded constructor.
	 * 
	 * Note: For user-specified dates the value is rounded to full hours.
	 * 
	 * @param year
	 * year
	 * 
	 * @param month
	 * month (for month=1 January is assumed)
	 * 
	 * @param day
	 * day
	 */
	public DateElement(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based. set() keeps the current milliseconds, which the rounding
		// below removes.
		cal.set(year, month-1, day, 0, 0, 0);
		
		longvalue = cal.getTimeInMillis();
		// Rounds to the nearest full hour, e.g. 3,600,437 ms becomes 3,600,000 ms.
		longvalue = Math.round(1.0 * longvalue / (1000 * 3600)) * 3600 * 1000;
	}
	
	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getDateType();
	}
	
	@Override
	public Object getValue() {
		return new Date(longvalue);
	}
	
	@Override
	public boolean getBooleanValue() {
		return !isDefault();
	}

	@Override
	public Number getNumberValue() {
		// Inverts the offset removal done for day numbers: the offset is added back and floored to
		// whole days since the epoch.
		return Math.floor(1.0 * (longvalue + DateUtil.getOffset(longvalue))/(1000 * 3600 * 24));
	}
	
	public long getLongValue() {
		return longvalue;
	}
	
	@Override
	public boolean isIntegerType() {
		return true;
	}

	@Override
	public boolean isDefault() {
		// within half a day of the epoch
		if (Math.abs(longvalue) < 12 * 3600 * 1000) {
			return true;
		}
		return false;
	}

	/**
	 * @return
	 * element presentation for model-XML
	 */
	public String getElementPresentation() {
		// All dates within half a day of the epoch serialize as "0".
		if (isDefault()) {
			return "0";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longvalue);
		return "date(" + cal.get(Calendar.YEAR) + ", " +
				(cal.get(Calendar.MONTH) + 1) + ", " +
				cal.get(Calendar.DAY_OF_MONTH) + ")";
	}

	@Override
	public String getStringValue() {
		if (isDefault()) {
			return "";
		}
		if (formatter!=null) {
			return formatter.format(this);
		}
		return toString();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DateElement)) {
			return false;
		}
		// Equality uses the formatted text, so two dates with different formatters may differ, and
		// all default dates are equal (empty text).
		return this.getStringValue().equals(((DateElement) obj).getStringValue());
	}
	
	@Override
	public int hashCode() {
		return getStringValue().hashCode();
	}
	
	@Override
	public int getCheckSum() {
		// Only the low 32 bits of the milliseconds are kept.
		return (int) longvalue;
	}

	@Override
	public int compareTo(IElement o) {
		if (o instanceof DateElement) {
			// Two dates are compared by raw milliseconds; any other element is compared by whole
			// day numbers.
			return this.longvalue < ((DateElement) o).longvalue? -1 : this.longvalue == ((DateElement) o).longvalue? 0 : 1;
		}
		// other elements are compared by the numeric value
		long ours = this.getNumberValue().longValue();
		long other = o.getNumberValue().longValue();
		
		return ours < other? -1 : ours == other? 0 : 1;
	}

	@Override
	public String toString() {
		return DateFormatter.getDefault().format(this);
	}
	
}
