package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An object containing a recognized rule operation, a NOT and comparison
 * operators, and may contains an optional leading partition with
 * whitespaces.
 * 
 * 
 */
public class RuleOperator {

	/**
	 * Internal rule token, might contain extrem additional characters or
	 * keywords: &#x2018;&lt; =&#x2019; &#x2018;&lt;=&#x2019;
	 * &#x2018;starts&#x2019; or &#x2018;empty&#x2019;.
	 */
	public final ITokens token;

	/**
	 * Partition of the operator; might be {@code null}.
	 */
	public final RulePartition partition;


	/**
	 * The partition may be null; then getPartitionChain is empty and toIndentedString falls back
	 * to toString.
	 */
	public RuleOperator(ITokens type, RulePartition region) {
		token = type;
		partition = region;
	}

	/**
	 * The long text representation of the token value.
	 * 
	 * @return the long text
	 */
	public String getText() {
		// Text comes from the token, not from the typed partition text, so output shows the
		// token's own spelling.
		return token.getText();
	}

	/**
	 * Priority of executing this operation.
	 * 
	 * @return priority
	 */
	public OperationPriorities getPriority() {
		return token.getPriority();
	}

    /**
     * White spaces or carriage returns between an operation and a possible operator.
     * @return line portions without any semantic, except proposals
     */
	public Collection<? extends RulePartition> getPartitionChain() {
        List<RulePartition> result = new ArrayList<RulePartition>();
        if (partition != null) {
            result.addAll(partition.getPartitionWithWhiteSpaceChain());
        }
        return result;
    }

	/**
	 * @return the operator text followed by the indentation of its partition
	 */
	public String toIndentedString() {
	  if (partition==null) {
		  return toString();
	  }
	  
	  final StringBuilder result = new StringBuilder();
	  result.append(getText());
	  result.append(partition.getIndent());
	  return result.toString();
	}

	@Override
	public String toString() {
		return token.toString();
	}
}
