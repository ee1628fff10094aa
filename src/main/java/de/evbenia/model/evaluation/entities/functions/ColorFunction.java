/*
 * Rule function that evaluates all its operands into one list, turns that list into a color and
 * stores it as background color of each element's line context, or of the shared context. The
 * elements themselves are returned unchanged. The color is found by matching the first value's
 * upper-cased text against the names in RGB.COLORS. Failing that, one to three integer values are
 * used as red, green and blue components.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.constants.RGB;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Non boolean function for setting a color, given by name or by up to three
 * integer components, as background color of the evaluation context.
 */
public class ColorFunction extends AbstractListFunction {

	/**
	 * Generate an instance which is represented by the given function type.
	 */
	public ColorFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// Up to three operands are accepted, one per color component.
		if (index>2)
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		for (IOperand op : operands) {
			results.addAll(op.evaluate(elements, ctx));
		}
		RGB color = null;
		// With no values at all the color stays null.
		if (!results.isEmpty()) {
			String colorStr = results.get(0).getValue().toString().toUpperCase();
			for (RGB rgb : RGB.COLORS) {
				if (rgb.name.equals(colorStr)) {
					color = rgb;
					break;
				}
			}
			// Missing components are 0, so values 255 and 128 give RGB(255,128,0); if any value is
			// not an integer, or there are more than three values, the color remains null.
			if (color==null) {
				if (results.size()==1) {
					if (results.get(0).isIntegerType())
						color = new RGB(results.get(0).getNumberValue().intValue(), 0, 0);
				} else if (results.size()==2) {
					if (results.get(0).isIntegerType() && results.get(1).isIntegerType())
						color = new RGB(results.get(0).getNumberValue().intValue(), results.get(1).getNumberValue().intValue(), 0);
				} else if (results.size()==3) {
					if (results.get(0).isIntegerType() && results.get(1).isIntegerType() && results.get(2).isIntegerType())
						color = new RGB(results.get(0).getNumberValue().intValue(), results.get(1).getNumberValue().intValue(), results.get(2).getNumberValue().intValue());
				}
			}
		}
		// Each element's own line context takes precedence over the shared one, and a null color
		// is stored as well; with no elements, no context is touched.
		for (IElement el : elements) {
			EvaluationResultSegment element = el instanceof EvaluationResultSegment ? (EvaluationResultSegment)el : null;
			EvaluationContext lineCtx = ((element!=null) && (element.lineContext!=null))?element.lineContext:ctx;
			setColorInContext(color,lineCtx);
		}
		return elements;
	}

	/**
	 * Stores the given color as background color of the given context.
	 */
	protected void setColorInContext(RGB color,EvaluationContext ctx) {
		ctx.bgcolor = color;		
	}
}
