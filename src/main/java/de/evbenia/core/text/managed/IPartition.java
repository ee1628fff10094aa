package de.evbenia.core.text.managed;

import de.evbenia.core.logging.II18nMsg;

/**
 * A portion of a managed text.
 */
public interface IPartition {

	/**
	 * @return the error found in this partition, or null
	 */
	II18nMsg getError();
}
