package de.evbenia.core.xml;

import de.evbenia.core.utils.SortedMapOfLists;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reflective XML persistence of an object tree, described by the node definitions that {@link #init()} returns.
 */
public abstract class XMLMemento {

	/** Line end of the written XML, whatever the platform. */
	private static final String NL = "\r\n";

	/** Text written after the XML declaration (may be null). */
	private final String header;

	/** The root node definition, built on first use. */
	private NodeDefinition rootNode;

	/**
	 * Memento without header.
	 */
	public XMLMemento() {
		// No header: the root tag follows the XML declaration directly.
		this(null);
	}

	/**
	 * @param header text written verbatim after the XML declaration, e.g. a stylesheet instruction
	 */
	public XMLMemento(String header) {
		this.header = header;
	}

	/**
	 * @return the root node definition of the mapping
	 */
	protected abstract NodeDefinition init();

	/**
	 * Called once after the whole tree was loaded, e.g. to resolve references from the tag attributes.
	 *
	 * @param rootTag the parsed root tag
	 * @param root the loaded root object
	 */
	protected abstract void afterLoad(Tag rootTag, Object root);

	/**
	 * Parses the XML and fills the root object (from {@link NodeDefinition#createRootInstance(Class)}) with it.
	 *
	 * @param input the XML source
	 * @return the root object
	 * @throws IOException if the XML cannot be read or mapped
	 */
	public Object loadAndInstantiate(Reader input) throws IOException {
		TagBuilder builder = new TagBuilder();
		try {
			// Parser errors are wrapped so that callers handle only IOException.
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(input), builder);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
		Tag rootTag = builder.root;
		NodeDefinition node = getRootNode();
		try {
			Object root = node.createRootInstance(node.rootClass);
			// The root tag keeps its object, like every item tag, so afterLoad can find objects by
			// tag.
			rootTag.element = root;
			setAttributes(rootTag, node, root);
			readChildren(rootTag, node, root);
			// Only called once every member has been filled.
			afterLoad(rootTag, root);
			return root;
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @param root the root object
	 * @return the XML document of the object tree
	 */
	public String marshal(Object root) {
		// The declaration says utf-8, so the writer given to save has to encode in UTF-8.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(NL);
		if (header != null) {
			// Appended as it is, without a line end of its own.
			sb.append(header);
		}
		try {
			writeNode(sb, getRootNode(), root, null, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Writes the XML document of the object tree, then flushes and closes the writer.
	 *
	 * @param root the root object
	 * @param out the target
	 * @throws IOException if writing fails
	 */
	public void save(Object root, Writer out) throws IOException {
		// The caller's writer is always closed, even when marshal throws.
		try (Writer w = out) {
			w.write(marshal(root));
			w.flush();
		}
	}

	private NodeDefinition getRootNode() {
		if (rootNode == null) {
			// init is only called on first use; later calls reuse the definition.
			rootNode = init();
		}
		return rootNode;
	}

	// ---------------------------------------------------------------------------------------------
	// writing
	// ---------------------------------------------------------------------------------------------

	/**
	 * @param keyItems the list of a map key (for the one-argument child nodes), else null
	 */
	@SuppressWarnings("unchecked")
	private static void writeNode(StringBuilder sb, NodeDefinition node, Object obj, List<?> keyItems, int depth)
			throws ReflectiveOperationException {
		indent(sb, depth);
		sb.append('<').append(node.tagName);
		for (AttributeDefinition def : node.attributes) {
			Object value = getMember(obj, def.memberName);
			// Null, false and zero values are not written; on load such members keep the value of
			// the new object.
			if (value == null || Boolean.FALSE.equals(value)
					|| value instanceof Number && ((Number) value).doubleValue() == 0) {
				continue;
			}
			String text = def.valueToString(value, obj);
			// An empty text is not written either.
			if (text != null && !text.isEmpty()) {
				sb.append(' ').append(def.attrName).append("=\"").append(escape(text)).append('"');
			}
		}
		StringBuilder inner = new StringBuilder();
		for (NodeDefinition child : node.children) {
			// A child without a member name describes the items of a map key's list; they are only
			// written within such a key.
			if (child.memberName == null) {
				if (keyItems != null) {
					for (Object item : keyItems) {
						writeNode(inner, child, item, null, depth + 1);
					}
				}
			} else {
				Object members = getMember(obj, child.memberName);
				// A SortedMapOfLists gives one tag per key, with the items of its list nested
				// inside.
				if (members instanceof SortedMapOfLists) {
					SortedMapOfLists<Object, Object> map = (SortedMapOfLists<Object, Object>) members;
					for (Object key : map.keyList()) {
						writeNode(inner, child, key, map.getList(key), depth + 1);
					}
				} else {
					for (Object item : items(members)) {
						writeNode(inner, child, item, null, depth + 1);
					}
				}
			}
		}
		// A node without child output becomes a self-closing tag.
		if (inner.length() == 0) {
			sb.append("/>").append(NL);
		} else {
			sb.append('>').append(NL).append(inner);
			indent(sb, depth);
			sb.append("</").append(node.tagName).append('>').append(NL);
		}
	}

	/**
	 * Anything other than an array or Iterable, null included, has no child tags.
	 */
	private static Iterable<?> items(Object members) {
		if (members instanceof Object[]) {
			return Arrays.asList((Object[]) members);
		}
		if (members instanceof Iterable) {
			return (Iterable<?>) members;
		}
		return Collections.emptyList();
	}

	private static void indent(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
	}

	/**
	 * Attribute values are always in double quotes, so single quotes need no escaping.
	 */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"':
				sb.append("&quot;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// reading
	// ---------------------------------------------------------------------------------------------

	private static void setAttributes(Tag tag, NodeDefinition node, Object obj) throws ReflectiveOperationException {
		for (AttributeDefinition def : node.attributes) {
			// An attribute missing from the XML leaves the member as the new object holds it.
			Attribute a = tag.getAttribute(def.attrName);
			if (a != null) {
				setMember(obj, def.memberName, a.value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void readChildren(Tag tag, NodeDefinition node, Object obj) throws ReflectiveOperationException {
		for (Tag childTag : tag.children) {
			NodeDefinition child = findChild(node, childTag.name);
			// Unknown tags are skipped; children without a member name are only read as items of a
			// map key.
			if (child == null || child.memberName == null) {
				continue;
			}
			String name = child.memberName;
			Field field = findField(obj.getClass(), name);
			Object members = (field != null) ? field.get(obj) : null;
			// The adder name comes from the member name without a trailing "s", e.g. "items" gives
			// "addItem".
			Method adder = findMethod(obj.getClass(), "add" + capitalize(singular(name)), 1);
			// A map member comes first, then an adder, then a collection from the field or the
			// getter.
			if (members instanceof SortedMapOfLists) {
				SortedMapOfLists<Object, Object> map = (SortedMapOfLists<Object, Object>) members;
				// The key class is the first type argument of the member type and the item class
				// the second; the member type must be parameterized with plain classes.
				Object key = newItem(childTag, child, typeArgument(obj, name, 0));
				List<Object> list = map.getList(key);
				for (Tag itemTag : childTag.children) {
					NodeDefinition itemNode = findChild(child, itemTag.name);
					if (itemNode != null && itemNode.memberName == null) {
						Object item = newItem(itemTag, itemNode, typeArgument(obj, name, 1));
						list.add(item);
						readChildren(itemTag, itemNode, item);
					}
				}
				// The key's own children are read afterwards; its list item tags are skipped
				// there, as they have no member name.
				readChildren(childTag, child, key);
			} else if (adder != null) {
				Object item = newItem(childTag, child, adder.getParameterTypes()[0]);
				adder.invoke(obj, item);
				readChildren(childTag, child, item);
			} else {
				if (members == null) {
					Method getter = findMethod(obj.getClass(), "get" + capitalize(name), 0);
					members = (getter != null) ? getter.invoke(obj) : null;
				}
				// With no collection to add to, the tag is dropped.
				if (members instanceof Collection) {
					Object item = newItem(childTag, child, typeArgument(obj, name, 0));
					((Collection<Object>) members).add(item);
					readChildren(childTag, child, item);
				}
			}
		}
	}

	private static Object newItem(Tag tag, NodeDefinition node, Class<?> itemClass)
			throws ReflectiveOperationException {
		// Item classes need a public constructor without arguments.
		Object item = itemClass.getConstructor().newInstance();
		setAttributes(tag, node, item);
		tag.element = item;
		return item;
	}

	private static NodeDefinition findChild(NodeDefinition node, String tagName) {
		for (NodeDefinition child : node.children) {
			// The first child with the tag name wins.
			if (child.tagName.equals(tagName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the class of the given type argument of the (generic) member type
	 */
	private static Class<?> typeArgument(Object obj, String name, int index) {
		Field field = findField(obj.getClass(), name);
		Type type = (field != null) ? field.getGenericType()
				: findMethod(obj.getClass(), "get" + capitalize(name), 0).getGenericReturnType();
		return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[index];
	}

	// ---------------------------------------------------------------------------------------------
	// member access
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the value through the getter, else the field; null if the member does not exist
	 */
	private static Object getMember(Object obj, String name) throws ReflectiveOperationException {
		// A get method is preferred to an is method, and either to the field.
		Method getter = findMethod(obj.getClass(), "get" + capitalize(name), 0);
		if (getter == null) {
			getter = findMethod(obj.getClass(), "is" + capitalize(name), 0);
		}
		if (getter != null) {
			return getter.invoke(obj);
		}
		Field field = findField(obj.getClass(), name);
		return (field != null) ? field.get(obj) : null;
	}

	/**
	 * Sets the value through the setter, else the field; skips members that do not exist or cannot take the text.
	 */
	private static void setMember(Object obj, String name, String text) throws ReflectiveOperationException {
		Method setter = findMethod(obj.getClass(), "set" + capitalize(name), 1);
		if (setter != null) {
			Object value = convert(setter.getParameterTypes()[0], text);
			// If the setter's type cannot be built from text, the field is tried instead.
			if (value != null) {
				setter.invoke(obj, value);
				return;
			}
		}
		Field field = findField(obj.getClass(), name);
		if (field != null) {
			Object value = convert(field.getType(), text);
			if (value != null) {
				field.set(obj, value);
			}
		}
	}

	/**
	 * @return the converted value or null if the type cannot be built from a string
	 */
	private static Object convert(Class<?> type, String text) {
		if (type == String.class) {
			return text;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type == int.class || type == Integer.class) {
			// A non-numeric text throws NumberFormatException, which is not wrapped into
			// IOException.
			return Integer.valueOf(text);
		}
		// Any other type, such as long or double, is not set.
		return null;
	}

	private static Method findMethod(Class<?> clazz, String name, int paramCount) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			// The first method with the name and parameter count wins, from the class up to its
			// superclasses; parameter types are not compared.
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == paramCount) {
					// Private members of mapped classes are reachable as well.
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	private static Field findField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		return null;
	}

	private static String capitalize(String name) {
		// Names must not be empty.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static String singular(String name) {
		return name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
	}

	/**
	 * Builds the tag tree while parsing.
	 */
	private static final class TagBuilder extends DefaultHandler {

		private final Deque<Tag> open = new ArrayDeque<>();

		private Tag root;

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// External entities resolve to empty input, so nothing is read from outside the
			// document.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// The qualified name is used as it stands, prefix included.
			Tag tag = new Tag(qName);
			for (int i = 0; i < atts.getLength(); i++) {
				tag.attributes.put(atts.getQName(i), new Attribute(atts.getValue(i)));
			}
			// The first element opened becomes the root; later ones hang below the innermost open
			// tag.
			if (open.isEmpty()) {
				root = tag;
			} else {
				open.peek().children.add(tag);
			}
			open.push(tag);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			open.pop();
		}
	}
}
