/*
 * Declares a single no-argument callback that initializes the rule managers.
 */
package de.evbenia.model.metamodel.process;

public interface IRuleInitializer {

	public void initializeRuleManagers();		

}
