/*
 * Chooses a formatter for a property or operand, checks whether a given formatter fits an
 * operand's result type, and turns lists of elements into text. A property definition's own
 * formatter takes precedence; otherwise the operand's date or numeric type decides, with the
 * shared to-string formatter as the fallback.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates formatters for {@link IOperand} instances e.g. the
 * base property of a statement.
 */
public class FormatterFactory {
    public static final String SEP = ", ";
    public static final ToStringFormatter DEFAULT = new ToStringFormatter(null);
    
    public static IEvalResultFormatter getFormatter(PropertyDefinition pd) {
        return pd != null ? pd.getFormatter() : DEFAULT;
    }
    
    public static IEvalResultFormatter getFormatter(IOperand path) {
        // A null path ends the same way as a path without property: at the to-string default.
        PropertyDefinition pd = path != null ? path.getResultingPropDef() : null;
        if (pd != null) {
            return pd.getFormatter();
        }
        IEvalResultFormatter formatter;
        if (path!=null && path.isDateType()) {
            formatter = DateFormatter.getDefault();
        }
        else if (path!=null && path.isNumericType()) {
            // A new NumberFormatter on each call, flagged as integer only when the resulting type
            // is an IntegerTypeDefinition.
            formatter = new NumberFormatter(null, path.getResultingType() instanceof IntegerTypeDefinition, false);
        }
        else {
            formatter = FormatterFactory.DEFAULT;
        }
        return formatter;
    }

    public static boolean isValidFormatter(IEvalResultFormatter formatter, IOperand path) {
        PropertyDefinition pd = path != null ? path.getResultingPropDef() : null;
        // Checked first: a property with a value list needs a to-string formatter even when its
        // type is date or numeric.
        if (pd != null && pd.hasValues()) {
            return formatter instanceof ToStringFormatter;
        }
        if (path!=null && path.isDateType()) {
            return formatter instanceof DateFormatter;
        }
        if (path!=null && path.isNumericType()) {
            return formatter instanceof NumberFormatter;
        }
        return formatter instanceof ToStringFormatter;
    }
    
    public static List<String> formatText(List<? extends IElement> list, IEvalResultFormatter formatter) {
        List<String> texts = new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                IElement element = list.get(i);
                // A null formatter falls back to each element's own string value; a null list
                // gives an empty list.
                texts.add(formatter != null ? formatter.format(element) : element.getStringValue());
            }
        }
        return texts;
    }
}
