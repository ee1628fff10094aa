package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.text.managed.IPartition;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Each recognized lexem test portion is a collected partition of the whole section. The rule parser
 * is able to recognize keywords, punctuation marks and whitespace.
 * 
 * 
 */
public class RulePartition implements IPartition {

	/**
	 * Lexer, which started its path finding with this token.
	 */
	public final Lexer lexer;

	/**
	 * Position of the token.
	 */
	public final int index;

	/**
	 * Internal recognized and classified rule token.
	 */
	public ITokens token;

	/**
	 * Partial String of the original section text. Maybe empty in case of an internal token.
	 */
	public String text;

	/**
	 * Collected errors in the context of the name partition.
	 */
	public II18nMsg error;

	/**
	 * Resolved data of the last input.
	 */
	public IOperand data;

	/**
	 * A potentially other partition on which a proposal list is based. E.G.: &#x2018;@string&#x2019; may shows an
	 * &#x2018;@&#x2019; token error and the text part would be proposed as an &#x2018;not found&#x2019; base on
	 * the text portion.
	 */
	public RulePartition proposalBase;

	/**
	 * White space or new line partition following this one.
	 */
	private RulePartition space;

	/**
	 * Types, which are used in a custom color palette do have other display names than the token
	 * name.
	 */
	public String colorName;

	public RulePartition(ITokens token, String text, Lexer lexer, int index) {
		this.token = token;
		this.text = text;
		this.lexer = lexer;
		this.index = index;
	}

	/**
	 * Provides the custom rule color name if possible.
	 * 
	 * @return a color name for a rules specific color palette
	 */
	public String getColorName() {
		return (colorName != null) ? colorName : token.toString();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns a description text, if there is any error in the context of this partition, otherwise
	 * {@code null} is returned.
	 * 
	 * @return error message or {@code null}
	 */
	@Override
	public II18nMsg getError() {
		return error;
	}

	/**
	 * Checks whether this partition is a new line.
	 * 
	 * @return {@code true} if the token is a new line token, otherwise {@code false}
	 */
	public boolean isNLPartition() {
		if (token == Tokens.NL) {
			return true;
		}
		return false;
	}

	/**
	 * Every token except a text token is section focused.
	 * 
	 * @return {@code true} if the token is not a text token, else {@code false}
	 */
	public boolean isSectionFocused() {
		if (token != Tokens.TEXT) {
			return true;
		}
		return false;
	}

	/**
	 * Registers a token for this one, which is a whiteSpace or carriage return.
	 * 
	 * @param space new space token as additional info.
	 */
	public void setSpace(RulePartition space) {
		// Only WS or NL may follow as space; anything else throws InternalError. getIndent relies
		// on this, since another token would never be stepped past.
		if (space.token != Tokens.WS && space.token != Tokens.NL) {
			throw new de.evbenia.core.utils.InternalError("Space partition expected, but found: " + space);
		}
		this.space = space;
	}

	/**
	 * Creates an array with all tagged white spaces.
	 * 
	 * @return array with all tagged white spaces tokens
	 */
	public List<RulePartition> getPartitionWithWhiteSpaceChain() {
		final List<RulePartition> partitions = new ArrayList<RulePartition>();
		partitions.add(this);
		// Follows the space links recursively: a chain WS, NL, WS returns this plus all three.
		if (space != null && (space.token == Tokens.WS || space.token == Tokens.NL)) {
			partitions.addAll(space.getPartitionWithWhiteSpaceChain());
		}
		return partitions;
	}

	/**
	 * Offset of positions for correction while displaying a rule proposal in the start position of a
	 * token partition portion. Only a function token with the cursor at its end has an offset.
	 * 
	 * @return offset to the cursor position
	 */
	public int getProposalOffset(int cursor) {
		// Only a function token with the cursor at its end has an offset, equal to the cursor:
		// "sum" with cursor 3 gives 3.
		if (token == Tokens.FUNCTION && cursor == text.length()) {
			return cursor;
		}
		return 0;
	}

	/**
	 * Adds all common indents to new lines at the same level.
	 * 
	 * @return indendation string; might be empty.
	 */
	public String getIndent() {
		// WS right after this partition is skipped; each NL adds its text, and a WS after an NL is
		// added only if it ends the chain or, after the first NL, is followed by another NL. Stops
		// after the second NL: NL, WS, NL, WS gives "\n\n" plus the last WS.
		final StringBuilder result = new StringBuilder();
		int nlCount = 0;
		RulePartition space = this.space;
		while (space != null) {
			if (space.token == Tokens.WS) {
				space = space.space;
				continue;
			}
			if (space.token == Tokens.NL) {
				result.append(space.getText());
				space = space.space;
				if (space != null && space.token == Tokens.WS
						&& (space.space == null || (nlCount >= 1 && space.space.token == Tokens.NL))) {
					result.append(space.getText());
				}
				nlCount++;

				if (nlCount > 1) {
					break;
				}
			}
		}
		return result.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is token, index and lexer instance; text, error and data are ignored. The token
		// can be reassigned, which changes hashCode.
		if (!(obj instanceof RulePartition)) {
			return false;
		}
		if (token == ((RulePartition) obj).token
				&& index == ((RulePartition) obj).index
				&& lexer == ((RulePartition) obj).lexer) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return token.hashCode() + index + lexer.hashCode();
	}

	@Override
	public String toString() {
		return token.toString() + ":'" + text + "'"
				+ ((error != null) ? (" {" + error + "}") : "");
	}

}
