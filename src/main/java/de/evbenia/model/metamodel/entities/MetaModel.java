package de.evbenia.model.metamodel.entities;

import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the project's user-defined types, which are stored with the model, and the base types from
 * BaseTypeFactory, which are not.
 */
public class MetaModel {

    public int version = 0;

    /**
     * The actual list of types in the current project is stored within this list.
     */
    private List<TypeDefinition> types = new ArrayList<TypeDefinition>();

    // avoid writing the list of base types to the serialized model
    private transient List<TypeDefinition> baseTypes = BaseTypeFactory.getBaseTypes();

    /**
     * Returns the first registered base type.
     * 
     * @return The first base type or null if there are no base types.
     */
    public TypeDefinition getStartType() {
        // The null check is needed because baseTypes is transient and may not be restored with the
        // model.
        return (baseTypes != null) && !baseTypes.isEmpty() ? baseTypes.get(0) : null;
    }

    /**
     * Returns the type definition of the type registered under the specified name.
     * Returned type could be from ({@link #getUserType(String)}), or ({@link #getBaseTypes()}).
     * Will return null if no type could be found for that specified name.
     * 
     * @param name The name of the type which shall be returned
     * @return The registered type or null
     */
    public TypeDefinition getType(final String name) {
        // first check user-defined metamodel types
        for (TypeDefinition type : types) {
            // User-defined types are searched first, so a user type shadows a base type of the
            // same name. With duplicate names, the first in list order wins.
            if (type.getName().equals(name)) {
                return type;
            }
        }
        // then check base types
        if (baseTypes != null) {
            for (TypeDefinition type : baseTypes) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Returns an array of all base type definitions registered to be used as field
     * datatypes.
     * 
     * @return An array of base type definitions
     */
    public TypeDefinition[] getBaseTypes() {
        // Returns a new array, so changing it does not alter the registered types.
        return baseTypes.toArray(new TypeDefinition[baseTypes.size()]);
    }

    /**
     * Returns the currently registered user-defined types.
     * <p>
     * <em>This will not return base types</em>
     * </p>
     * 
     * @return An array of user-defined types
     */
    public TypeDefinition[] getUserTypes() {
        return types.toArray(new TypeDefinition[types.size()]);
    }

    /**
     * Evaluates whether there are any user defined types within the current metamodel or not.
     * 
     * @return True if at least one user defined type exists within the current metamodel, false
     *         otherwise
     */
    public boolean hasUserTypes() {
        return !types.isEmpty();
    }

    /**
     * Returns the type registered by the specified name.
     * <p>
     * <b>The specified type must be registered as a user-defined type.</b>
     * </p>
     * 
     * @param name The name of the user-defined type to return
     * @return The type with the specified name or null
     */
    public TypeDefinition getUserType(final String name) {
        for (TypeDefinition type : types) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns the type registered with the specified internal identifier. Must be a user-defined
     * type.
     * 
     * @param id The internal identifier of the type to return.
     * @return The type or null if no user-defined type was registered with the specified id.
     */
    public TypeDefinition getUserType(int id) {
        for (TypeDefinition td : types) {
            if (td.id == id) {
                return td;
            }
        }
        return null;
    }

    /**
     * Returns the type at the specified index location. Must be a user-defined type, the index is
     * in relation to the list of {@link #getUserTypes()}.
     * 
     * @param index The index to return the type from.
     * @return The user-defined type or null if no type could be found.
     */
    public TypeDefinition getUserTypeByIndex(int index) {
        // An out-of-range index gives null instead of an exception.
        if ((index >= 0) && (index < types.size())) {
            return types.get(index);
        }
        return null;
    }

    /**
     * Adds the specified type definition to the lists of user-defined types.
     * <em>No inspections are done regarding the validity of the action.</em>
     * 
     * @param td The type definition to add to the metamodel
     */
    public void addType(final TypeDefinition td) {
        // Duplicates are not rejected, and the list keeps insertion order, which
        // getUserTypeByIndex relies on.
        types.add(td);
    }

    /**
     * Removes the specified type definition from the list of user-defined types.
     * <em>No inspections are done regarding the validity of the action.</em>
     * 
     * @param td The user-defined type definition to remove
     */
    public void removeUserType(final TypeDefinition td) {
        // Only the first equal entry is removed, and an absent type changes nothing.
        types.remove(td);
    }

    /**
     * Moves the type {@code td} to the position right after {@code target}.
     * 
     * @param td The type to move
     * @param target The type after which td is placed
     */
    public void moveType(TypeDefinition td, TypeDefinition target) {
        if (td == null) {
            return;
        }
        // td is removed before looking up target so the index matches the shortened list. For
        // example, moving A after C in [A, B, C] removes A to give [B, C], finds C at 1, and
        // inserts A at 2, giving [B, C, A]. If target is not in the list, indexOf gives -1 and td
        // goes to the front. A td not yet in the list is inserted as well.
        types.remove(td);
        int index = types.indexOf(target);
        types.add(index + 1, td);
    }
}
