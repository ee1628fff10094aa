package de.evbenia.persistence.changeRecords;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes saved at one time by one user.
 */
public class ChangeRecord {

	public String userId;

	/** The time of the save, in milliseconds. */
	public long date;

	public long state;

	private final List<IChangeItem> entries = new ArrayList<>();

	public void add(IChangeItem item) {
		entries.add(item);
	}

	public List<IChangeItem> getEntries() {
		return entries;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}
}
