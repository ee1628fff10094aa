package de.evbenia.core.logging;

/**
 * A message that can be translated: it names a key of the message bundles,
 * such as {@code "ValidationError.OPERAND_EXPECTED.Text"}.
 */
public interface II18nMsg {

	/**
	 * @return the dotted bundle key of this message
	 */
	String getKey();
}
