/*
 * Passes through only the elements that are evaluation result segments or typed elements and drops
 * all others, reporting the incoming base type as its own result type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the this evaluation function of the  rule language.
 *
 */
public class ThisFunction extends AbstractSequenceFunction {

	public ThisFunction(Functions token){
		super(token);
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) {
		// No operand is consulted; the result type is whatever base type was set before, possibly
		// null.
		return baseTd;
	}
	
	// keeps only evaluation result segments and typed elements
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<>();
		
		for(IElement op : elements){
			// Input order is kept, and input without any such elements yields an empty list.
			if(op instanceof EvaluationResultSegment || op instanceof TypedElement){
				results.add(op);
			}
		}	
		return results;
	}

}
