package de.evbenia.environment;

import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.notification.EventType;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the application's components by id, with the repository policy and the licence.
 */
public class Environment {

	/** Fired when the repository is new, i.e. has no repository file yet. */
	public static final EventType NEW_REPOSITORY = new EventType();

	/** The licence; null when there is none. */
	public ILicenseManager licenseInfo;

	/** Where the repository lives. */
	public Policy policy;

	private final Map<String, IApplicationComponent> components = new HashMap<>();

	/**
	 * @return the component registered under the id, or null if there is none
	 */
	public IApplicationComponent getComponent(String id) {
		return components.get(id);
	}

	/**
	 * Registers the component under its id, replacing one with the same id.
	 */
	public void addComponent(IApplicationComponent c) {
		components.put(c.getId(), c);
	}
}
