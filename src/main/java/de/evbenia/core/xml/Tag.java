package de.evbenia.core.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed XML element with all its attributes, its child tags and the object created for it.
 */
public class Tag {

	/** The object that was created (or filled) for this tag. */
	public Object element;

	/** The element name. */
	final String name;

	/** All attributes of the element, also those not mapped to a member. */
	final Map<String, Attribute> attributes = new HashMap<>();

	/** The child tags in document order. */
	final List<Tag> children = new ArrayList<>();

	/**
	 * @param name the element name
	 */
	Tag(String name) {
		this.name = name;
	}

	/**
	 * @param tagName the element name to look for
	 * @return the direct child tags with that name in document order, never null
	 */
	public List<Tag> getChildren(String tagName) {
		List<Tag> result = new ArrayList<>();
		for (Tag child : children) {
			if (child.name.equals(tagName)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * @param name the attribute name
	 * @return the attribute or null if the element does not have it
	 */
	public Attribute getAttribute(String name) {
		return attributes.get(name);
	}
}
