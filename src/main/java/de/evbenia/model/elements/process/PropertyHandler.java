package de.evbenia.model.elements.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.events.PropertyChangedEvent;
import de.evbenia.model.elements.process.events.UnrelateEvent;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.UniqueElementException;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class encapsulates the logic for editing a {@link TypedElement}. There are methods to check, if changes are allowed or could be performed correctly
 * (see {@link #anythingDifferent(TypedElement, PropertyDefinition, IFieldEntry, TypedElement, boolean, boolean)} and
 * {@link #anythingDifferentForBase(TypedElement, PropertyDefinition, IFieldEntry)}) and methods to perform the adaptation
 * (see {@link #setFieldEntry(TypedElement, PropertyDefinition, IFieldEntry)}, {@link #doSetToManyEntry(TypedElement, PropertyDefinition, TypedElement, IListEntry, boolean, boolean)},
 * {@link #setOrRelate(TypedElement, PropertyDefinition, IFieldEntry, TypedElement, boolean, boolean)},
 * {@link #relate(TypedElement, PropertyDefinition, TypedElement, TypedElement, boolean)}, {@link #unrelate(TypedElement, PropertyDefinition, TypedElement)},
 * {@link #removeEntry(TypedElement, IFieldEntry)} and {@link #clearOneSideRelation(TypedElement, PropertyDefinition)}).
 * <p>
 * There are also methods, that will bypass the event system of the application (see {@link #quickRelate(TypedElement, PropertyDefinition, TypedElement)}
 * and {@link #quickDoRemoveRelation(TypedElement, PropertyDefinition, TypedElement)}). These are only to be used in situations where sending events would confuse certain parts of the system.
 *
 */
public class PropertyHandler {

	/**
	 * Will return the entry stored for one property and the element or <tt>null</tt> if it's not set.
	 * <p>
	 * {@link IEntryWrapper}s will be resolved to their current content.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @return {@link IFieldEntry}, this might be a {@link TypedElement} relation
	 */
	public static IFieldEntry getFieldEntry(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		if (te == null || pd == null) {
			return null;
		}
		assertType(te, pd);
		if (pd.isToMany()) {
			throw new de.evbenia.core.utils.InternalError("getProperty() can not be used for toMany properties.");
		}
		// Type and to-many errors are raised above. Any failure while reading the value is
		// reported as "not set".
		try {
			return getCurrentEntry(te.getProperty(pd));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Will return the entry of the {@link IEntryWrapper}.
	 *
	 * @param entry {@link IEntryWrapper} or <tt>other</tt>
	 * @return {@link IFieldEntry}, entry of wrapper or <tt>entry</tt>
	 */
	public static IFieldEntry getCurrentEntry(IFieldEntry entry) {
		if (entry instanceof IEntryWrapper) {
			entry = ((IEntryWrapper) entry).getEntry();
		}
		return entry;
	}

	/**
	 * Will return a {@link List} of {@link TypedElement}s related to the {@link TypedElement}s by means of a {@link PropertyDefinition}.
	 * When the <tt>pd</tt> is <tt>toMany</tt> all related objects will be returned, otherwise the entry will be returned. If the <tt>pd</tt>
	 * has a base type as {@link TypeDefinition} or the {@link TypedElement} does not have the property in the current context, {@link Collections#emptyList()}
	 * is returned.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @return {@link List} of {@link TypedElement}s
	 */
	public static List<TypedElement> getRelatedAsList(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		if ((te == null) || (pd == null) || !te.hasProperty(pd)) {
			// The shared immutable empty list is returned here, so callers must not add to the
			// result.
			return Collections.emptyList();
		}
		if (pd.getType().isBaseType()) {
			return Collections.emptyList();
		}
		assertType(te, pd);
		List<TypedElement> elements = new ArrayList<TypedElement>();
		IFieldEntry entry;
		if (pd.isToMany()) {
			// Entries that resolve to `null` or to something other than a `TypedElement` are
			// skipped.
			for (IListEntry element : ((PropertyList) te.getProperty(pd)).list) {
				entry = PropertyHandler.getCurrentEntry(element);
				if ((entry != null) && (entry instanceof TypedElement)) {
					elements.add((TypedElement) entry);
				}
			}
			return elements;
		} else {
			entry = PropertyHandler.getFieldEntry(te, pd);
			if ((entry != null) && (entry instanceof TypedElement)) {
				elements.add((TypedElement) entry);
			}
			return elements;
		}
	}

	/**
	 * Tests if <tt>pd</tt> is a member of the type of <tt>te</tt>.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 */
	private static void assertType(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		// The property must be owned by exactly the element's type as judged by `equals`.
		if ((te != null) && (pd != null) && pd.getOwner().equals(te.getType())) {
			return;
		}
		throw new InvalidArgumentException(
				new I18NMessage(EvaluationMessage.notAMember, new Object[] { pd, ((te != null) ? te.getType() : "NO_TYPE") }));
	}

	/**
	 * Will test if the <tt>entry</tt> is of type <tt>type</tt>. If <tt>entry</tt> is <tt>null</tt> <tt>true</tt> is returned.
	 *
	 * @param type {@link TypeDefinition}, the <tt>Type</tt>
	 * @param entry {@link IFieldEntry}
	 * @return <tt>true</tt> if <tt>entry</tt> is of type <tt>type</tt>
	 */
	private static boolean isOfType(TypeDefinition type, IFieldEntry entry) {
		if (entry == null) {
			return true;
		} else if (type == null) {
			return false;
		}
		return type.isOfType(entry);
	}

	/**
	 * Multiple checks, that will see, if anything in the system would change, when assigning <tt>second</tt> to property <tt>pd</tt> at object <tt>first</tt>.
	 * <p>
	 * This will check, if <tt>first</tt> has the property <tt>pd</tt> set to a value different from <tt>second</tt>.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param second {@link IFieldEntry}
	 * @param ref {@link TypedElement}, this is the reference element that is used to indicate the position of <tt>ref</tt> in a {@link List}.
	 * It is only used, when list order is of importance, that is when adding to a list and when <tt>first</tt> is already in the list (moving entries).
	 * @param after <tt>true</tt>, if <tt>other</tt> is to be inserted after <tt>ref</tt> in a {@link List}.
	 * <tt>false</tt>, if <tt>other</tt> is to be inserted before <tt>ref</tt> in a {@link List}.
	 * @param testSequence tests for implicit changes to the sequence of all relations.
	 * @return Whether the changes in the system will result in any change.
	 * @throws EvaluationException
	 */
	public static boolean anythingDifferent(TypedElement first, PropertyDefinition pd, IFieldEntry second, TypedElement ref, boolean after,
			boolean testSequence) throws EvaluationException {
		try {
			if (pd.getType().isBaseType()) {
				return anythingDifferentForBase(first, pd, second);
			} else {
				// For relation types, `second` must resolve to a `TypedElement`; otherwise the
				// cast fails.
				return anythingDifferentForRelation(first, pd, (TypedElement) PropertyHandler.getCurrentEntry(second), ref, after, testSequence);
			}
		} catch (InvalidArgumentException e) {
			// A failed argument check is logged and treated as "nothing would change".
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks, if setting property <tt>pd</tt> at te to value <tt>element</tt> would change comparing with current value and if
	 * value could possibly be unique if it is specified to be unique. Possible problems with uniqueness of property is reported
	 * in the usual way {@link #setFieldEntry(TypedElement, PropertyDefinition, IFieldEntry)}. So this shall be used in advance to decide
	 * if {@link #setFieldEntry(TypedElement, PropertyDefinition, IFieldEntry)} is worth tried at all.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param element {@link IFieldEntry}
	 * @return whether change could succeed
	 */
	@SuppressWarnings("boxing")
	private static boolean anythingDifferentForBase(TypedElement te, PropertyDefinition pd, IFieldEntry element) throws EvaluationException {
		if ((te == null) || (pd == null)) {
			return false;
		}
		IFieldEntry orig = te.getProperty(pd), adapted = (orig instanceof IEntryWrapper) ? ((IEntryWrapper) orig).getEntry() : orig;
		// The value is normalized by the property before comparing, so an input that adapts to the
		// stored value counts as unchanged.
		element = pd.adaptValue(element);
		boolean changed = (element == null) ? ((adapted != null)) : (!element.equals(adapted));
		// Uniqueness is checked only for real changes to non-default values. `unique == 0`
		// disables the check and `2` makes a conflict fatal. Any other value reports the conflict
		// and cancels the change when `logMessage` returns `false`.
		if (changed && (pd.unique != 0) && !pd.getType().isDefaultValue(element)) {
			List<TypedElement> same = te.checkUnique(pd, element);
			if (!same.isEmpty()) {
				UniqueElementException e = new UniqueElementException(pd, same, element);
				if (pd.unique == 2) {
					throw e;
				} else {
					if (!Logger.logMessage(e.getProblems())) {
						return false;
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Checks, if relating <tt>second</tt> to <tt>first</tt> via property <tt>pd</tt> would change anything, including the
	 * reverse property and the position in lists. Possible problems with uniqueness of property is reported
	 * in the usual way {@link #setFieldEntry(TypedElement, PropertyDefinition, IFieldEntry)}.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param second {@link TypedElement}
	 * @param ref {@link TypedElement}
	 * @return whether change could succeed
	 */
	private static boolean anythingDifferentForRelation(TypedElement first, PropertyDefinition pd, TypedElement second, TypedElement ref, boolean after,
			boolean testSequence) throws InvalidArgumentException, EvaluationException {
		if ((first == null) || (second == null) || (pd == null) || pd.getType().isBaseType()) {
			return false;
		}
		TypedElement old = null;
		try {
			if (!pd.isToMany()) {
				old = (TypedElement) getFieldEntry(first, pd);
			}
		} catch (NullPointerException e) {
			old = null;
		}
		if (!pd.isToMany() && (second == old)) {
			return false;
		}
		// sequence in list changes? --> if element is not in right position
		if (pd.isToMany()) {
			List<TypedElement> list = getRelatedAsList(first, pd);
			int pos = list.indexOf(second);
			if ((pos >= 0) && (ref != null)) {
				int refPos = list.indexOf(ref) + ((after) ? 1 : -1);
				if (refPos == pos) {
					return false;
				}
			}
		}

		// This mirrors the steps of `relate` without modifying anything. It returns `true` as soon
		// as any one side would change.
		boolean changed = false;
		final PropertyDefinition rpd = pd.reverse;
		if (rpd != null) {
			// old and 'other' for elements that have other relations.
			TypedElement other = null;
			try {
				if (!rpd.isToMany()) {
					other = (TypedElement) getFieldEntry(second, rpd);
				}
			} catch (NullPointerException e) {
				other = null;
			}

			if (!pd.isToMany()) {
				if (!rpd.isToMany()) {
					// Checking against `null` reports a change exactly when the current value is
					// not `null`.
					changed |= anythingDifferentForBase(old, rpd, null);
					changed |= anythingDifferentForBase(other, pd, null);
				} else {
					changed |= anythingDifferentForRemove(old, rpd, first);
				}
			} else if (!rpd.isToMany()) {
				// For a list property with a single-valued reverse, a change is needed whenever
				// `second` currently points at something other than `first`.
				changed = other != first;
			}
		}
		if (changed) {
			return true;
		}
		if (pd.isToMany()) {
			changed |= anythingDifferentForToMany(first, pd, second, ref, after, testSequence);
		} else {
			changed |= anythingDifferentForBase(first, pd, second);
		}
		if (changed) {
			return true;
		}
		if (rpd != null) {
			if (rpd.isToMany()) {
				changed |= anythingDifferentForToMany(second, rpd, first, null, true, false);
			} else {
				changed |= anythingDifferentForBase(second, rpd, first);
			}
		}
		return changed;
	}

	/**
	 * There is a relation element to 'te' and 'te' is to remove it from the field.
	 * <p>
	 * This will call {@link #anythingDifferentForBase(TypedElement, PropertyDefinition, IFieldEntry)} to check if the value would change when setting it to null or removing the element.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param rel {@link TypedElement} to be removed from relation
	 */
	private static boolean anythingDifferentForRemove(TypedElement te, PropertyDefinition pd, TypedElement rel) throws EvaluationException {
		if ((te != null) && (pd != null) && (rel != null)) {
			if (pd.isToMany()) {
				List<IListEntry> list = ((PropertyList) te.getProperty(pd)).list;
				if ((list != null) && (indexOf(list, rel) >= 0)) {
					return true;
				}
				return false;
			} else {
				IFieldEntry old = te.getProperty(pd);
				if (old == null) {
					return false;
				}
				if (!rel.equals(getCurrentEntry(old))) {
					return false;
				}
				return anythingDifferentForBase(te, pd, null);
			}
		} else {
			return false;
		}
	}

	/**
	 * Will determine, if performing a change for property <tt>pd</tt> on object <tt>first</tt>. This will test if:
	 * <ul>
	 * <li><tt>second</tt> can be added to the <tt>list</tt> specified by <tt>pd</tt> at object <tt>first</tt>.
	 * <li>if it is first added to the end of the list (no reference element specified)
	 * <li>if it is actually moved within the list (if necessary)
	 * </ul>
	 * <p>
	 * <tt>true</tt> means, something would change if the operation would be performed.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param second {@link TypedElement} to check
	 * @param ref {@link IListEntry}, insert element after or before this element. <tt>null</tt> means to add to front/end of list (depending on flag <tt>after</tt>).
	 * @param after <tt>true</tt>, if <tt>other</tt> is to be inserted after <tt>ref</tt> in a {@link List}.
	 * <tt>false</tt>, if <tt>other</tt> is to be inserted before <tt>ref</tt> in a {@link List}.
	 * @return <tt>true</tt>, <tt>second</tt> is not yet in any {@link PropertyList} referenced by <tt>pd</tt> or <tt>ref</tt> is <tt>null</tt> and <tt>second</tt> is not referred to in a reference.
	 */
	private static boolean anythingDifferentForToMany(TypedElement first, PropertyDefinition pd, TypedElement second, IListEntry ref, boolean after,
			boolean testSequence) {
		if (second == null) {
			return false;
		}
		List<IListEntry> list = ((PropertyList) first.getProperty(pd)).list;
		if (!contains(list, second)) {
			return true;
		}

		if (testSequence) {
			if ((ref != null) && (ref != second)) {
				if (contains(list, ref)) {
					if (!isAtPosition(list, second, ref, after)) {
						return true;
					}
				}
			} else if (ref == null) {
				// `size` counts only entries that resolve to a value. For three live entries with
				// `after` `true`, index 2 means `second` is already last and nothing would change.
				int index = indexOf(list, second), size = size(list);
				if ((after && index != (size - 1)) || (!after && index != 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Will set or relate an element to {@link PropertyList} in <tt>pd</tt>. If <tt>pd</tt> has the {@link TypeDefinition} of <tt>second</tt> as a base type,
	 * then <tt>second</tt> will be assigned as a normal value, else it will be treated as {@link TypedElement} and a relation
	 * will be set.
	 * <p>
	 * The position in any list is only evaluated for {@link PropertyList}s.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param second {@link IFieldEntry}, the value.
	 * @param ref {@link IListEntry}, insert element after or before this element. <tt>null</tt> means to add to end of list.
	 * @param after <tt>true</tt>, if <tt>other</tt> is to be inserted after <tt>ref</tt> in a {@link List}.
	 * <tt>false</tt>, if <tt>other</tt> is to be inserted before <tt>ref</tt> in a {@link List}.
	 * @return <tt>true</tt>, if a change occurred or if the operation added or changed the <tt>ref</tt> entry.
	 * @throws EvaluationException
	 */
	public static boolean setOrRelate(TypedElement first, PropertyDefinition pd, IFieldEntry second, TypedElement ref, boolean after, boolean replace)
			throws InvalidArgumentException, EvaluationException {
		if (pd.getType().isBaseType()) {
			return setFieldEntry(first, pd, second);
		} else {
			boolean changed = relate(first, pd, (TypedElement) PropertyHandler.getCurrentEntry(second), ref, after);
			// After `second` is placed next to `ref`, `ref` is unrelated, so `second` takes over
			// its place. Single-valued relations need no such step because `relate` overwrites
			// them.
			if (replace && pd.isToMany()) {
				changed |= unrelate(first, pd, ref);
			}
			return changed;
		}
	}

	/**
	 * Will set the entry <tt>element</tt> to the {@link PropertyDefinition} <tt>pd</tt> on {@link TypedElement} <tt>te</tt>.
	 * <p>
	 * <em>Relations should not be set with this - use {@link #relate(TypedElement, PropertyDefinition, TypedElement, TypedElement, boolean)} instead.</em>  This is to dynamically assign entry field values to properties. This may be used with entries found by {@link #getCurrentEntry(IFieldEntry)}.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param element {@link IFieldEntry}
	 * @return <tt>true</tt>, if the operation succeeded.
	 * @throws EvaluationException
	 * @throws InvalidArgumentException
	 */
	public static boolean setFieldEntry(TypedElement te, PropertyDefinition pd, IFieldEntry element) throws InvalidArgumentException, EvaluationException {
		if ((te == null) || (pd == null)) {
			return false;
		}
		assertType(te, pd);
		// `null` always passes this check. For a relation type, `relate` then ignores it, so
		// `null` cannot clear a relation through this method.
		if (!isOfType(pd.getType(), element)) {
			throw new de.evbenia.core.utils.InternalError("Cannot set property: Expected " + pd.getType() + " but got " + element);
		} else {
			if (!pd.getType().isBaseType()) {
				return relate(te, pd, (TypedElement) element, null, true);
			} else {
				return doSetFieldEntry(te, pd, element);
			}
		}
	}

	/**
	 * In cases of loading model elements an entry field can be set to a value only - this is regardless if the
	 * type of the {@link PropertyDefinition} is a {@link TypedElement} relation.
	 * @param te container
	 * @param pd {@link PropertyDefinition}
	 * @param entry stored value (most of {@link IFieldEntry}s)
	 */
	public static void setLoadedFieldEntry(TypedElement te, PropertyDefinition pd, IFieldEntry entry) {
		// Loading stores the value directly, with no type check, comparison or event; only paths
		// and date formatters are prepared.
		if (entry instanceof ControlledPath) {
			ControlledPathManager.getDefault().adaptControlledPath(te, pd, (ControlledPath) entry);
		}
		if (entry instanceof DateElement) {
			((DateElement) entry).formatter = (DateFormatter) pd.getFormatter();
		}
		te.loadProperty(pd, entry);
	}

	/**
	 * Will set the entry <tt>entry</tt> to the {@link PropertyDefinition} <tt>pd</tt> on {@link TypedElement} <tt>te</tt>
	 * and notify about the change.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param entry {@link IFieldEntry}
	 * @return <tt>true</tt>, if the operation succeeded.
	 */
	@SuppressWarnings("boxing")
	private static boolean doSetFieldEntry(TypedElement te, PropertyDefinition pd, IFieldEntry entry) throws EvaluationException {
		if ((te == null) || (pd == null)) {
			return false;
		}
		// Controlled paths are adjusted before the comparison, so an adapted path is compared, not
		// the raw input.
		if (pd.getType() instanceof ControlledPathTypeDefinition) {
			ControlledPathManager.getDefault().adaptControlledPath(te, pd, (ControlledPath) entry);
		}
		IFieldEntry orig = te.getProperty(pd),
				adapted = (orig instanceof IEntryWrapper) ? ((IEntryWrapper) orig).getEntry() : orig;
		// Clearing a relation throws first if controlled paths run through it, so the property is
		// left unchanged.
		if ((entry == null) && (adapted instanceof TypedElement)) {
			checkForControlledPaths(te, (TypedElement) adapted);
		}
		entry = pd.adaptValue(entry);
		boolean changed = (entry == null) ? ((adapted != null)) : (!entry.equals(adapted));
		if (changed) {
			// The formatter is attached only to a value that is actually stored.
			if (entry instanceof DateElement) {
				((DateElement) entry).formatter = (DateFormatter) pd.getFormatter();
			}
			te.setProperty(pd, entry);
			if (entry != null) {
				Notifier.notify(new PropertyChangedEvent(te, pd, entry, orig, false));
			} else {
				// Clearing sends an `UnrelateEvent` with position -1, since a single field has no
				// list position. The unresolved original entry is passed along.
				Notifier.notify(new UnrelateEvent(te, pd, orig, -1));
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Will add, substitute or move an entry for a {@link PropertyList} to a specified position.
	 * <ul>
	 * <li>If the <tt>ref</tt> is <tt>null</tt> and <tt>after</tt> <tt>true</tt>, the <tt>entry</tt> will be added at the end
	 * of the list or at the front otherwise.
	 * <li>When <tt>second</tt> will be inserted twice the {@link UnrelateEvent} for the first entry will be sent to notify the listeners.
	 * </ul>
	 * <p>
	 * System wide changes will be notified through the usual {@link PropertyChangedEvent}s or {@link UnrelateEvent}s, depending if the
	 * <tt>entry</tt> is already present in the list or not.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param second {@link TypedElement}
	 * @param ref {@link IListEntry}, insert element after or before this element. <tt>null</tt> means to add to end of list.
	 * @param after <tt>true</tt>, if <tt>second</tt> is to be inserted after <tt>ref</tt> in a {@link List}.
	 * <tt>false</tt>, if <tt>other</tt> is to be inserted before <tt>ref</tt> in a {@link List}.
	 * @param insert <tt>true</tt>, if <tt>second</tt> is to be inserted after <tt>ref</tt> in a {@link List}.
	 * <tt>false</tt>, if <tt>second</tt> is substitute the entry <tt>ref</tt>.
	 * @return <tt>true</tt>, if a change occurred or if the operation added or changed the <tt>ref</tt> entry.
	 */
	static boolean doSetToManyEntry(TypedElement first, PropertyDefinition pd, TypedElement second, IListEntry ref, boolean after, boolean insert) {
		if (second == null) {
			return false;
		}
		List<IListEntry> list = ((PropertyList) first.getProperty(pd)).list;
		IListEntry orig = null;
		// The lock covers the removal, the `UnrelateEvent` for the removal and the reinsertion, so
		// code that synchronizes on the same list never sees the entry missing.
		// `PropertyChangedEvent` is sent only after the lock is released.
		synchronized (list) {
			// remove from list
			if (contains(list, second)) {
				// An entry already in the list is never added twice. Without a usable `ref` there
				// is no position to move it to, so nothing changes.
				if ((ref == null) || (ref == second) || !contains(list, ref)) {
					return false;
				} else if (isAtPosition(list, second, ref, after)) {
					return false;
				} else {
					int pos = remove(list, second);
					Notifier.notify(new UnrelateEvent(first, pd, second, pos));
					// A moved entry is always inserted, never substituted, even when the caller
					// asked for substitution. Replacing `ref` here would drop `ref` from the list
					// as well.
					insert = true;
				}
			}
			// The index is taken after `second` was removed, so it refers to the shortened list.
			// With [A,B,C], moving A after C: removal gives [B,C], C is at 1, `after` makes it 2,
			// and the result is [B,C,A].
			int arrIndex = indexOf(list, ref);
			// If `ref` is `null` or not in the list, `indexOf` gives -1 and the entry goes to the
			// end (`after`) or the front.
			if ((arrIndex >= 0) && (arrIndex < list.size())) {
				if (insert) {
					if (after) {
						arrIndex++;
					}
					list.add(arrIndex, second);
				} else {
					orig = list.get(arrIndex);
					list.set(arrIndex, second);
				}
			} else {
				if (after) {
					list.add(second);
				} else {
					list.add(0, second);
				}
			}
		}
		Notifier.notify(new PropertyChangedEvent(first, pd, second, orig, ref, after));
		return true;
	}

	/**
	 * Clear the content of a {@link PropertyList} or standard field.
	 * <p>
	 * For lists, each related element is unrelated on both sides.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 */
	public static void clearPropertyList(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException, EvaluationException {
		if ((te == null) || (pd == null) || !te.hasProperty(pd)) {
			return;
		}
		if (pd.isToMany()) {
			// `getRelatedAsList` returns a fresh list, so unrelating while iterating does not
			// modify the list being iterated.
			for (TypedElement oldValue : getRelatedAsList(te, pd)) {
				unrelate(te, pd, oldValue);
			}
			// The list itself is dropped without an event; the per-element events were already
			// sent by `unrelate`.
			te.setPropertyInternal(pd, null);
		} else {
			doSetFieldEntry(te, pd, null);
		}
	}

	/**
	 * Clear the content of a {@link PropertyList} or standard field.
	 * <p>
	 * For lists, the related elements are only removed on this side; their reverse properties are left untouched.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 */
	public static void clearOneSideRelation(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException, EvaluationException {
		if ((te == null) || (pd == null) || !te.hasProperty(pd)) {
			return;
		}
		if (pd.isToMany()) {
			for (TypedElement oldValue : getRelatedAsList(te, pd)) {
				// Only this side is cleared; the reverse properties of the related elements keep
				// pointing at `te`.
				doRemoveRelation(te, pd, oldValue);
			}
			te.setPropertyInternal(pd, null);
		} else {
			doSetFieldEntry(te, pd, null);
		}
	}

	/**
	 * Will remove an entry from a {@link TypedElement} by clearing the first single-valued field holding it.
	 * <p>
	 * This will iterate over all fields to determine which is to cleared.
	 *
	 * @param te {@link TypedElement}
	 * @param entry entry to be removed
	 */
	public static void removeEntry(TypedElement te, IFieldEntry entry) throws EvaluationException {
		for (PropertyDefinition pd : te.getAllExistingFields()) {
			// The comparison is against the stored entry without resolving wrappers. Only the
			// first matching single-valued field is cleared, and list properties are skipped.
			if (!pd.isToMany() && entry.equals(te.getProperty(pd))) {
				doSetFieldEntry(te, pd, null);
				break;
			}
		}
	}

	/**
	 * Will relate the two elements, if both are present. If a property is set and present already, it will be reassigned to the new value.
	 * (If it is a {@link PropertyList} it will be added to the list.)
	 * <p>
	 * System wide changes will be notified through the usual {@link PropertyChangedEvent}s or {@link UnrelateEvent}s.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition} the property to set in first (also set in second over the reverse property)
	 * @param second {@link TypedElement} to set to
	 * @param ref {@link IListEntry} the useable element depending on type of pd
	 * @param after <tt>true</tt>, if <tt>second</tt> is to be inserted after <tt>ref</tt> in a {@link List}.
	 * <tt>false</tt>, if <tt>second</tt> is to be inserted before <tt>ref</tt> in a {@link List}.
	 * @return <tt>true</tt>, if a change occurred.
	 * @throws InvalidArgumentException
	 * @throws EvaluationException
	 */
	@SuppressWarnings("boxing")
	public static boolean relate(TypedElement first, PropertyDefinition pd, TypedElement second, TypedElement ref, boolean after)
			throws InvalidArgumentException, EvaluationException {
		if ((first == null) || (second == null) || (pd == null)) {
			return false;
		}
		if (pd.getType().isBaseType()) {
			return false;
		}
		assertType(first, pd);
		if (!isOfType(pd.getType(), second)) {
			throw new de.evbenia.core.utils.InternalError("Cannot relate: Expected " + pd.getType() + " but got " + second);
		}

		TypedElement old = null;
		try {
			if (!pd.isToMany()) {
				old = (TypedElement) getFieldEntry(first, pd);
			}
		} catch (NullPointerException e) {
			old = null;
		}
		// Identity, not `equals`, decides whether the single-valued relation is already set.
		if (!pd.isToMany() && (second == old)) {
			return false;
		}
		// sequence in list changes? --> if element is not in right position
		if (pd.isToMany()) {
			List<TypedElement> list = getRelatedAsList(first, pd);
			int pos = list.indexOf(second);
			if ((pos >= 0) && (ref != null)) {
				// This is the position `second` would need for the move to be a no-op. With
				// [A,B,C], `ref` B, `after` `true`: 1+1 = 2, which is C's index, so moving C there
				// changes nothing. If `ref` is absent, the value is 0 or -2.
				int refPos = list.indexOf(ref) + ((after) ? 1 : -1);
				if (refPos == pos) {
					return false;
				}
			}
		}

		boolean changed = false;
		final PropertyDefinition rpd = pd.reverse;
		if (rpd != null) {
			// This check throws before anything has been modified, so a type mismatch on the
			// reverse side leaves both elements untouched.
			assertType(second, rpd);
			// old and 'other' for elements that have other relations.
			TypedElement other = null;
			try {
				if (!rpd.isToMany()) {
					other = (TypedElement) getFieldEntry(second, rpd);
				}
			} catch (NullPointerException e) {
				other = null;
			}

			// Before linking, the old partners are detached so that no third element still points
			// at `first` or `second`. For one-to-one, `old` loses its reverse link and `other`
			// loses its forward link. For many-to-one, `first` is taken out of `old`'s list.
			if (!pd.isToMany()) {
				if (!rpd.isToMany()) {
					changed |= doSetFieldEntry(old, rpd, null);
					changed |= doSetFieldEntry(other, pd, null);
				} else {
					changed |= doRemoveRelation(old, rpd, first);
				}
			} else {
				// Here `pd` is a list and the reverse is single-valued, so `second` can belong to
				// only one owner. It is removed from the list of its previous owner `other`.
				if (!rpd.isToMany()) {
					changed |= doRemoveRelation(other, pd, second);
				}
			}
		}
		// The forward side is set before the reverse side. Each step sends its own events, so
		// listeners see the forward change first.
		if (pd.isToMany()) {
			changed |= doSetToManyEntry(first, pd, second, ref, after, true);
		} else {
			changed |= doSetFieldEntry(first, pd, second);
		}
		if (rpd != null) {
			if (rpd.isToMany()) {
				// With `ref` `null` the reverse entry is appended at the end. If `first` is
				// already in that list, nothing changes and no event is sent.
				changed |= doSetToManyEntry(second, rpd, first, null, true, false);
			} else {
				changed |= doSetFieldEntry(second, rpd, first);
			}
		}
		return changed;
	}

	/**
	 * Will unrelate the two elements, if both are present and in the list.
	 *
	 * System wide changes will be notified through the usual {@link PropertyChangedEvent}s or {@link UnrelateEvent}s.
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition} the property to set in source (also set in target over the reverse property)
	 * @param second {@link TypedElement} to be unrelated
	 * @return <tt>true</tt>, if the relations where removed
	 */
	public static boolean unrelate(TypedElement first, PropertyDefinition pd, TypedElement second) throws EvaluationException {
		if ((first == null) || (second == null) || (pd == null)) {
			return false;
		}
		// Each side is removed independently, and the result is `true` if either side changed.
		boolean changed = doRemoveRelation(first, pd, second);
		final PropertyDefinition rpd = pd.reverse;
		if (rpd != null) {
			changed |= doRemoveRelation(second, rpd, first);
		}
		return changed;
	}

	/**
	 * Will remove the relationship between the two elements. If the property is a {@link PropertyList}, then the element will be
	 * removed from the list.
	 * <p>
	 * System wide changes will be notified through {@link UnrelateEvent}s.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition} the property to remove
	 * @param rel {@link TypedElement} to be removed from relation
	 */
	static boolean doRemoveRelation(TypedElement te, PropertyDefinition pd, TypedElement rel) throws EvaluationException {
		if ((te == null) || (pd == null) || (rel == null)) {
			return false;
		}
		// refuse the removal if controlled paths run through this relation, seen from either side
		checkForControlledPaths(te, rel);
		checkForControlledPaths(rel, te);

		if (pd.isToMany()) {
			// -1 means `rel` was not in the list; then no event is sent and `false` is returned.
			int pos = remove(((PropertyList) te.getProperty(pd)).list, rel);
			if (pos >= 0) {
				Notifier.notify(new UnrelateEvent(te, pd, rel, pos));
				return true;
			}
		} else {
			IFieldEntry old = te.getProperty(pd);
			if (old == null) {
				return false;
			}
			if (rel.equals(getCurrentEntry(old))) {
				return doSetFieldEntry(te, pd, null);
			}
		}
		return false;
	}

	/**
	 * This will see, if controlled paths run through the relationship between <tt>element</tt> and <tt>related</tt>.
	 * <p>
	 * If so, an {@link EvaluationException} listing the affected paths is thrown.
	 *
	 * @param element {@link TypedElement}
	 * @param related related {@link TypedElement}
	 * @throws EvaluationException
	 */
	public static void checkForControlledPaths(TypedElement element, TypedElement related) throws EvaluationException {
		List<ControlledPath> cPaths = null;
		cPaths = ControlledPathManager.getDefault().getCPathOccuranceElements(element, related);
		// Nothing is thrown unless at least one controlled path is found.
		if (cPaths != null && !cPaths.isEmpty()) {
			Message problems =
				Message.createCoverMessage(PropertyHandler.class, EvaluationMessage.controlledPathsExistMsg);
			problems.severity = 1;
			Message iProblems = Message.createCoverMessage(PropertyHandler.class, new I18NMessage(EvaluationMessage.controlledPathsMember,
					new Object[] { element}));
			for (ControlledPath cPath : cPaths) {
				iProblems.addInfo(new I18NMessage(EvaluationMessage.occursIn, new Object[] { StringUtil.join(cPath.getPathElements(), ", ")}));
			}
			if (!iProblems.isEmpty()) {
				problems.add(iProblems);
				throw new EvaluationException(problems);
			}
		}
	}

	/**
	 * Will determine, if <tt>entry</tt> is in <tt>list</tt>.
	 * <p>
	 * {@link IEntryWrapper}s will be resolved.
	 *
	 * @param list {@link List} of {@link IListEntry}
	 * @param entry {@link IListEntry} to be searched for
	 * @return <tt>true</tt>, if <tt>entry</tt> is in <tt>list</tt>
	 */
	public static boolean contains(List<IListEntry> list, IListEntry entry) {
		if (list == null || entry == null) {
			return false;
		}
		for (IListEntry candidate : list) {
			if (entry.equals(getCurrentEntry(candidate))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The index of this <tt>entry</tt> in the list. <tt>-1</tt>, if not present.
	 * <p>
	 * {@link IEntryWrapper}s will be resolved.
	 *
	 * @param list {@link List} of {@link IListEntry}
	 * @param entry {@link IListEntry} to be searched for
	 * @return index of <tt>entry</tt> in <tt>list</tt>, <tt>-1</tt> if not present
	 */
	public static int indexOf(List<IListEntry> list, IListEntry entry) {
		if (entry == null) {
			return -1;
		}
		int i = 0;
		// A `null` entry ends the search, so entries after it are never found. `list` must not be
		// `null` here, unlike in `contains`.
		for (IListEntry candidate : list) {
			if (candidate == null) {
				break;
			}
			if (isActiveReference(candidate, entry)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private static int size(List<IListEntry> list) {
		int i = 0;
		// As in `indexOf`, counting stops at the first `null` entry, and wrappers resolving to
		// `null` are not counted.
		for (IListEntry entry : list) {
			if (entry == null) {
				break;
			}
			if (getCurrentEntry(entry) != null) {
				i++;
			}
		}
		return i;
	}

	/**
	 * Will find out, if <tt>element</tt> lies at the location in <tt>list</tt>, as indicated through <tt>ref</tt> and <tt>after</tt>.
	 * <p>
	 * Both <tt>element</tt> and <tt>ref</tt> have to be in <tt>list</tt>. The element lies at the right spot if it is <tt>ref</tt> itself or if
	 * it directly follows <tt>ref</tt> when <tt>after</tt> is <tt>true</tt>, or directly precedes it when <tt>after</tt> is <tt>false</tt>.
	 *
	 * @param list {@link List} of {@link IListEntry}.
	 * @param element {@link IListEntry}, will this element be in the required list position.
	 * @param ref {@link IListEntry} to determine location in <tt>list</tt>.
	 * @param after <tt>true</tt>, if <tt>element</tt> is behind <tt>ref</tt> in <tt>list</tt>.
	 * @return <tt>true</tt>, if the element is in the right position.
	 */
	static boolean isAtPosition(List<IListEntry> list, IListEntry element, IListEntry ref, boolean after) {
		int refIndex = indexOf(list, ref), arrIndex = indexOf(list, element);
		if ((refIndex >= 0) && (arrIndex >= 0)) {
			// `element` and `ref` being the same object counts as already in place.
			if (element == ref) {
				return true;
			} else if ((after && (arrIndex == (refIndex + 1))) || (!after && (arrIndex == (refIndex - 1)))) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Will determine, if <tt>entry</tt> is <tt>ref</tt>.
	 * <p>
	 * {@link IEntryWrapper}s will be resolved.
	 *
	 * @param entry {@link IListEntry}
	 * @param ref {@link IListEntry} to be searched for
	 * @return <tt>true</tt>, if <tt>entry</tt> is <tt>ref</tt>
	 */
	private static boolean isActiveReference(IListEntry entry, IListEntry ref) {
		if (ref == null) {
			return false;
		}
		if (ref.equals(getCurrentEntry(entry))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This will remove one element from the list.
	 *
	 * @param list {@link List} of {@link IListEntry}
	 * @param element {@link IListEntry} to be removed
	 * @return the original position of <tt>element</tt> or <tt>-1</tt> if not present
	 */
	private static int remove(List<IListEntry> list, IListEntry element) {
		if (list == null) {
			return -1;
		}
		// The position is determined with wrappers resolved, before the entry is removed.
		int pos = indexOf(list, element);
		list.remove(element);
		return pos;
	}

	/**
	 * Will relate the two elements, if both are present.
	 * Will not send events to listeners!
	 *
	 * @param first {@link TypedElement}
	 * @param pd {@link PropertyDefinition} the property to set in source (also set in target over the reverse property)
	 * @param second {@link TypedElement} to set to
	 * @return <tt>true</tt>, if a change occurred.
	 */
	public static boolean quickRelate(TypedElement first, PropertyDefinition pd, TypedElement second) {
		if ((first == null) || (pd == null) || (second == null)) {
			return false;
		}
		TypedElement old = null;
		try {
			if (!pd.isToMany()) {
				// No events are sent and no type checks are done. Stored entries are used as they
				// are, without resolving wrappers.
				old = (TypedElement) first.getProperty(pd);
			}
		} catch (NullPointerException e) {
			old = null;
		}
		if (!pd.isToMany() && (second == old)) {
			return false;
		}
		if (pd.isToMany()) {
			List<IListEntry> list = ((PropertyList) first.getProperty(pd)).list;
			// Membership here uses the list's own `equals` check, without resolving wrappers.
			if (list.contains(second)) {
				return false;
			}
		}

		boolean changed = false;
		final PropertyDefinition rpd = pd.reverse;
		if (rpd != null) {
			TypedElement other = null;
			try {
				if (!rpd.isToMany()) {
					other = (TypedElement) second.getProperty(rpd);
				}
			} catch (NullPointerException e) {
				other = null;
			}

			// The detach logic is the same as in `relate`, using internal setters that send no
			// events.
			if (!pd.isToMany()) {
				if (!rpd.isToMany()) {
					if (old != null) {
						changed |= old.setPropertyInternal(rpd, null);
					}
					if (other != null) {
						changed |= other.setPropertyInternal(pd, null);
					}
				} else if (old != null) {
					changed |= PropertyHandler.quickDoRemoveRelation(old, rpd, first);
				}
			} else if (!rpd.isToMany() && other != null) {
				changed |= PropertyHandler.quickDoRemoveRelation(other, pd, second);
			}
		}
		if (pd.isToMany()) {
			changed |= quickSetToManyEntry(first, pd, second);
		} else {
			changed |= first.setPropertyInternal(pd, second);
		}
		if (rpd != null) {
			if (rpd.isToMany()) {
				changed |= quickSetToManyEntry(second, rpd, first);
			} else {
				changed |= second.setPropertyInternal(rpd, first);
			}
		}
		return changed;
	}

	/**
	 * Will add entry at last position of list without notifying about the change.
	 *
	 * @param first {@link TypedElement} holding the list
	 * @param pd {@link PropertyDefinition} of the list
	 * @param second {@link TypedElement} to be added
	 * @return <tt>true</tt>, if this was changed
	 */
	static boolean quickSetToManyEntry(TypedElement first, PropertyDefinition pd, TypedElement second) {
		List<IListEntry> list = ((PropertyList) first.getProperty(pd)).list;
		// Entries are only ever appended; an element already in the list is left where it is.
		if (!list.contains(second)) {
			list.add(second);
			return true;
		}
		return false;
	}

	/**
	 * This will remove one element from the relation without updating the reverse property.
	 *
	 * @param te {@link TypedElement}
	 * @param pd {@link PropertyDefinition}
	 * @param rel {@link TypedElement} to be remove
	 * @return <tt>true</tt>, if something has changed
	 */
	public static boolean quickDoRemoveRelation(TypedElement te, PropertyDefinition pd, TypedElement rel) {
		// There is no `null` guard, so `te`, `pd` and `rel` must all be non-`null`.
		if (pd.isToMany()) {
			if (te.hasProperty(pd)) {
				return ((PropertyList) te.getProperty(pd)).list.remove(rel);
			}
		} else {
			IFieldEntry old = te.getProperty(pd);
			if (old == null) {
				return false;
			}
			if (rel.equals(getCurrentEntry(old))) {
				te.setProperty(pd, null);
				return true;
			}
		}
		return false;
	}
}
