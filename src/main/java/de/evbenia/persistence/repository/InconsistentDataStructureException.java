package de.evbenia.persistence.repository;

/**
 * The repository's data cannot be loaded because it is inconsistent or unreadable.
 */
public class InconsistentDataStructureException extends Exception {

	private static final long serialVersionUID = 1L;

	public InconsistentDataStructureException(String msg) {
		super(msg);
	}

	public InconsistentDataStructureException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
