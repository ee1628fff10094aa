package de.evbenia.model.history.entities;

import de.evbenia.model.metamodel.entities.PropertyDefinition;

/**
 * <p>
 * This class represents a deleted property.
 * </p>
 */
public class DeletedProperty {
    /**
     * the id of the deleted <code>PropertyDefinition</code>s owner
     */
    public int ownerId;
    /**
     * the deleted <code>PropertyDefinition</code>s id
     */
    public int pdId;
    /**
     * the deleted <code>PropertyDefinition</code>s name
     */
    public String name;
    /**
     * the deleted <code>PropertyDefinition</code>s Type
     */
    public String typeName;

    /**
     * Creates a <code>DeletedProperty</code> instance (for a deleted <code>PropertyDefinition</code>) with
     * a set of params.
     * 
     * @param ownerId
     *            the id of the deleted <code>PropertyDefinition</code>s owner
     * @param pdId
     *            the deleted <code>PropertyDefinition</code>s id
     * @param name
     *            the deleted <code>PropertyDefinition</code>s name
     * @param typeName
     *            the deleted <code>PropertyDefinition</code>s Type
     */
    public DeletedProperty(final int ownerId, final int pdId, final String name,
            final String typeName) {
        // The fields are stored as given; null names are not replaced here.
        this.ownerId = ownerId;
        this.pdId = pdId;
        this.name = name;
        this.typeName = typeName;
    }

    /**
     * Constructor that copies the information of the <code>PropertyDefinition</code> to be deleted.
     * 
     * @param pd
     *            the <code>PropertyDefinition</code> to be deleted
     */
    public DeletedProperty(final PropertyDefinition pd) {
        // The ids and names are copied so a DataRecord can still be described once pd is null. The
        // pd, its owner and its type must all be non-null.
        this.ownerId = pd.getOwner().id;
        this.pdId = pd.id;
        this.name = pd.getName();
        this.typeName = pd.getType().getName();
    }
}
