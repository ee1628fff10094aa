/*
 * Describes a parameter value that exposes nothing but its name.
 */
package de.evbenia.model.evaluation.entities.operands;

public interface IParameterValue {

	public String getName();
	
}
