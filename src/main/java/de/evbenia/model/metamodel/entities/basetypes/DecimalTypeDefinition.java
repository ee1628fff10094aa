/*
 * Decimal base type, reported as Double. adaptValue maps true and dates to numbers before
 * createEntryElement wraps them in a DecimalElement; an existing DecimalElement is reused.
 * isOfType accepts any entry whose value parses as a double, whereas isRequiredType insists on
 * null or a DecimalElement.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;
import java.util.Date;

public class DecimalTypeDefinition extends TypeDefinition implements INumericTypeDefinition {
    
    public DecimalTypeDefinition() {
        super();
        setName("Decimal");
    }

    @Override
    public boolean isBaseType() {
        return true;
    }
    
    @Override
    public boolean isOfType(IFieldEntry element) {
        if(element == null || element instanceof DecimalElement) {
            return true;
        }
        else {
            try {
                // Double.parseDouble also takes forms such as "1e3" or " 2.5 ", so such strings
                // count as decimal.
                Double.parseDouble(element.getValue().toString());
                return true;
            }
            catch (NumberFormatException nfe) {
                return false;
            }
        }
    }
    
    @Override
    public boolean isRequiredType(IFieldEntry element) {
        return element == null || element instanceof DecimalElement;
    }
    
    @Override
    public Type getElementType() {
        return Double.class;
    }
    
    @Override
    public IFieldEntry getDefaultValue() {
        return DecimalElement.DEFAULT;
    }
    
    @Override
    protected IFieldEntry createEntryElement(Object value) {
        if (value instanceof DecimalElement) {
            return (DecimalElement)value;
        }
        return new DecimalElement(value);
    }
    
    @Override
    public IFieldEntry adaptValue(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        // Only true maps to 1; false falls through and reaches the DecimalElement constructor as a
        // Boolean.
        if (value instanceof Boolean && ((Boolean)value).booleanValue()) {
            return createEntryElement(1);
        }
        if (value instanceof Date) {
            // Milliseconds since the epoch are integer-divided by 86,400,000 to give whole days;
            // 1.5 days of milliseconds yields 1.
            return createEntryElement(((Date)value).getTime() / (24 * 60 * 60 * 1000)); // in Tagen
        }
        return createEntryElement(value);
    }
    
}
