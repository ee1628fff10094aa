package de.evbenia.model.elements.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.events.ElementCreatedEvent;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * This class handles all dynamic instances of a type.
 *
 */
public class TypeManager {

    private final TypeDefinition td;
    /**
     * Also serves as the lock for both maps: every change to deletedMap below happens inside
     * synchronized (activeMap). Keys always equal the stored element's pk.
     */
    private Map<Integer, TypedElement> activeMap = new HashMap<Integer, TypedElement>();
    private Map<Integer, TypedElement> deletedMap = new HashMap<Integer, TypedElement>();
    private boolean dirty;

    /**
     * Dirty flag set from CR implementations; cleared by
     * {@link #clearFinalDirty()}.
     */
    private boolean finalDirty;

    /***
     * Flag that the entire type manager should be deleted.
     */
    public boolean toBeDeleted;

    /**
     * Floor for pk allocation: getHighestPk never reports less than this. At the default of -1, an
     * empty manager hands out pk 0 first.
     */
    public int highestHistPk = -1;

    /**
     * Cached highest pk. A negative value makes getNextPk rescan both maps instead of
     * incrementing.
     */
    private int highestPk = -1;

    /**
     * Constructor for all instances of a process type.
     * @param td A type defined in the metamodel.
     */
    public TypeManager(TypeDefinition td) {
        this.td = td;
    }

    /**
     * @return Getter for the metamodel type.
     */
    public TypeDefinition getType() {
        return this.td;
    }

    /**
     * This method will set the dirty state of this component, i.e., it is in
     * memory and not already persisted.
     */
    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Sets both flags. checkAndResetDirtyState clears only dirty, so finalDirty stays set until
     * clearFinalDirty is called.
     */
    public void markDirtyFromCR() {
        this.dirty = true;
        this.finalDirty = true;
    }

    /**
     * Check for the dirty state of this component.
     * @return See above.
     */
    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * Check for the dirty state of this component
     * and resetting this state to false.
     * @return See above.
     */
    public boolean checkAndResetDirtyState() {
        boolean result = this.dirty;
        this.dirty = false;
        return result;
    }

    public boolean isFinalDirty() {
        return this.finalDirty;
    }

    public void clearFinalDirty() {
        this.finalDirty = false;
    }

    /**
     * Load an element into memory.
     * @param pk The pk of the element to be loaded.
     * @return The respective typed element.
     */
    public TypedElement loadElement(int pk) {
        // Replaces any element already stored at this pk without moving it. Neither the dirty
        // flag, the cached highest pk nor the notifier is touched.
        TypedElement te = new TypedElement(this);
        te.pk = pk;
        synchronized (activeMap) {
        activeMap.put(pk, te);
        }
        return te;
    }

    /**
     * Update (move) the element to the given pk
     * @param pk The pk in which the new element shall be stored.
     * @return The new, stored element.
     */
    public synchronized TypedElement updateElement(int pk) {
        TypedElement te = null;
        synchronized (activeMap) {
            // -1 means "take the next free pk".
            if (pk == -1) {
                pk = this.getNextPk();
            } else if (this.pkIsInUse(pk)) {
                this.moveElement(pk, this.getNextPk());
            }
            te = new TypedElement(this);
            te.pk = pk;
            activeMap.put(pk, te);
        }
        return te;
    }

    /**
     * Create a new element of the managed type.
     * @return A new and empty element.
     */
    public synchronized TypedElement newElement() {
        // Recomputes the cached highest pk from the maps first, so allocation follows current
        // contents. Example: an empty manager with highestHistPk -1 yields pk 0.
        this.getHighestPk();
        TypedElement te = this.updateElement(-1);
        // Fired only after the element is stored under its pk.
        Notifier.notify(new ElementCreatedEvent(te));
        this.markDirty();
        return te;
    }

