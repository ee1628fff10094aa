/*
 * Lists relation and parent-child states, whose getKey turns each constant's name into a message
 * lookup key.
 */
package de.evbenia.model.metamodel.history;

import de.evbenia.core.logging.II18nMsg;

public enum RelationStateKeys implements II18nMsg{
	relStateNone,
	relStateToOne,
	relStateToMany,
	pcStateNone,
	pcStateToOne,
	pcStateToMany;
	
	public String getKey(){
		return new StringBuilder("RelationStateKeys.")
		    .append(name())
		    .append(".Text")
		    .toString();
	};
}
