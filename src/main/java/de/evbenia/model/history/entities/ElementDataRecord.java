package de.evbenia.model.history.entities;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * <p>
 * The <code>ElementDataRecord</code> class contains the information regarding an element creation
 * or deletion as saved in the Global Data History.
 * </p>
 */

public class ElementDataRecord extends DataRecord {

    /**
     * constructor that initializes the <code>ElementDataRecord</code>
     * 
     * @param modifier the modifying user
     * @param td the <code>TypeDefinition</code> element affected
     * @param pk the primary key of the element created/ deleted
     * @param changeType a history type indicating whether the element was created or deleted
     */

    public ElementDataRecord(final ModifierRecord modifier, final TypeDefinition td, final int pk,
            final int changeType) {
        // No pd, dpd or value is set; only the type and key identify the element.
        super(modifier, changeType);
        this.td = td;
        this.pk = pk;
    }

    /**
     * Compiling the change description corresponding to the change performed
     * 
     * @param prop ignored
     * @return the message containing the change description
     */
    @Override
    public II18nMsg getChangeDescription(final String prop) {
        // A missing type falls back to a placeholder, giving e.g. "unknown_Type(3)".
        final String tdName = (td != null) ? td.getName() : "unknown_Type";
        final String changedElement = tdName + "(" + pk + ")";
        // Every change type other than HIST_CREATE is described as a deletion.
        if (changeType == HistoryTypes.HIST_CREATE) {
            return new I18NMessage(I18NKeys.histCreated, changedElement);
        } else {
            return new I18NMessage(I18NKeys.histDeleted, changedElement);
        }
    }

    /**
     * prints the change description to a String
     */
    @Override
    public String toString() {
        // The prop argument is ignored by this class, so null is passed.
        return I18NMessages.getMessage(getChangeDescription(null));
    }

}
