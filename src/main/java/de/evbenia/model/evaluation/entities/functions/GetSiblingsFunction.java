package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the OCL-like 'getSiblings' function.
 * The correct usage is '<id>.getSiblings(<id>.<parameter>)'.
 * The id has to be preceded by an alias.
 */
public class GetSiblingsFunction extends Function {

	/**
	 * Create an function by using a name token.
	 * @param token
	 */
	public GetSiblingsFunction(Functions token) {
		// The token names the function, and the base class keeps it.
		super(token);
	}
	
	/**
	 * The first parameter is the reference element and all other parameters
	 * are used as parameter.
	 */
	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
		//At least one paramater is needed
		if (operands.isEmpty()) {
			// Getting siblings without a path has no reference to compare against, so this is
			// rejected during validation.
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		}
		// The result has the same type as the input, because siblings are elements of the parent's
		// type.
		return baseTd;
	}
	
	/**
	 * Getting the siblings affects the whole result segment set. 
	 */
	@Override
	public boolean isCreatingResultSegment() {
		// Each match is wrapped in a new segment tied to the parent, so the result set is rebuilt.
		return true;
	}
	
	/**
	 * Collect sub-elements and check for a single one returning same parameters as the reference parent.
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// Only a result segment can act as the reference parent. With an empty input or a plain
		// element, the loop below adds nothing and an empty list is returned.
		EvaluationResultSegment parent = !elements.isEmpty() && elements.get(0) instanceof EvaluationResultSegment ? (EvaluationResultSegment)elements.get(0) :null;
		for (int i=0; i<operands.size(); i++) {
			IOperand path = !operands.isEmpty() ? operands.get(i) : null;
			if (parent != null && path != null) {
				try {
					TypeDefinition td = parent.getType();
					List<IElement> pathValues = Evaluator.evaluateElement(parent, path, ctx);
					// A path that yields nothing is compared through its type's default value.
					// Then an element without a value can still match a parent without one.
					IElement ref = !pathValues.isEmpty() ? pathValues.get(0) : (IElement)path.getResultingType().getDefaultValue();
					// Segments are unwrapped so that the raw element values are compared, not the
					// segment wrappers.
					if (ref instanceof EvaluationResultSegment) {
						ref = ((EvaluationResultSegment)ref).getElement();
					}
					List<IElement> candidates = new ArrayList<IElement>();
					// The first path picks candidates from all elements known for the parent's
					// type. Each later path only narrows the previous matches, so the order of the
					// paths matters.
					if (i==0) {
						for (TypedElement te : ctx.getTypeManager(td).getElements()) {
							candidates.add(te);
						}
					} else {
						candidates.addAll(results);
						results.clear();
					}
					for (IElement element : candidates) {
						pathValues = Evaluator.evaluateElement(element, path, ctx);
						IElement value = !pathValues.isEmpty() ? pathValues.get(0) : (IElement)path.getResultingType().getDefaultValue();
						if (value instanceof EvaluationResultSegment) {
							value = ((EvaluationResultSegment)value).getElement();
						}
						// Two null values count as equal. A non-null reference uses its own
						// equals.
						if ((ref == null && value == null) || (ref != null && ref.equals(value))) {
							// Intermediate matches stay bare so the next path can evaluate them.
							// Only the last path wraps matches in segments.
							if (i<operands.size()-1) {
								results.add(element);
							} else {
								results.add(new EvaluationResultSegment(parent, this, element));
							}
						}
					}
				}catch(Exception e) {
					// Any failure on one path empties all results. Later paths then have no
					// candidates to narrow.
					results.clear();
				}
			}
		}
		return results;
	}
	
}
