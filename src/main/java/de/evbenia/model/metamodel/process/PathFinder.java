/*
 * Breadth-first search from a start type to a property, returning the dotted property path.
 * Candidates act as a first-in, first-out queue, and the done set stops types from being
 * revisited. Because of this, the path found has the fewest hops. For example, if start type A has
 * property x of type B, and B owns pd named name, the result is "x.name". The result is null for
 * null input or when pd cannot be reached.
 */
package de.evbenia.model.metamodel.process;

import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds a path from one node to another in the meta model.
 * 
 * 
 *
 */
public class PathFinder {

	/**
	 * Marked when a type is expanded and cleared per search, which keeps cyclic references from
	 * looping.
	 */
	private Set<TypeDefinition> done = new HashSet<TypeDefinition>();
	private List<PathCandidate> candidates = new ArrayList<PathCandidate>();

	public String findPath(TypeDefinition startTd, PropertyDefinition pd) {
		if (pd == null || startTd == null)
			return null;
		done.clear();
		candidates.clear();
		candidates.add(new PathCandidate("", startTd));
		while (! candidates.isEmpty()) {
			// Taking the head while appending at the tail makes the search breadth-first.
			PathCandidate candidate = candidates.remove(0);
			if (done.contains(candidate.type))
				continue;
			String path = findPath1(candidate, pd);
			if (path != null)
				return path;
		}
		return null;
	}

	private String findPath1(PathCandidate candidate, PropertyDefinition pd) {
		done.add(candidate.type);
		// The root candidate has an empty path, so a property on the start type yields its bare
		// name.
		String prefix = "".equals(candidate.path) ? "" : candidate.path + ".";
		for (PropertyDefinition prop: candidate.type.getPropDefs()) {
			if (prop == pd)
				return prefix + pd.getName();
			TypeDefinition type = prop.getType();
			// Base types own no navigable properties, so they are never queued.
			if (!type.isBaseType() && !done.contains(type))
				candidates.add(new PathCandidate(prefix + prop.getName(), prop.getType()));
		}
		return null;
	}

	
	//-----------------------------------------------------------------------
	
	class PathCandidate {
		String path;
		TypeDefinition type;
		public PathCandidate(String path, TypeDefinition type) {
			this.path = path;
			this.type = type;
		}
		
		@Override
		public String toString() {
			return "\"" + path + "\" " + "(" + type.getName() + ")";
		}
	}
}
