package de.evbenia.model.history.entities;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

/**
 * <p>
 * The <code>DataRecord</code> class contains all information regarding an event that occurred as
 * saved in the Global Data History. Key to this is the <code>changeType</code> that represents the
 * event that is being recorded.
 * </p>
 */
public class DataRecord implements Comparable<DataRecord> {

    /**
     * the modifying user
     */
    public final ModifierRecord modifier;
    /**
     * indicates the type of change that is recorded in this <code>DataRecord</code> instance
     */
    public final int changeType;
    /**
     * the changed type (or the type the element with changed property is referencing to)
     */
    public TypeDefinition td;
    /**
     * the changed element
     */
    public int pk;
    /**
     * the changed property
     */
    public PropertyDefinition pd;
    /**
     * in case of deleted properties: the deleted <code>PropertyDefinition</code>
     */
    public DeletedProperty dpd;
    /**
     * only needed for ordered many relations: an <code>int</code> indicating the index of insertion
     */
    public int refNo = -1;
    /**
     * the value referenced to or the new value
     */
    public Object value;
    /**
     * the formatted value
     */
    private String formatted;
    /**
     * states the archiving status of the <code>DataRecord</code>
     */
    public boolean isArchived;

    /**
     * initializes the <code>DataRecord</code> with its most basic content: the executing user and
     * the change type
     * 
     * @param modifier
     *            the executing user
     * @param changeType
     *            a type depicting the change made
     */
    public DataRecord(final ModifierRecord modifier, final int changeType) {
        // Only the modifier and change type are set here; td, pd, dpd and value stay null, pk
        // stays 0 and refNo keeps -1 until assigned.
        this.modifier = modifier;
        this.changeType = changeType;
    }

    /**
     * Initializes a <code>DataRecord</code> with comprehensive data descriptors.
     * 
     * @param modifier
     *            the executing user
     * @param changeType
     *            the type description identifying the change
     * @param td
     *            the changed {@link TypeDefinition}
     * @param pk
     *            the primary key of the changed element
     * @param pd
     *            the changed {@link PropertyDefinition}
     * @param value
     *            the new value for the changed field
     */
    public DataRecord(final ModifierRecord modifier, final int changeType, final TypeDefinition td,
            final int pk, final PropertyDefinition pd, final Object value) {
        this(modifier, changeType);
        this.td = td;
        this.pk = pk;
        this.pd = pd;
        this.value = value;
    }

    /**
     * Formats the value using the appropriate formatter, appending the unformatted value for
     * non-string properties that have values.
     */
    public void format() {
        // pd must be non-null here. For non-base types, formatted stays null, so
        // getFormattedValue() falls back to value.toString().
        if (pd.getType().isBaseType()) {
            // The raw text is taken before formatting so it can be appended unchanged; a null
            // value is shown as the literal "null".
            final String txt = (value != null) ? value.toString() : "null";
            formatted = FormatterFactory.getFormatter(pd).format(value);
            // Non-string properties with a value list show both forms: formatted text "X" for raw
            // value 2 becomes "X (2)".
            if (!(pd.getType() instanceof StringTypeDefinition) && pd.hasValues()) {
                formatted += (" (" + txt + ")");
            }
        }
    }

    /**
     * Getter for the formatted value. If no non-blank formatted value exists, returns the
     * unformatted value instead.
     *
     * @return the formatted or unformatted value
     */
    public String getFormattedValue() {
        // A formatted text that is empty or only whitespace counts as missing. Without a value the
        // result is "", never null.
        return ((formatted != null) && !"".equals(formatted.trim())) ? formatted : ((value != null) ? value.toString()
                : "");
    }

