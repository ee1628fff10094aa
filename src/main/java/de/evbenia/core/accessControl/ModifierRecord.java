package de.evbenia.core.accessControl;

/**
 * Who changed the data and when: one record per change record. Records sort by time.
 */
public class ModifierRecord implements Comparable<ModifierRecord> {

	/** the id of the record */
	public int id;

	/** the user who made the change */
	public String userID;

	/** the time of the change, in milliseconds */
	public long time;

	/** whether the records of this modifier were moved to an archive */
	public boolean isArchived;

	@Override
	public int compareTo(ModifierRecord o) {
		int result = Long.compare(time, o.time);
		return result != 0 ? result : Integer.compare(id, o.id);
	}
}
