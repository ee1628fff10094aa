/*
 * Defines a rule function that stands for a named user input. Validation takes the input's
 * category from a text first parameter and, if present, records the type of a value list in the
 * second parameter; a third parameter can label that list's elements. checkOperandType fills the
 * category and valueListType fields that the other methods read, so it has to run for the operands
 * before typing, navigation or evaluation. At evaluation the chosen value is looked up in the
 * context by that category, while getParameterValues builds the selectable values from the value
 * list.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.InputCategory;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code input}-function defines an input whose selected value is
 * returned in the {@code evaluateFunction} method.
 * The user input is represented by the {@link ParameterValue} class.
 */
public class InputFunction extends Function implements IParameterFunction {

    // for list inputs the category of the inputs (for inputs with the same name)
    private InputCategory category;
    // for list inputs the type of the value list operand
    private TypeDefinition valueListType;

    public InputFunction(Functions functions) {
        super(functions);
    }

    /**
     * Index 0 must be a text operand and yields the category, and index 1 only records the value
     * list type, which may be null. Index 2 is accepted without checks, and only indices above 2
     * are rejected.
     */
    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        if (index == 0) {
            if (!(operand instanceof TextOperand)) {
                throw new ValidationFailedException(ValidationError.TEXT_EXPECTED);
            }
            // A new category object replaces the old one on every check of the first operand;
            // getCategory and evaluateFunction both read this instance.
            this.category = new InputCategory(((TextOperand) operand).text);
        } else if (index == 1) {
            // check for a value list...
            valueListType = operand != null ? operand.getResultingType() : null;
        } else if (index > 2) {
            // there are too many parameters ...
            throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
        }
    }

    /**
     * Navigation in the third parameter starts at the value list type recorded in
     * checkOperandType, so index 1 must have been checked first. Index 0 and any other index keep
     * the caller's base type.
     */
    @Override
    public TypeDefinition getParameterBase(TypeDefinition baseTd, int index) {
        // checks on parameters ...
        if (index == 1) {
            // it's not allowed to navigate from the select list ...
            return null;
        } else if (index == 2) {
            return valueListType;
        }
        return baseTd;
    }

    /**
     * Makes the value list operand the parent of the label expression in the third parameter. With
     * fewer than two operands, and for every other index, the function itself is the parent.
     */
    @Override
    public IOperand getParameterParent(int index) {
        // the 3rd parameter is evaluated on the elements of the value list ...
        if (index == 2) {
            if (operands.size() > 1) {
                return operands.get(1);
            }

        }
        return this;
    }

    /**
     * The result type follows the value list: with a second operand it is that operand's resulting
     * type, otherwise a plain string. A null second operand means the expression is incomplete.
     */
    @Override
    protected TypeDefinition initializeType(ValidationContext validationContext) throws ValidationFailedException {
        if (operands.size() < 1) {
            throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
        }
        if (operands.size() > 1) {
            // it's a list ...
            IOperand op2 = operands.get(1);
            if (op2 == null) {
                throw new ValidationFailedException(ValidationError.NOT_COMPLETE);
            }
            return op2.getResultingType();
        }
        return BaseTypeFactory.getStringType();
    }

    @Override
    public PropertyDefinition getSegmentPropDef() {
        return null;
    }

    /**
     * The three segment checks classify the segmentType field by its type definition class;
     * getSegmentPropDef reports no property definition for an input.
     */
    @Override
    public boolean isNumericSegment() {
        return segmentType instanceof INumericTypeDefinition;
    }

    @Override
    public boolean isBooleanSegment() {
        return segmentType instanceof BooleanTypeDefinition;
    }

    @Override
    public boolean isDateSegment() {
        return segmentType instanceof DateTypeDefinition;
    }

    /**
     * The incoming elements are not used, and the result always holds exactly one element, taken
     * from the value selected for this category in the context.
     */
    @Override
    protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        IParameterValue selected = ctx.getSelectedValue(category);
        List<IElement> results = new ArrayList<>();
        // A value built by getParameterValues returns its list element itself rather than its
        // name. Any other selection is reduced to its name, and no selection gives an empty string
        // element.
        if (selected instanceof ParameterValue) {
            results.add(((ParameterValue)selected).element);
        }
        else {
            results.add(new StringElement(selected != null ? selected.getName() : ""));
        }
        return results;
    }

    /**
     * Marks the shared category as having a value list whenever a second operand exists; it is the
     * same instance evaluateFunction uses for the lookup.
     */
    @Override
    public IParameterCategory getCategory() {
        if (operands.size() > 1) {
            // it's a list in any case ...
            category.hasParameterValues = true;
        }
        return category;
    }

    /**
     * Returns null without a value list operand, without a context, or when evaluating the list or
     * a label throws. Otherwise it returns one value per list element, in list order.
     */
    @Override
    public List<IParameterValue> getParameterValues(EvaluationContext ctx) {
        if (operands.size() >= 2 && ctx != null) {
            List<IParameterValue> values = new ArrayList<>();
            try {
                // The value list is evaluated without a base element, independent of any
                // surrounding input elements.
                List<IElement> results = Evaluator.evaluateElements(null, operands.get(1), ctx);
                for (IElement element : results) {
                    ParameterValue value = new ParameterValue(element);
                    if (operands.size() >= 3) {
                        // The label expression runs on each single list element, and only its
                        // first result becomes the display value. An empty result leaves the
                        // element's own string as the name.
                        List<IElement> results2 = Evaluator.evaluateElement(element, operands.get(2), ctx);
                        if (!results2.isEmpty()) {
                            value.displayValue = results2.get(0);
                        }
                    }
                    values.add(value);
                }
                return values;
            } catch (EvaluationException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Represents a concrete value of an input/parameter chosen by the user ...
     */
    class ParameterValue implements IParameterValue {

        /**
         * The selectable element; it alone decides equality and the hash code.
         */
        private IElement element;
        /**
         * Optional label from the third parameter, shown by getName instead of the element's
         * string.
         */
        private IElement displayValue;

        public ParameterValue(IElement element) {
            this.element = element;
        }

        @Override
        public String getName() {
            if (displayValue != null) {
                return displayValue.getStringValue();
            } else {
                return element.getStringValue();
            }
        }

        /**
         * Two values are equal when their elements are equal or both null, whatever their labels.
         * Against any other type, Object's identity check applies. hashCode uses the same element,
         * so the two stay consistent.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof ParameterValue) {
                ParameterValue o = (ParameterValue) obj;
                return (element == null && o.element == null) || (element != null && element.equals(o.element));
            } else {
                return super.equals(obj);
            }
        }

        @Override
        public int hashCode() {
            return element == null ? 0 : element.hashCode();
        }
    }

}
