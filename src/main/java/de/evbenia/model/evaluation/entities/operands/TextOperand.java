/*
 * Holds a quoted string literal from rule text with its quotes removed, and evaluates to exactly
 * one StringElement. Escape sequences stay raw in the stored text, which is what equals and
 * hashCode compare. They are resolved only when the operand is evaluated.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/** Operand representing a direct text that was enclosed by quote signs. */
public class TextOperand extends AbstractOperand {

	/** Contained text. */
	public final String text;


	/** Evaluates the given string.
	 * @param text	surrounded by quote signs, can contain escaped quote signs (\") */
	public TextOperand(String text) {
		if (text == null)
			this.text = "";

		else {
			// At most one quote is stripped from each end, so a lone quote becomes the empty text
			// and an unquoted string is kept unchanged.
			if (text.startsWith("\""))
				text = text.substring(1, text.length());

			this.text = (text.endsWith("\"") ? text.substring(0, text.length()-1) : text);
		}
	}


	@Override
	public String getName() {
		return new StringBuilder("\"").append(text).append("\"").toString();
	}


	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) {
		return BaseTypeFactory.getStringType();
	}


	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();

		results.add(new StringElement(escape(text)));

		return results;
	}


	private String escape(String text) {
		// Backslash sequences are resolved here: \n becomes StringUtil.CRLF and \t a tab, and any
		// other escaped character is kept literally, so \" gives a quote and \\ a single
		// backslash. For example, a\tb gives a, a tab, then b. A trailing lone backslash is
		// dropped.
		if (text.contains("\\")) {
			boolean escaped = false;
			StringBuilder sb = new StringBuilder(text.length());

			for (char c : text.toCharArray()) {
				if (c == '\\' && escaped == false)
					escaped = true;

				else if (escaped) {
					switch (c) {
					case 'n':
						sb.append(StringUtil.CRLF);
						break;
					case 't':
						sb.append('\t');
						break;
					default:
						sb.append(c);
					}
					// always reset
					escaped = false;

				} else
					sb.append(c);
			}

			return sb.toString();
		} else
			return text;
	}


	@Override
	public boolean equals(Object o) {
		if (o instanceof TextOperand == false)
			return false;

		return text.equals(((TextOperand)o).text);
	}


	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
