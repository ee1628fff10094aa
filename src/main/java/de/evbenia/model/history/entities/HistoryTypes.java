package de.evbenia.model.history.entities;

/**
 * <p>
 * This class represents the history types for property changes or the consolidated change to a
 * whole <code>TypedElement</code>.
 * </p>
 */

public interface HistoryTypes {

    /**
     * The <code>TypedElement</code> was created
     */
    int CR_CREATE = 11;

    /**
     * The <code>TypedElement</code> was deleted
     */
    int CR_DELETE = 12;

    /**
     * A value was replaced
     */
    int CR_REPLACE = 13;

    /**
     * A value was inserted (could also be a relation link)
     */
    int CR_INSERT = 14;

    /**
     * A value was removed (could also be a relation cut)
     */
    int CR_REMOVE = 15;

    /**
     * The <code>TypedElement</code> was created as validated entry
     */
    int HIST_CREATE = 21;

    /**
     * The <code>TypedElement</code> was deleted as validated entry
     */
    int HIST_DELETE = 22;

    /**
     * A value was replaced with new value
     */
    int HIST_REPLACE = 23;

    /**
     * A value was added
     */
    int HIST_ADD = 24;

    /**
     * A value was removed
     */
    int HIST_REMOVE = 26;

    /**
     * A relation was added before the given index
     */
    int HIST_BEFOREINSERT = 27;

    /**
     * A relation was added after the given index
     */
    int HIST_AFTERINSERT = 28;

    /**
     * A dummy type signalizing a shadow archive
     */
    int HIST_DUMMY = -1;
}
