/*
 * Integer base type. adaptValue turns true and dates into numbers, and createEntryElement wraps
 * the result in a new IntegerElement, reusing an existing one. isOfType accepts null, an
 * IntegerElement, or any entry whose trimmed text parses as an int. isRequiredType accepts only
 * null or an IntegerElement.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;
import java.util.Date;

public class IntegerTypeDefinition extends TypeDefinition implements INumericTypeDefinition {
    
    public IntegerTypeDefinition() {
        super();
        setName("Integer");
    }
    
    @Override
    public boolean isBaseType() {
        return true;
    }

    @Override
    public boolean isOfType(IFieldEntry element) {
        if(element == null || element instanceof IntegerElement) {
            return true;
        }
        else {
            try {
                // The entry's toString decides here, not getValue. "12.0" fails because parseInt
                // accepts no fraction.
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
        return element == null || element instanceof IntegerElement;
    }
    
    @Override
    public Type getElementType() {
        return Integer.class;
    }
    
    @Override
    public IFieldEntry getDefaultValue() {
        return IntegerElement.DEFAULT;
    }
    
    @Override
    protected IFieldEntry createEntryElement(Object i) {
        if (i instanceof IntegerElement) {
            return (IntegerElement)i;
        }
        else {
            return new IntegerElement(i);
        }
    }
    
    @Override
    public IFieldEntry adaptValue(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        // false is not mapped to 0 here; it reaches the IntegerElement constructor as a Boolean.
        if (value instanceof Boolean && ((Boolean)value).booleanValue()) {
            return createEntryElement(1);
        }
        if (value instanceof Date) {
            // Long division gives whole days since the epoch, e.g. 172,800,000 ms gives 2.
            return createEntryElement(((Date)value).getTime() / (24 * 60 * 60 * 1000)); // in Tagen
        }
        return createEntryElement(value);
    }
    
}
