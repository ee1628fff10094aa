package de.evbenia.environment;

import de.evbenia.persistence.entities.Resource;

import java.io.File;

/**
 * Knows the places of a repository: the repository zip file and the change-record file
 * in the repository folder, and the history folder.
 */
public class Policy {

	private final File folder;

	public Policy(File repositoryFolder) {
		this.folder = repositoryFolder;
	}

	/**
	 * @return the zip file holding the whole repository
	 */
	public File getRepositoryFile() {
		return new File(folder, "repository.zip");
	}

	/**
	 * @return the file holding the change records saved since the repository file was written
	 */
	public File getChangeRecordFile() {
		return new File(folder, "repository.cr");
	}

	/**
	 * @return the folder of the archived history
	 */
	public Resource getHistoryLocation() {
		return new Resource(new File(folder, "history"));
	}
}