    /**
     * Check a pk is currently in use, by an active or a deleted element.
     * @param pk The pk in interest.
     * @return True if there is already a stored element.
     */
    public synchronized boolean pkIsInUse(int pk) {
        if( activeMap.containsKey(pk) || deletedMap.containsKey(pk)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps te.pk equal to its map key, and the element stays in the map it came from. Callers
     * hold the activeMap lock.
     */
    private void moveElement(int pk, int newPk) {
        if( activeMap.containsKey(pk)) {
            TypedElement teToMove = activeMap.get(pk);
            teToMove.pk = newPk;
            activeMap.remove(pk);
            activeMap.put(newPk, teToMove);
        } else if( deletedMap.containsKey(pk)) {
            TypedElement teToMove = deletedMap.get(pk);
            teToMove.pk = newPk;
            deletedMap.remove(pk);
            deletedMap.put(newPk, teToMove);
        }
    }

    /**
     * Determine the next free pk within this Type manager.
     * @return This pk.
     */
    public int getNextPk() {
        // Fast path increments the cache. Only a negative cache triggers the full scan.
        if( this.highestPk >= 0) {
            return ++this.highestPk;
        } else {
            this.highestPk = this.getHighestPk() + 1;
            return this.highestPk;
        }
    }

    /**
     * Search for the current highest pk within this Type manager.
     * @return This pk.
     */
    public int getHighestPk() {

        // With nothing stored, fall back to the historical value; -1 makes the next pk 0.
        if(activeMap.isEmpty() && deletedMap.isEmpty()) {

            this.highestPk = highestHistPk;

        } else {

            // Deleted pks count as taken so they are never handed out again.
            Set<Integer> keySet = new HashSet<Integer>();
            keySet.addAll(activeMap.keySet());
            keySet.addAll(deletedMap.keySet());

            Integer[] karray = keySet.toArray(new Integer[keySet.size()]);
            Arrays.sort(karray);

            // Example: keys {0, 2, 5} and highestHistPk 7 give 7.
            this.highestPk = Math.max(karray[karray.length-1], highestHistPk);
        }

        return this.highestPk;
    }

    /**
     * Delete a stored element.
     * @param pk The pk of the element to be deleted.
     * @return The deleted element.
     */
    public TypedElement deleteElement(int pk) {

        TypedElement te = this.getElement(pk);

        if( te != null) {

            synchronized (activeMap) {
                // Unlike deleteElement(TypedElement), no ElementDeletedEvent is sent. While
                // toBeDeleted is set, getElement returns null and nothing is moved.
                this.deletedMap.put(te.pk, te);
                activeMap.remove(te.pk);
            }

        }
        return te;
    }

    /**
     * Delete a stored element.
     * @param te The element to be deleted.
     */
    public void deleteElement(TypedElement te) {
        this.doDeleteElement(te);
    }

    /**
     * Physical removal of a given element.
     * @param te An element.
     */
    public void eraseElement(TypedElement te) {

        // Same map move as deleting, without notification; the element stays in deletedMap and
        // still appears in getAllElements.
        if( te != null) {
            synchronized (activeMap) {
                deletedMap.put(te.pk, te);
                activeMap.remove(te.pk);
            }
        }
    }

    /**
     * Removes an element from the deleted map and puts it into the active map.
     * This is the reverses operation of {@link #deleteElement(int)} or
     * {@link #deleteElement(TypedElement)}.
     * @param te An element.
     */
    public void unDeleteElement(TypedElement te) {
        // The element returns under its current pk, replacing any active element stored there.
        synchronized (activeMap) {
            activeMap.put(te.pk, te);
            deletedMap.remove(te.pk);
        }
    }

    private void doDeleteElement(TypedElement te) {

        // Null or already inactive elements are ignored, so the deleted event fires at most once
        // per removal from the active map.
        if( te == null || isDeleted(te)) {
            return;
        }

        synchronized (activeMap) {
            this.deletedMap.put(te.pk, te);
            this.activeMap.remove(te.pk);
        }

        Notifier.notify(new ElementDeletedEvent(te));
    }

    /**
     * Check an elements state.
     * @param te An element.
     * @return True if the element is marked as deleted.
     */
    public boolean isDeleted(TypedElement te) {
        // Looks up by pk, not identity, and reports true for every element while the whole manager
        // is marked for deletion.
        if( this.toBeDeleted || !activeMap.containsKey(te.pk)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return The active elements. If the type manager is marked to be
     *     deleted an empty array is returned.
     */
    public TypedElement[] getElements() {
        if( this.toBeDeleted) {
            return new TypedElement[]{};
        }
        TypedElement[] array = null;
        synchronized (activeMap) {
            // Copies under the lock, then sorts the copy outside it using TypedElement's natural
            // order.
            array = activeMap.values().toArray(new TypedElement[activeMap.size()]);
        }
        Arrays.sort(array);
        return array;
    }

    /**
     * @return All elements of this type manager, including the deleted ones!
     */
    public Set<TypedElement> getAllElements() {
        Set<TypedElement> values = new HashSet<TypedElement>();
        values.addAll(this.activeMap.values());
        values.addAll(this.deletedMap.values());
        return values;
    }

    /**
     * Return the stored element in respect to the given pk.
     * @param pk The pk for which an element is required.
     * @return The stored element. If the type manager is marked as deleted
     *     null is returned.
     */
    public TypedElement getElement(int pk) {
        TypedElement element = null;
        synchronized (activeMap) {
            element = this.toBeDeleted ? null : activeMap.get(pk);
        }
        return element;
    }

    /**
     * @param pk The pk for which an element is required
     * @return The stored element. This can be marked as deleted or not.
     */
    public TypedElement getActiveOrDeletedElement(int pk) {
        TypedElement element = null;
        synchronized (activeMap) {
            TypedElement te = activeMap.get(pk);
            if( te == null) {
                te = deletedMap.get(pk);
            }
            element = te;
        }
        return element;
    }

    /**
     * @return The amount of active elements.
     */
    public int getElementCount() {
        return activeMap.size();
    }

    /**
     * @param te A typed element.
     * @param pd A property definition.
     * @param ref An object reference to compare the property definitions value
     *     with.
     * @return A list of elements which value stored in the given property
     *     definition equals the given reference.
     */
    public List<TypedElement> checkUnique(TypedElement te, PropertyDefinition pd, Object ref) {

        List<TypedElement> same = new ArrayList<TypedElement>();

        // Only active elements are compared, and none while toBeDeleted is set. te is excluded by
        // identity. Each candidate's value for pd must be non-null, since equals is called on it.
        for(TypedElement cand : this.getElements()) {

            if( cand != te && cand.getProperty(pd).equals(ref)) {
                same.add(cand);
            }
        }

        return same;
    }

    /**
     * Cleares all active or deleted elements.
     */
    public void clearAll() {
        // The cached highest pk, highestHistPk and finalDirty keep their values.
        activeMap.clear();
        deletedMap.clear();
        deletedMap = new HashMap<Integer, TypedElement>();
        dirty = false;
        toBeDeleted = false;
    }

    @Override
    public String toString() {
        return "TypeManager for " + td;
    }

}
