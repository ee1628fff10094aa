package de.evbenia.model.metamodel.history;

import de.evbenia.core.logging.II18nMsg;

/**
 * Enumeration container all possible metamodel history events in a compact form.
 *
 */
public enum MMChangeEventKey implements II18nMsg {
	//type related changes
	typeCreated,
	typeDeleted,
	typeNameChanged,
	typeHostChanged,
	typePrntChldChanged,
	//property related changes
	propCreated,
	propDeleted,
	propNameChanged,
	propTypeChanged,
	propFixedValuesChanged,
	propDefltFormatChanged,
	propCopyChanged,
	propUniqueChanged,
	propCPathChanged,
	//relation related changes
	relCreated,
	relDeleted,
	relStateChanged,
	//history setting changes
	typeHistoryChanged,
	propHistoryChanged,
	relHistoryChanged,
	/**
	 * Keys are persisted by ordinal, so new constants go after this one; reordering or removing
	 * any breaks loading of stored records.
	 */
	propDefltValueChanged;
	
	/**
	 * Builds the resource key, e.g. "MMAdminHistory.typeCreated.Text".
	 */
	public String getKey(){
		return new StringBuilder("MMAdminHistory.")
		    .append(name())
		    .append(".Text")
		    .toString();
	};

}