    /**
     * Compiles a change description corresponding to the change performed.
     * 
     * @param prop translation of the changed property
     * @return I18NMessage wrapper containing the change description
     */
    public II18nMsg getChangeDescription(final String prop) {
        // The live pd is preferred. For a deleted property the type name comes from the
        // DeletedProperty snapshot; otherwise a placeholder is used.
        String propertyType = "unknown_propType";
        if (pd != null) {
            propertyType = pd.getType().getName();
        } else if (dpd != null) {
            propertyType = dpd.typeName;
        }
        switch (changeType) {
        case HistoryTypes.HIST_ADD:
            if (prop == null) {
                return new I18NMessage(I18NKeys.histLink, propertyType, value);
            } else {
                return new I18NMessage(I18NKeys.histLinkWProp, prop, propertyType, value);
            }
        case HistoryTypes.HIST_BEFOREINSERT:
            // refNo -1 means no insertion index was recorded, so the change is described as a
            // plain link.
            if (refNo == -1) {
                if (prop == null) {
                    return new I18NMessage(I18NKeys.histLink, propertyType, value);
                } else {
                    return new I18NMessage(I18NKeys.histLinkWProp, prop, propertyType, value);
                }
            } else {
                if (prop == null) {
                    return new I18NMessage(I18NKeys.histInsertBefore, propertyType, value, refNo);
                } else {
                    return new I18NMessage(I18NKeys.histInsertBeforeWProp, prop, propertyType, value,
                            refNo);
                }
            }
        case HistoryTypes.HIST_AFTERINSERT:
            if (refNo == -1) {
                if (prop == null) {
                    return new I18NMessage(I18NKeys.histLink, propertyType, value);
                } else {
                    return new I18NMessage(I18NKeys.histLinkWProp, prop, propertyType, value);
                }
            } else {
                if (prop == null) {
                    return new I18NMessage(I18NKeys.histInsertAfter, propertyType, value, refNo);
                } else {
                    return new I18NMessage(I18NKeys.histInsertAfterWProp, prop, propertyType, value,
                            refNo);
                }
            }
        case HistoryTypes.HIST_REMOVE:
            if (prop == null) {
                return new I18NMessage(I18NKeys.histRemove, propertyType, value);
            } else {
                return new I18NMessage(I18NKeys.histRemoveWProp, prop, propertyType, value);
            }
        case HistoryTypes.HIST_REPLACE:
            if (prop == null) {
                if ((pd != null) && (pd.history == 2)) {
                    return I18NKeys.setCurrent;
                }
                return new I18NMessage(I18NKeys.histReplace, getFormattedValue());
            } else {
                return new I18NMessage(I18NKeys.histReplaceWProp, prop, getFormattedValue());
            }
        // HIST_CREATE, HIST_DELETE, HIST_DUMMY and all CR_ codes end up here; ElementDataRecord
        // supplies its own text for create and delete.
        default:
            return new I18NWrapper("undefined Global History Entry");
        }
    }

    /**
     * checks whether the DataRecord is as such a changeType
     * 
     * @param type the change-type mapped to this entry
     * @return a boolean true if the record is of that type
     */
    public boolean isChangeType(I18NKeys type) {
        // Each change type maps to exactly one category key. Both ordered inserts count as linked,
        // and HIST_DUMMY or any CR_ code never matches.
        switch (changeType) {
        case HistoryTypes.HIST_CREATE:
            if (type == I18NKeys.chTypeCreated) {
                return true;
            }
            return false;
        case HistoryTypes.HIST_DELETE:
            if (type == I18NKeys.chTypeDeleted) {
                return true;
            }
            return false;
        case HistoryTypes.HIST_ADD:
        case HistoryTypes.HIST_BEFOREINSERT:
        case HistoryTypes.HIST_AFTERINSERT:
            if (type == I18NKeys.chTypeLinked) {
                return true;
            }
            return false;
        case HistoryTypes.HIST_REMOVE:
            if (type == I18NKeys.chTypeCut) {
                return true;
            }
            return false;
        case HistoryTypes.HIST_REPLACE:
            if (type == I18NKeys.chTypeSet) {
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    /**
     * compares the <code>DataRecord</code> to another one based on a comparison of their modifiers
     */
    @Override
    public int compareTo(final DataRecord record) {
        // A record without modifier always reports itself as greater, even against another record
        // without modifier.
        if (modifier == null) {
            return 1;
        }
        return modifier.compareTo(record.modifier);
    }

    /**
     * prints the change description to a String
     */
    @Override
    public String toString() {
        final String tdName = (td != null) ? td.getName() : "unknown_Type";
        // When pd is gone, the name kept in the DeletedProperty is used instead.
        final String pdName = (pd != null) ? pd.getName() : (dpd != null) ? dpd.name
                : "unknown_DeletedProperty";
        // The text passed as prop is never null, so only the WProp message variants are chosen
        // here, e.g. "Type(5).name".
        return I18NMessages.getMessage(getChangeDescription(tdName + "(" + pk + ")" + "." + pdName));
    }

}
