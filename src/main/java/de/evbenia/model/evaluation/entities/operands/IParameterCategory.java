/*
 * Describes a named parameter category and whether it carries parameter values.
 */
package de.evbenia.model.evaluation.entities.operands;

public interface IParameterCategory {

	public String getName();
	
	public boolean hasParameterValues();
	
}
