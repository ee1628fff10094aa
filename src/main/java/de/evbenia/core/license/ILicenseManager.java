package de.evbenia.core.license;

import de.evbenia.core.notification.EventType;

/**
 * The licence of the application, as provided by the licensing layer.
 */
public interface ILicenseManager {

	/** fired with the ILicenseManager as data when the licence changes */
	EventType LICENSE_CHANGED = new EventType();

	/**
	 * @return the name of the licensed product, such as "Express Edition"
	 */
	String getProductName();

	/**
	 * @return the information of the current licence, or null if there is no valid licence
	 */
	Object getLicenseInformation();
}
