/*
 * Date base type. adaptValue normalises its input to a Number or Date, and createEntryElement
 * wraps it in a new DateElement; an existing DateElement passes through unchanged. isOfType
 * accepts null, a DateElement, or any entry whose trimmed toString parses as an int.
 * isRequiredType accepts only null or a DateElement.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeDefinition extends TypeDefinition implements INumericTypeDefinition {
    
    public DateTypeDefinition() {
        super();
        setName("Date");
    }
    
    @Override
    public boolean isBaseType() {
        return true;
    }
    
    @Override
    public boolean isOfType(IFieldEntry element) {
        if(element == null || element instanceof DateElement) {
            return true;
        }
        else {
            try {
                // Integer.parseInt rejects fractions and values outside the int range, so "12.5"
                // is not accepted as a date here.
                Integer.parseInt(element.toString().trim());
                return true;
            }
            catch (NumberFormatException nfe) {
                return false;
            }
        }
    }
    
    @Override
    public boolean isRequiredType(IFieldEntry element) {
        return element == null || element instanceof DateElement;
    }
    
    @Override
    public Type getElementType() {
        return Date.class;
    }
    
    @Override
    public IFieldEntry getDefaultValue() {
        return DateElement.DEFAULT;
    }
    
    @Override
    public boolean isDefaultValue(IFieldEntry element) {
        // Null and any non-DateElement value count as default; a DateElement decides for itself
        // through isDefault.
        if (element instanceof DateElement) {
            return ((DateElement)element).isDefault();
        }
        else {
            return true;
        }
    }
    
    @Override
    protected IFieldEntry createEntryElement(Object i) {
        if (i instanceof DateElement) {
            return (DateElement)i;
        }
        else {
            return new DateElement(i);
        }
    }
    
    @Override
    public IFieldEntry adaptValue(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        
        if (value instanceof DateElement) {
            return (DateElement)value;
        }
        if (value instanceof IElement) {
            // Other elements contribute their number value truncated to int, e.g. 12.7 becomes 12.
            value = Integer.valueOf(((IElement)value).getNumberValue().intValue());
        }
        else if (!(value instanceof Number) && !(value instanceof Date)) {
            // Any other object is parsed as a double from its text. Unparseable text becomes 0, so
            // "abc" yields a DateElement built from 0 rather than an error.
            try {
                value = Double.parseDouble(value.toString());
            }
            catch (NumberFormatException nfe) {
                value = Integer.valueOf(0);
            }
        }
        
        return createEntryElement(value);
    }
    
}
