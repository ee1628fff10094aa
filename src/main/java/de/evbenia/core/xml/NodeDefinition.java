package de.evbenia.core.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps one XML element to an object: its attributes and the child elements built from its collection members.
 */
public class NodeDefinition {

	/** The element name. */
	final String tagName;

	/** The class of the root object (root node only). */
	final Class<?> rootClass;

	/**
	 * The collection member of the parent object whose items this node maps; null for the root and for the items
	 * of the enclosing map key's list.
	 */
	String memberName;

	/** The attribute definitions in output order. */
	final List<AttributeDefinition> attributes = new ArrayList<>();

	/** The child node definitions in output order. */
	final List<NodeDefinition> children = new ArrayList<>();

	/**
	 * @param tagName the element name
	 * @param rootClass the class of the root object
	 */
	public NodeDefinition(String tagName, Class<?> rootClass) {
		this.tagName = tagName;
		this.rootClass = rootClass;
	}

	/**
	 * Creates the root object on load; by default a new instance through the public no-arg constructor.
	 *
	 * @param rootClass the class of the root object
	 * @return the object to fill
	 * @throws InstantiationException if the class cannot be instantiated
	 * @throws IllegalAccessException if the constructor is not accessible
	 */
	@SuppressWarnings("deprecation")
	protected Object createRootInstance(Class<?> rootClass) throws InstantiationException, IllegalAccessException {
		return rootClass.newInstance();
	}

	/**
	 * Adds a child element for each item of a collection member (or for each key of a map-of-lists member).
	 *
	 * @param tagName the element name of the items
	 * @param memberName the collection member of this node's object
	 * @return the new child node definition
	 */
	public NodeDefinition addNode(String tagName, String memberName) {
		NodeDefinition child = new NodeDefinition(tagName, null);
		child.memberName = memberName;
		children.add(child);
		return child;
	}

	/**
	 * Adds a child element for each item of the list that belongs to this node's map key.
	 *
	 * @param tagName the element name of the items
	 * @return the new child node definition
	 */
	public NodeDefinition addNode(String tagName) {
		NodeDefinition child = new NodeDefinition(tagName, null);
		children.add(child);
		return child;
	}

	/**
	 * Maps the attribute to the member of the same name.
	 *
	 * @param name the attribute and member name
	 */
	public void addAttribute(String name) {
		attributes.add(new AttributeDefinition(name, name));
	}

	/**
	 * Maps the attribute to a member with another name.
	 *
	 * @param attrName the attribute name
	 * @param memberName the member name
	 */
	public void addAttribute(String attrName, String memberName) {
		attributes.add(new AttributeDefinition(attrName, memberName));
	}

	/**
	 * @param def the attribute definition to add
	 */
	public void addAttribute(AttributeDefinition def) {
		attributes.add(def);
	}
}
