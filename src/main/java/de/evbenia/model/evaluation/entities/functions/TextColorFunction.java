package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.constants.RGB;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * An implementation of the text color evaluation function of the rule language.
 *
 */
public class TextColorFunction extends ColorFunction {

	public TextColorFunction(Functions token) {
		super(token);
	}

	@Override
	protected void setColorInContext(RGB color, EvaluationContext ctx){
		// Text colour is stored as the context's foreground colour; no other colour field is
		// touched.
		ctx.fgcolor = color;
	}
}
