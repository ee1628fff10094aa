/*
 * String base type. isOfType accepts only null or a StringElement, and the inherited
 * isRequiredType delegates to that check. The inherited adaptValue returns StringElement.DEFAULT
 * for null and otherwise calls createEntryElement.
 */
package de.evbenia.model.metamodel.entities.basetypes;

import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.lang.reflect.Type;

public class StringTypeDefinition extends TypeDefinition {
    
    public StringTypeDefinition() {
        super();
        setName("String");
    }
    
    @Override
    public boolean isBaseType() {
        return true;
    }
    
    @Override
    public boolean isOfType(IFieldEntry element) {
        return element == null || element instanceof StringElement;
    }
    
    @Override
    public Type getElementType() {
        return String.class;
    }
    
    @Override
    public IFieldEntry getDefaultValue() {
        return StringElement.DEFAULT;
    }
    
    /**
     * Wandelt Value Parameter in ein ElementEntry um.
     * @param value Eingangswert
     * @return IElementEntry
     */
    @Override
    protected IFieldEntry createEntryElement(Object value) {
        // Existing StringElements are reused as they are. Anything else, including other element
        // kinds, goes to the StringElement constructor.
        if (value instanceof StringElement) {
            return (StringElement)value;
        }
        else {
            return new StringElement(value);
        }
    }
    
}
