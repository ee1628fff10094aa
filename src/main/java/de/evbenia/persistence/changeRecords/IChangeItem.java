package de.evbenia.persistence.changeRecords;

/**
 * One change of the repository's data, part of a {@link ChangeRecord};
 * its type byte selects the saver that writes it and the loader that reads it.
 */
public interface IChangeItem {

	byte getType();

	int getCheckSum();

	String getTextRepresentation();
}
