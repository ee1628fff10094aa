/*
 * Names a parameter category by its text; equality and hashing both use only that text, so two
 * categories with the same text are equal whatever their flag says.
 */
package de.evbenia.model.evaluation.entities.operands;

public class InputCategory implements IParameterCategory{
	
	public String text = "";
	/**
	 * Public and never set in this class, so it stays false unless a caller assigns it.
	 */
	public boolean hasParameterValues;
	
	public InputCategory(String name) {
		this.text = name;
	}

	@Override
	public String getName() {
		return text;
	}
	
	@Override
	public boolean hasParameterValues() {
		return hasParameterValues;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof InputCategory) {
			return text.equals(((InputCategory) obj).text);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return text.hashCode();
	}

}
