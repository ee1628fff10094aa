package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

/**
 * Formatter Placeholder, uses standard toString.
 */
public class ToStringFormatter implements IEvalResultFormatter {

	private final PropertyDefinition pd;

    /**
     * Construct formatter with this method.
     * @param pd  the property definition, may be null
     */
	public ToStringFormatter (PropertyDefinition pd) {
		this.pd = pd;
	}

	/**
	 * Get copy.
	 * @return  copy
	 */
	public ToStringFormatter getCopy() {
		return new ToStringFormatter(pd);
	}

    /**
     * No change.
     * @param formatter - ignored
     */
	public void setParent(IEvalResultFormatter formatter) {
	}

	public String getPattern() {
		return "";
	}

	public void setPattern(String pattern) {
	}

	/**
	 * Never reports a default pattern, unlike NumberFormatter, where an empty pattern means
	 * default.
	 */
	public boolean isDefaultPattern() {
		return false;
	}

	public String getVisiblePattern() {
		return "";
	}

	public void editPattern(String string) {
	}

	public void addChangeListener(ChangeListener listener) {
	}

	/**
	 * Get the String using a possible property definition
	 * @see IEvalResultFormatter
	 */
	public String format(IElement element) {
		// With a property definition that has values, the value is shown through it instead of its
		// own string form.
		if (pd != null && pd.hasValues()) {
			return pd.getAdaptedValue(element);
		}
		// A null element shows as an empty string.
		return element != null ? element.getStringValue() : "";
	}
	/**
	 * Get the String using a possible property definition
	 * @see IEvalResultFormatter
	 */
	public String format(Object value) {
		if (pd != null && pd.hasValues()) {
			return pd.getAdaptedValue(value);
		}
		return value != null ? value.toString() : "";
	}

    /**
     * No implementation.
     * @see IEvalResultFormatter
     */
	public Object parse(String text) {
		// Edited text is taken as the value unchanged.
		return text;
	}

}
