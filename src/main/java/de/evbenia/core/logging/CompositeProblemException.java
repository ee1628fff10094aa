package de.evbenia.core.logging;

/**
 * A checked exception that carries one or more problems as a {@link Message}.
 */
public class CompositeProblemException extends Exception {

	/** the problems; never null */
	protected final Message problems;

	/**
	 * @param problems the collected problems
	 */
	public CompositeProblemException(Message problems) {
		this.problems = problems;
	}

	/**
	 * @param thrower the object or class that found the problem, may be null
	 * @param key the problem
	 */
	public CompositeProblemException(Object thrower, II18nMsg key) {
		this(thrower, key, null);
	}

	/**
	 * @param thrower the object or class that found the problem, may be null
	 * @param key the problem
	 * @param cause the cause, may be null
	 */
	public CompositeProblemException(Object thrower, II18nMsg key, Throwable cause) {
		super(cause);
		this.problems = Message.createErrorMessage(null, key, cause);
	}

	/**
	 * @return the problems
	 */
	public Message getProblems() {
		return problems;
	}

	/**
	 * @return the key of the top problem, without arguments
	 */
	public String getMessageKeyForTest() {
		return problems.getKey().getKey();
	}

	@Override
	public String getMessage() {
		return problems.toString();
	}
}
