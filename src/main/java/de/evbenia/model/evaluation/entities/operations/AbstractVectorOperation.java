package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.ArrayList;
import java.util.List;

/** Abstract basis for all operations with multiple parameters/operands,
 * e.g. additive or and-operation. So that the results of the operands itself are a vector List<IElement>
 * the operation to be performed simply gets the list and iterates over its elements.
 * This base class makes sure that the input record number decides about the record count of the resulting records.
 * In case there's no record, the operation is evaluated once without an input element. */
public abstract class AbstractVectorOperation extends MultiOperand {

	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		// The filter runs on the full vector after every record is evaluated.
		return applyFilter(evaluateVector(elements, ctx), ctx);
	}


	/** Evaluates this vector operation for each record in the given list.
	 * @param elements	list of input elements
	 * @param ctx	current evaluation context
	 * @return evaluated results
	 * @throws EvaluationException	in case of a failure during evaluation */
	private List<IElement> evaluateVector(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();

		// One result per input record. An empty input still yields exactly one result, evaluated
		// with a null element.
		if (!(elements.isEmpty())) {
			for (IElement ele : elements)
				results.add(evaluateOneElement(ele, ctx));

		} else
			results.add(evaluateOneElement(null, ctx));

		return results;
	}


	/** Evaluates this operation for one element, this operation can affect.
	 * @param element	current element
	 * @param ctx	current evaluation context
	 * @return evaluated results
	 * @throws EvaluationException	in case of a failure during evaluation */
	protected IElement evaluateOneElement(IElement element, EvaluationContext ctx) throws EvaluationException {
		// Operands see only this one record, which may be null.
		List<IElement> list = new ArrayList<IElement>();
		list.add(element);
		IElement result = evaluateOperation(evaluateParameters(list, ctx), ctx);

		// A result segment input is wrapped so the result keeps its link to the input record.
		if (element instanceof EvaluationResultSegment) {
			EvaluationResultSegment ers = (EvaluationResultSegment)element;

			return new EvaluationResultSegment(ers, this, result);

		} else
			return result;
	}


	/** Evaluates all parameters or operands.
	 * Override to change this method or the whole process.
	 * The default is to take only the root element from each operand's vector and consider all operands as one vectorial item.
	 * @param elements	current list of input elements
	 * @param ctx	current evaluation context
	 * @return evaluated results for each parameter
	 * @throws EvaluationException	in case of a failure during evaluation */
	protected List<IElement> evaluateParameters(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		// Yields one entry per operand, index-aligned with operators; subclasses read
		// elements.get(i) together with operators.get(i).
		ArrayList<IElement> results = new ArrayList<IElement>();

		for (IOperand operand : operands) {
			final List<IElement> result2 = operand.evaluate(elements, ctx);
			addResults(results, result2);
		}

		return results;
	}


	/** Evaluates the operation for the given input elements.
	 * @param elements	list of input elements
	 * @param ctx	current evaluation context
	 * @return evaluated result
	 * @throws EvaluationException	in case of a failure during evaluation */
	protected abstract IElement evaluateOperation(List<IElement> elements, EvaluationContext ctx) throws EvaluationException;


	/** Adds the elements to the result list.
	 * Overwrite to add only special results from result2-list.
	 * @param results
	 * @param result2 */
	protected void addResults(ArrayList<IElement> results, List<IElement> result2) {
		// by default take only the root element from the vector
		// of each parameter and assume this parameter as one item of the vector
		results.add(result2.isEmpty() ? null : result2.get(0));
	}
}
