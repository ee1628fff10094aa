/*
 * Applies a regular expression to texts and builds one string for each text whose start matches.
 * Operand 0 supplies the texts, operand 1 the expression, and later number or text operands define
 * how each output string is assembled. Texts that do not match produce nothing, so the result can
 * be shorter than the text list.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements the pattern function:
 * - The regular expression is matched at the start of each input string.
 * - Without further parameters the whole match is returned.
 * - Otherwise the output is built from the given group numbers and literal texts.
 */
public class PatternFunction extends AbstractStringFunction {

	public PatternFunction(Functions token) {
		super(token);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		if (operands.size() < 2){
			return results;
		}
		List<IElement> texts = operands.get(0).evaluate(elements, ctx);
		if (texts.isEmpty()){
			return results;
		}
		List<IElement> patterns = operands.get(1).evaluate(elements, ctx);
		// Only the first pattern value is used; with none, the empty expression is compiled.
		String patternString = ( ! patterns.isEmpty())?
				patterns.get(0).getValue().toString(): "";
		List<IOperand> groups = new ArrayList<IOperand>();
		// Later operands of any other kind are dropped here and add nothing to the output.
		for (int i=2; i < operands.size(); i++){
			if (operands.get(i) instanceof NumberOperand || operands.get(i) instanceof TextOperand){
				groups.add(operands.get(i));
			}
		}
		Pattern pattern = null;
		try{
			pattern = Pattern.compile(patternString);
		}catch (PatternSyntaxException e){
			// An invalid expression yields an empty result instead of an error.
			return results;
		}
		for (IElement element: texts){
			String text = element.getValue().toString();
			Matcher m = pattern.matcher(text);
			// lookingAt anchors at the start of the text but does not require the whole text to
			// match.
			if (m.lookingAt()){
				if (groups.isEmpty()){
					results.add(new StringElement(m.group()));
				}else{
					StringBuilder sb = new StringBuilder();
					for (IOperand o: groups){
						if (o instanceof NumberOperand){
							try{
								// Example: pattern (\d+)-(\d+) on "12-34x" with operands 2, "/", 1
								// gives "34/12"; a group that took no part in the match returns
								// null and adds nothing.
								String g = m.group(((NumberOperand) o).getIntValue());
								if (g != null){
									sb.append(g);
								}
							}catch (IndexOutOfBoundsException e){
								continue;
							}
						}else{
							sb.append(((TextOperand) o).text);
						}
					}
					results.add(new StringElement(sb.toString()));
				}
			}
		}
		return results;
	}
}
