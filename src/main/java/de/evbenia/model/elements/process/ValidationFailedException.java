package de.evbenia.model.elements.process;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * Implementation of a bit more complex exception for ready access to text strings.
 */
public class ValidationFailedException extends Exception {

    private II18nMsg key;

    /**
     * Create an exception that is localised readable.
     * @param key The message code to be stored.
     */
    public ValidationFailedException(II18nMsg key) {
        this.key = key;
    }

    /**
     * @return The stored key of this exception.
     */
    public II18nMsg getProblem() {
        return this.key;
    }

    @Override
    public String getMessage() {
        // A null key yields a fixed text, so the message is never null; otherwise the localised
        // text follows a line break.
        return key != null ? "\n" + I18NMessages.getMessage(key) : "ValidationFailedException(NO_CONTENT)";
    }

    @Override
    public String toString() {
        // getLocalizedMessage falls back to getMessage, so the localised text shows here.
        String s = getClass().getSimpleName();
        String message = getLocalizedMessage();
        return (message != null) ? (s + ": " + message) : s;
    }
}
