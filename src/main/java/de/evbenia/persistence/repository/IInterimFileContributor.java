package de.evbenia.persistence.repository;

import de.evbenia.persistence.entities.Resource;

import java.io.IOException;
import java.util.List;

/**
 * A saver that writes its data into the {@link RepositoryPersistor} on demand, through {@link #saveData()}.
 */
public interface IInterimFileContributor {

	/**
	 * @return the files to copy; null for none
	 */
	List<Resource> getFilesToCopy();

	/**
	 * @return the files to delete; null for none
	 */
	List<Resource> getFilesToDelete();

	void saveData() throws IOException;
}
