package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of a path object.
 * 
 */
public class ControlledPath implements IFieldEntry, IElement {
	
	/** {@link TypeDefinition} of the path objects */
	private ControlledPathTypeDefinition td;
	
	/** list of path elements */
	private List<TypedElement> path = new ArrayList<TypedElement>();
	
	/** list of indexes that is used to reload the path */
	public List<Integer> loadedPath = new ArrayList<Integer>();
	
	public ControlledPath(ControlledPathTypeDefinition td) {
		this.td = td;
	}
	
	@Override
	public TypeDefinition getType() {
		return td;
	}

	@Override
	public Object getValue() {
		return this;
	}
	
	public boolean isEmpty() {
		return path.isEmpty();
	}
	
	public int size() {
		return path.size();
	}
	
	public void clear() {
		path.clear();
	}
	
	/**
	 * Post: returns true if and only if no path element is <code>null</code>
	 */
	public boolean isValid() {
		// Null segments are allowed in path; this tells whether any are present.
		return !path.contains(null);
	}
	
	@Override
	public boolean isDefault() {
		// this can never be default in the sense that is defined in this application
		return false;
	}
	
	/**
	 * @return
	 * the actual path
	 */
	public TypedElement[] getPathElements() {
		// Returns a new array, so changes to it do not affect path.
		return path.toArray(new TypedElement[path.size()]);
	}

	public void addSegment(TypedElement element) {
		path.add(element);
	}
	
	/**
	 * This overload only records a type index and pk pair in loadedPath; loadedPath grows by two
	 * per call, and path is not touched.
	 */
	public void addSegment(int typeIndex, int pk) {
		loadedPath.add(typeIndex);
		loadedPath.add(pk);
	}
	
	public Iterator<TypedElement> iterator() {
		return path.iterator();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==null || !(obj instanceof ControlledPath)) {
			return false;
		}
		// Only path segments are compared; td and loadedPath play no part in equality.
		return equalsPath(((ControlledPath) obj).path);
	}
	
	@Override
	public int hashCode() {
		// The sum ignores order, and nulls add 0, so equal paths always get equal hashes.
		int hash = 0;
		for (TypedElement te : this.path) {
			hash += te!=null?  te.hashCode() :  0;
		}
		return hash;
	}
	

	/**
	 * Tests the equality of the this path and the specified path.
	 * 
	 * @param elements
	 * the specified result path
	 * 
	 * @return
	 * returns true if both paths are equal
	 */
	private boolean equalsPath(List<?> elements) {
		// Walks both lists in step; a length difference yields false, and nulls must sit at the
		// same positions.
		Iterator<?> otherIt = elements.iterator();
		Iterator<TypedElement> thisIt = this.iterator();
		TypedElement thisElement;
		Object otherElement;
		
		while (true) {
			if (!thisIt.hasNext()) {
				return !otherIt.hasNext();
			}
			if (!otherIt.hasNext()) {
				return false;
			}
			thisElement = thisIt.next();
			otherElement = otherIt.next();
			if (thisElement==null) {
				if (otherElement!=null) {
					return false;
				}
				continue;
			}
			if (otherElement==null) {
				return false;
			}
			if (!thisElement.equals(otherElement)) {
				return false;
			}
		}
	}


	@Override
	public int getCheckSum() {
		int hash = 0;
		for (TypedElement te : this.path) {
			// The sum ignores segment order and may wrap on overflow.
			hash += te!=null?  te.getCheckSum() :  0;
		}
		return hash;
	}
	
	@Override
	public String toString() {
		if (this.path.isEmpty()) {
			return "ControlledPath(empty)";
		}
		StringBuilder sb = new StringBuilder();
		for (TypedElement entry : this.path) {
			if (sb.length()!=0) {
				sb.append(", ");
			}
			sb.append(entry!=null? entry.toString() : "null");
		}
		return "ControlledPath(" + sb + ")";
	}
	
	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public int compareTo(IElement o) {
		// TODO compare controlled path elements!
		return 0;
	}

	@Override
	public boolean getBooleanValue() {
		return false;
	}

	@Override
	public Number getNumberValue() {
		return new Integer(0);
	}

	@Override
	public boolean isIntegerType() {
		return false;
	}
	
}
