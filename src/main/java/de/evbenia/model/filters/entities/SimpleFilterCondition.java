package de.evbenia.model.filters.entities;

/**
 * Represents a single, very simple filter condition used in beginner mode.
 * Mode is determined by the HL.
 * 
 */
public class SimpleFilterCondition {
	
	/**
	 * Reference to a HL Id. 
	 */
	public int hlId;
	
	/**
	 * Intended type where a value is set: 0 for <i>this</i> str-value + path,
	 * >0 else - 1: <ref property>, 2: <ref type>, 3: <int property>
	 * 4: <bool property> 
	 */
	public int type;
	
	/**
	 * Property name, type name or literal.
	 */
	public String value;
	
	/**
	 * Path for property operator corresponding to {@link #type}.
	 */
	public String path;
	
	/**
	 * Logical, relational or bool operator.
	 */
	public int equation;
	
	/**
	 * How does this condition relate to its preceding one. {@link TokenLibrary}
	 * for values. ZERO for 'none'.
	 */
	public int grouping;

}
