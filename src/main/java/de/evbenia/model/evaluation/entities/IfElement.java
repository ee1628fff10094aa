/*
 * Wraps an element together with the operand it came from. Type, value, string, default, equality
 * and ordering queries pass through to the wrapped element, so the wrapper can stand in for it.
 */
package de.evbenia.model.evaluation.entities;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;

public class IfElement implements IElement, IDataWrapper<IElement> {

    private IElement element;
    public final IOperand operand;
    
    public IfElement(IElement element, IOperand operand) {
        this.element = element;
        this.operand = operand;
    }
    
    @Override
    public TypeDefinition getType() {
        return element.getType();
    }

    @Override
    public IElement getElement() {
        return element;
    }

    @Override
    public Object getValue() {
        return element.getValue();
    }

    @Override
    public boolean getBooleanValue() {
        return element.getBooleanValue();
    }

    @Override
    public Number getNumberValue() {
        return element.getNumberValue();
    }

    @Override
    public boolean isIntegerType() {
        return element.isIntegerType();
    }

    @Override
    public String getStringValue() {
        IElement el = element;
        // Unwraps one more level when the inner element is itself a wrapper, so the string comes
        // from the data and not from that wrapper's own getStringValue.
        if (el instanceof IDataWrapper) {
            el = (IElement)((IDataWrapper<?>)element).getElement();
        } 
        return el.getStringValue();
    }

    @Override
    public boolean isDefault() {
        return element.isDefault();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IfElement)) {
            return false;
        }
        // Equality and hashCode look only at the wrapped element, so two wrappers over equal
        // elements are equal even when their operands differ.
        return element.equals(((IfElement) obj).element);
    }

    @Override
    public int hashCode() {
        return element.hashCode();
    }
    
    @Override
    public String toString() {
        return element.toString();
    }

    @Override
    public int compareTo(IElement o) {
        if (o instanceof IfElement) {
            // Unwraps the other side, so a comparison between two wrappers compares the underlying
            // elements.
            o = ((IfElement) o).element;
        }
        return element.compareTo(o);
    }
}
