package de.evbenia.core.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the undo managers of the application. The service that was started last is the default one.
 */
public class UndoService {

	private static UndoService defaultService;

	/** the undo managers created since this service was started */
	public final List<UndoManager> undoMgrs = new ArrayList<>();

	/**
	 * Makes this service the default one.
	 */
	public void start() {
		defaultService = this;
	}

	/**
	 * @return the service started last, or null if none was started
	 */
	public static UndoService getDefault() {
		return defaultService;
	}
}
