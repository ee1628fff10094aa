package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * Base interface for representing all types of elements that are used within this application.
 * 
 */
public interface IElement extends IValueWrapper, Comparable<IElement> {
	
	/**
	 * Returns the associated type of this element.
	 * 
	 * Interesting types that are used within various implementations of {@link IElement} are:
	 * {@link DecimalElement}, {@link IntegerElement}, {@link BooleanElement} and
	 * {@link DateElement}.
	 * 
	 * @return
	 * type-definition to which this element is associated
	 */
	public TypeDefinition getType();
	
	/**
     * Returns a boolean representation of the value. 
     * Note the following guidelines that should be implemented in subclasses:
     * 
     * <ul>
     * <li> true, if the value is not default,</li>
     * <li> textual values {wahr, yes, ja, true} are interpreted as true,</li>
     * <li> a negative numeric value {-1} may be interpreted as true, since this is standard
     * for the use in database applications.</li>
     * </ul>
     * 
     * The numeric value should be used for the boolean value, unless these guidelines are not applicable. 
     */
    public boolean getBooleanValue();
    
    /**
     * Return numeric representation of value. For booleans and strings a conversion may be needed,
     * whereas date values should be restricted to the number of days since 01.01.1970.
     */
    public Number getNumberValue();
    
    /**
     * Return text representation of the entry.
     * Showed and queried in ui-table of the application.
     */
    public String getStringValue();
    
	/**
     * @return
     * true if there is never a difference between this object's numeric value or
     * string representation and account for even rounding errors.
     */
    public boolean isIntegerType();

    /**
     * @return
     * true if this element represents any default value, e.g. null or 0
     */
    public boolean isDefault();
	
}
