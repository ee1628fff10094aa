/*
 * Declares callbacks for activating a rule and for taking over an activated indent string.
 */
package de.evbenia.model.metamodel.process;

public interface IMMChangeListener {

	public void activateRule();

	public boolean takeOverActivatedIndentString();
}
