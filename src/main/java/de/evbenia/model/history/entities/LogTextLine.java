package de.evbenia.model.history.entities;

/**
 * <p>
 * The <code>LogTextLine</code> is a data element containing a single entry of the User External
 * Log. It contains the actual log text as a <code>String</code> and the data- <code>modifierID</code> that
 * is associated with this log entry.
 * </p>
 */
public class LogTextLine {

    /**
     * the data-modifying ID
     */
    public final int dataModifierID;

    /**
     * the user external log
     */
    public final String log;

    /**
     * Constructor for a <code>LogTextLine</code>.
     * 
     * @param modifierID
     *            the data-modifying ID
     * @param log
     *            the log text
     */
    public LogTextLine(final int modifierID, final String log) {
        // Both fields are final, so a line's modifier ID and text are fixed once it is
        // constructed.
        this.dataModifierID = modifierID;
        this.log = log;
    }

}
