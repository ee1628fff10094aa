package de.evbenia.model.history.entities;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * The <code>ChangeRecordChanges</code> lists all changes regarding the changed elements of the
 * appropriate <code>ChangeRecord</code>.
 * </p>
 */
public class ChangeRecordChanges {

    /**
     * set of changed or newly created types
     */
    public final Set<TypeDefinition> types = new HashSet<TypeDefinition>();

    /**
     * set of changed or newly created properties
     */
    public final Set<PropertyDefinition> props = new HashSet<PropertyDefinition>();

    /**
     * set of changed or newly created (or deleted) relations
     */
    public final Set<Object[]> rels = new HashSet<Object[]>();

}
