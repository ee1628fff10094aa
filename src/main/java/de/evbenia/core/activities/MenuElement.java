package de.evbenia.core.activities;

import java.util.Comparator;

/**
 * An entry of a menu or proposal list; entries sort by label.
 */
public class MenuElement implements Comparable<MenuElement> {

	private static final Comparator<String> LABEL_ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

	/** the label shown for this entry */
	private final String label;

	/** the key of the colour the entry is shown in */
	public String colorKey;

	public MenuElement(String label) {
		this.label = label;
	}

	/**
	 * @return the label shown for this entry
	 */
	public String getLabel() {
		return label;
	}

	@Override
	public int compareTo(MenuElement o) {
		return LABEL_ORDER.compare(getLabel(), o.getLabel());
	}
}
