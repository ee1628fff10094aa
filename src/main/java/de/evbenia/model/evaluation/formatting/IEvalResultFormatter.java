package de.evbenia.model.evaluation.formatting;

import de.evbenia.model.elements.entities.IElement;

/**
 * Formatters describe, how to create (various) text output 
 * and how to parse data model elements. Clients should not try to parse
 * text input in an editor, but to use the built-in functionality of
 * {@link IEvalResultFormatter#parse(String)}.
 */
public interface IEvalResultFormatter {
    /**
     * Receives notifications when a formatter's settings change.
     */
    public interface ChangeListener {
        /**
         * Notifies that {@link IEvalResultFormatter#getPattern()} has changed.
         * 
         * @param oldPattern - the old format expression
         * @param type - the type of change as enumerated by constants of this interface  
         */
        public void changed(String oldPattern, int type);
        
        /**
         * Values passed as the type argument of changed.
         */
        int FORMAT  = 0;
        int NO_ZERO = 1;
    }

    /**
     * Formats the specified element as text. The resulting text
     * may depend on formatting expressions defined in the
     * current formatter, but also in all eventual parent formatters.
     * 
     * @param element to be formatted
     * @return a String representation of the input following
     *      the settings of this or a parent formatter
     */
    public String format(IElement element);

    /**
     * Formats the specified object as text. The resulting text
     * may depend on formatting expressions defined in the
     * current formatter, but also in all eventual parent formatters.
     * 
     * @param object to be formatted
     * @return a String representation of the input following
     *      the settings of this or a parent formatter
     */
    public String format(Object object);
    
    /**
     * Returns the formatting pattern for this formatter.
     * An empty String means default pattern.
     */
    public String getPattern();
    
    /**
     * Sets the formatting pattern for this formatter.
     * 
     * @param pattern
     */
    public void setPattern(String pattern);
    
    /**
     * <code>true</code> only if this instance has no pattern set
     */
    public boolean isDefaultPattern();
    
    /**
     * Returns the formatting pattern for this formatter. This
     * may be a parent's pattern if this has none itself.
     * If neither this instance nor a parent has a pattern
     * the static default pattern will be returned.
     */
    public String getVisiblePattern();
    
    /**
     * Sets the formatting pattern for this formatter or resets it
     * to parent's or default pattern if the parameter is 
     * <code>null</code> an empty String or the parent's or
     * default pattern. In each case listeners are notified
     * BUT no validation will be done, ONLY VALID input should be handed over.
     * 
     * @param pattern may only be one of the following: 
     *      <code>null</code>, an empty String, 
     *      the default pattern or a valid pattern String.
     */
    public void editPattern(String pattern);

    /**
     * Sets the parent of this formatter or <code>null</code>.
     */
    public void setParent(IEvalResultFormatter parent);
    
    /**
     * Parses the input text to a number or Date value.
     * @param text to parse
     * @return Number, Date or string object - depending
     *      on this instance's type
     */
    public Object parse(String text);

    /**
     * Returns a new instance with same pattern as this instance.
     */
    public IEvalResultFormatter getCopy();
    
    /**
     * Registered listeners are notified on editPattern with the pattern that was in effect before
     * the edit. The DateFormatter implementation ignores null and duplicate listeners.
     */
    public void addChangeListener(ChangeListener listener);
}
