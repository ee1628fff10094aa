/*
 * Returns the time of the most recent recorded change of a data object as a single date element,
 * read from the change history held by the environment's history component. The input segment
 * decides which properties count: for a segment of a non-base type, the property definitions of
 * the operands are used. For a base-type value, the property behind it is used, looked up on the
 * parent object. Without a typed element or matching history, the result is empty.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns the last modification of an {@link EvaluationResultSegment} datum.
 */
public class LastChangedFunction extends AbstractDateFunction {

    public LastChangedFunction(Functions tok) {
        super(tok);
    }

    /**
     * Every parameter must be present; their kind is not restricted here.
     */
    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        if (operand == null) {
            throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
        }
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        // Only the first input element is inspected.
        IElement element = elements.get(0);
        
        // determine the property definitions ...
        Set<PropertyDefinition> pds = new HashSet<>();
        if (element instanceof EvaluationResultSegment) {
            // go up to the property segment ...
            TypeDefinition td = ((EvaluationResultSegment) element).operand.getSegmentType();
            // If no operand names a property, the set stays empty and every property of the object
            // counts below.
            if (!td.isBaseType()) {
                // allow presence of property definitions
                for (IOperand op : operands) {
                    PropertyDefinition pd = op.getSegmentPropDef();
                    if (pd != null) {
                        pds.add(pd);
                    }
                }
            } else {
                // A base-type value is not an object itself, so the property that produced it is
                // kept and the changes are read on its parent segment. Without a parent or a
                // property, the result is empty.
                PropertyDefinition pd = ((EvaluationResultSegment) element).operand.getSegmentPropDef();
                element = ((EvaluationResultSegment) element).getParent();
                if (element == null || pd == null) {
                    return results;
                }
                pds.add(pd);
            }

            TypedElement te = ((EvaluationResultSegment) element).getTypedElement();
            if (te != null) {
                ModelHistoryManager mgr = (ModelHistoryManager) ctx.validationCtx.env.getComponent("HistoryManager");
                DataHistoryPersistor dPers = mgr.getDataHistoryPersistor();
                try {
                    // The history is keyed by type, then primary key, then property. A missing
                    // entry at the type or key level ends in the outer catch and gives an empty
                    // result.
                    Map<PropertyDefinition, List<DataRecord>> map = dPers.propChanges.get(te.getType()).get(te.pk);
                    long last = 0;
                    for (PropertyDefinition pd : map.keySet()) {
                        if (pds.isEmpty() || pds.contains(pd)) {
                            try {
                                List<DataRecord> list = map.get(pd);
                                // The last record in each list supplies that property's time, and
                                // the maximum over all selected properties wins; for example,
                                // times 100 and 250 give 250. A missing or empty list is skipped.
                                last = Math.max(last, list.get(list.size() - 1).modifier.time);
                            } catch (NullPointerException ex) {
                            }
                        }
                    }
                    // A time of 0 means no record was found, and no element is produced.
                    if (last != 0) {
                        results.add(new DateElement(Long.valueOf(last)));
                    }
                    return results;
                } catch (NullPointerException ex) {
                }
            }
        }
        return results;
    }

}
