package de.evbenia.model.history.entities;

/**
 * <p>
 * The <code>OldDataRecord</code> class is a special corner-case record without modifier that only
 * indicates the existence of an archive. It holds no information regarding the precise changes.
 * </p>
 */
public class OldDataRecord extends DataRecord {
    /**
     * constructor
     */
    public OldDataRecord() {
        // With no modifier, compareTo() returns 1. HIST_DUMMY matches no category in
        // isChangeType() and falls to the generic description.
        super(null, HistoryTypes.HIST_DUMMY);
    }

    /**
     * wrapper message
     */
    @Override
    public String toString() {
        return "\"Archive-exists\" indicator";
    }

}
