package de.evbenia.persistence.changeRecords;

/**
 * A change record could not be read or applied to the loaded data.
 */
public class ApplyChangeRecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplyChangeRecordException(String message) {
		super(message);
	}
}
