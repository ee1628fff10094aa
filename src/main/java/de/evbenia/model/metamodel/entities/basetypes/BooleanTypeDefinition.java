/*
 * Boolean base type of the metamodel. adaptValue turns any incoming object into a BooleanElement
 * through createEntryElement, and returns BooleanElement.DEFAULT for null. isOfType is looser than
 * isRequiredType: it also accepts a StringElement whose value reads "true" or "false", while
 * isRequiredType demands an actual BooleanElement or null.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

public class BooleanTypeDefinition extends TypeDefinition {
    
    public BooleanTypeDefinition() {
        super();
        setName("Boolean");
    }
    
    @Override
    public boolean isBaseType() {
        return true;
    }
    
    @Override
    public boolean isOfType(IFieldEntry element) {
        // Null counts as matching, so an unset field passes the type check.
        if(element == null || element instanceof BooleanElement) {
            return true;
        }
        if(!(element instanceof StringElement)) {
            return false;
        }
        // Lowercasing makes the test case-insensitive, so "TRUE" and "False" both match, while
        // "yes" or "1" do not.
        if("true".equals(element.getValue().toString().toLowerCase()) || "false".equals(element.getValue().toString().toLowerCase())) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean isRequiredType(IFieldEntry element) {
        return element == null || element instanceof BooleanElement;
    }
    
    @Override
    public Type getElementType() {
        return Boolean.class;
    }
    
    @Override
    public IFieldEntry getDefaultValue() {
        return BooleanElement.DEFAULT;
    }
    
    @Override
    protected IFieldEntry createEntryElement(Object value) {
        if (value instanceof BooleanElement) {
            return (BooleanElement)value;
        }
        else
            return new BooleanElement(value);
    }
    
    @Override
    public IFieldEntry adaptValue(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        // Numbers are truncated to int before the zero test, so 0.5 becomes false and 2 becomes
        // true.
        if (value instanceof Number) {
            return createEntryElement(((Number)value).intValue() != 0);
        }
        if (value instanceof Boolean) {
            return createEntryElement(value);
        }
        // Remaining values are tried as numbers: whatever DecimalElement.parseNumber reads as
        // nonzero becomes true and zero becomes false. If parsing throws NumberFormatException,
        // the raw value is passed on to the BooleanElement constructor.
        try {
            double v = DecimalElement.parseNumber(value);
            return createEntryElement(v != 0 ? true : false);
        }
        catch (NumberFormatException nfe) {
            return createEntryElement(value);
        }
    }
    
}
