package de.evbenia.model.filters.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The FilterGroup collects filters for 1...n <code>TypeDefinition</code>s.
 * As there is only one filter per type in every set, the type is used as 
 * identifier for the filter.  
 * 
 */
public class NamedFilterGroup implements IParameterValue {
	
	public String name = "";
	public final List<TypeFilter> typeFilters = new ArrayList<>();
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * @return Array of contained filters. Empty array if none.
	 */
	public TypeFilter[] getTypeFilters() {
		// Returns a copy, so changing the array does not change the group.
		return typeFilters.toArray(new TypeFilter[typeFilters.size()]);
	}
	
	/**
	 * @return All {@link TypeDefinition}s with a {@link TypeFilter} in this set.
	 */
	public List<TypeDefinition> getAffected() {
		List<TypeDefinition> tds = new ArrayList<>(typeFilters.size());
		// Result order follows the order of typeFilters.
		for (int i = 0; i < typeFilters.size(); i++)
			tds.add(typeFilters.get(i).td);
		return tds;
	}

	/**
	 * @param td
	 * @return Filter condition. Null if no valid filter for type. 
	 */
	public IOperand getFilterCondition(final TypeDefinition td) {
		TypeFilter filter = getTypeFilter(td);
		// Null when there is no filter for td, and also when the filter has no valid rule.
		return filter != null ? filter.getCondition() : null;
	}
	
	/**
	 * Remove stored {@link TypeFilter} for the given object. 
	 * @param td
	 * @return True if a filter was present and got removed.
	 */
	public synchronized boolean clearFilter(final TypeDefinition td) {
		// If no filter exists, remove(null) is called. It returns false unless the list itself
		// holds a null entry.
		return typeFilters.remove(getTypeFilter(td));
	}
	
	/**
	 * Remove all filters in this set.
	 */
	public synchronized void clearAllFilters() {
		typeFilters.clear();
	}
	
	/**
	 * Get an existing or create a new {@link TypeFilter} and initialize it with the {@link TypeDefinition}.
	 * @param td the relevant {@link TypeDefinition} to store or null.
	 * @return Null if given {@link TypeDefinition} was null.
	 */
	public TypeFilter createTypeFilter(final TypeDefinition td) {
		if (td == null) return null;
		
		// An existing filter is reused, so each TypeDefinition has at most one filter in the
		// group.
		TypeFilter filter = getTypeFilter(td);
		if (filter == null) {
			filter = new TypeFilter();
			filter.setTd(td);
			typeFilters.add(filter);
		}
		return filter;
	}
	
	/**
	 * @param td
	 * @return Existing filter for this {@link TypeDefinition}. Null if none. 
	 */
	public TypeFilter getTypeFilter(final TypeDefinition td) {
		for (TypeFilter filter : typeFilters) {
			// Identity comparison: only the same TypeDefinition instance matches, not another one
			// with an equal name.
			if (filter.td == td)
				return filter;
		}
		return null;
	}
	
	public boolean isEmpty() {
		return typeFilters.isEmpty();
	}
	
	/**
	 * Restore transient information, that is {@link TypeDefinition}, <i>Rule</i>s and
	 * update given string values if necessary.
	 * @see TypeFilter#updateRules()
	 * @return True if string values have been updated. This implies sync is necessary.
	 */
	public boolean updateRules() {
		boolean needSave = false;
		for (TypeFilter filter : typeFilters)
			needSave |= filter.updateRules();
		return needSave;
	}
	
	/**
	 * Compare the contents of the filter set with another set.
	 * @param other
	 * @return True if both sets contain filters for the same types with equal path and cascade type.
	 */
	public boolean equalsContent(final NamedFilterGroup other) {
		// Equal sizes plus every own filter found in other make this symmetric only while each
		// type appears once per group.
		if (typeFilters.size() != other.getTypeFilters().length) return false;
		
		for (TypeFilter filter : typeFilters) {
			TypeFilter oFilter = other.getTypeFilter(filter.td);
			if (oFilter == null || !filter.path.equals(oFilter.path) 
					|| filter.cascadeType != oFilter.cascadeType)
				return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("NamedFilterGroup[").append(name)
		   .append(", ").append(typeFilters.size()).append(" filter(s)]").toString();
	}

}
