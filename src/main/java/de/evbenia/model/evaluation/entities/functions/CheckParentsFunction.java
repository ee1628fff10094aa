/*
 * Boolean rule function that, for each element holding a typed element, searches its 'parent'
 * relations upward. It looks for a chain in which every parent passes the first operand and which
 * ends either at a node passing the optional second operand or at a node with no parents.
 * evaluateFunction prepares the 'parent' property of the base type and a visited set, and
 * checkParents performs the recursive depth-first search.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Boolean function to test if an activity has related elements which are
 * evaluated as <code>true</code> with a given boolean condition.
 */
public class CheckParentsFunction extends AbstractBooleanFunction {

	/**
	 * Creates an instance which is represented by the given function type.
	 */
	public CheckParentsFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// Operand 0 is the condition each parent must meet and operand 1 the optional stop
		// condition; more operands are rejected.
		if (index>1)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		Set<TypedElement> set = new HashSet<TypedElement>();
		// Without a 'parent' property on the base type nothing can be walked, so the result list
		// is empty.
		PropertyDefinition pd =(baseTd!=null?baseTd.getPropDef("parent"):null);
		if (pd==null) return results;
		for (IElement element : elements) {
			Object value = element.getValue();
			// Elements not holding a TypedElement get no entry, so the results can be shorter than
			// the input.
			if (value instanceof TypedElement) {
				TypedElement te = (TypedElement)value;
				// The visited set is reset for each start element so that earlier searches do not
				// block later ones.
				set.clear();
				results.add(new BooleanElement(checkParents(te, pd, set, ctx)));
			}
		}
		return results;
	}

	private boolean checkParents(TypedElement te,PropertyDefinition pd,Set<TypedElement> set,EvaluationContext ctx) throws EvaluationException {
		// A node already visited answers false, which stops cycles and explores each node at most
		// once per start element.
		if (te==null || set.contains(te)) return false;
		try {
			set.add(te);
			// The stop condition is tested on the node itself, the start element included, before
			// its parents are looked at.
			if (operands.size()>1) {
				EvaluationResultSegment element = new EvaluationResultSegment(te);
				List<IElement> result = Evaluator.evaluateElement(element, operands.get(1),ctx);
				for (IElement bool : result) {
					if (bool.getBooleanValue()) return true;
				}
			}
			List<TypedElement> list = PropertyHandler.getRelatedAsList(te, pd);
			// A node with no parents ends a valid chain: if A has parent B, B has parent C, and C
			// has none, then A yields true when B and C pass operand 0.
			if (list.isEmpty()) return true;
			for (TypedElement parent : list) {
				EvaluationResultSegment element = new EvaluationResultSegment(parent);
				List<IElement> result = Evaluator.evaluateElement(element, operands.get(0),ctx);
				for (IElement bool : result) {
					if (!bool.getBooleanValue()) continue;
					if (checkParents(parent,pd,set,ctx)) return true;
				}
			}
		} catch (InvalidArgumentException e) { // Ignore this for that method...
		}
		return false;
	}
}
