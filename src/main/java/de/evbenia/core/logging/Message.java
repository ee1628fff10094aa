package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite of problem and info messages, e.g. all problems found while
 * loading. It is empty as long as no child message has been added.
 */
public class Message {

	/** how grave the problem is; higher is graver */
	public int severity;

	/** an optional question shown below the message */
	public II18nMsg secondLineKey;

	private final Object source;
	private final II18nMsg key;
	private final Throwable cause;
	private final boolean error;
	private final List<Message> children = new ArrayList<>();

	private Message(Object source, II18nMsg key, Throwable cause, boolean error) {
		this.source = source;
		this.key = key;
		this.cause = cause;
		this.error = error;
	}

	/**
	 * @param key the text of the message
	 * @return a new info message
	 */
	public static Message createInfoMessage(II18nMsg key) {
		return new Message(null, key, null, false);
	}

	/**
	 * @param source the object or class that collects the problems
	 * @param key the headline of the collected problems
	 * @return a new message to collect child messages in
	 */
	public static Message createCoverMessage(Object source, II18nMsg key) {
		return new Message(source, key, null, false);
	}

	static Message createErrorMessage(Object source, II18nMsg key, Throwable cause) {
		return new Message(source, key, cause, true);
	}

	/**
	 * @return whether no child message has been added
	 */
	public boolean isEmpty() {
		return children.isEmpty();
	}

	/**
	 * @param child the message to add; null is ignored
	 */
	public void add(Message child) {
		if (child != null)
			children.add(child);
	}

	/**
	 * @param key the text of an info to add
	 */
	public void addInfo(II18nMsg key) {
		children.add(createInfoMessage(key));
	}

	/**
	 * @param key the text of an error to add
	 * @param cause the cause of the error, may be null
	 */
	public void addError(II18nMsg key, Throwable cause) {
		children.add(createErrorMessage(source, key, cause));
	}

	II18nMsg getKey() {
		return key;
	}

	Throwable getCause() {
		return cause;
	}

	/**
	 * @return this message and its children, each on a new line
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("\n");
		if (error)
			sb.append("ERROR in ").append(nameOf(source)).append(": ");
		sb.append(I18NMessages.getMessage(key));
		for (Message child : children)
			sb.append(child);
		return sb.toString();
	}

	static String nameOf(Object source) {
		if (source == null)
			return "";
		if (source instanceof Class)
			return ((Class<?>) source).getSimpleName();
		return source.getClass().getSimpleName();
	}
}
