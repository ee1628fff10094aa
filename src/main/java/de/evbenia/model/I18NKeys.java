package de.evbenia.model;

import de.evbenia.core.logging.II18nMsg;

/** Enumeration of I18 keys that are used to look up the
 * correct translations in resource bundles.
 * 
 */
public enum I18NKeys implements II18nMsg {

	// localized strings used for base and nested collection types
	stringType("BaseTypeFactory.stringType.Tooltip"),
	integerType("BaseTypeFactory.integerType.Tooltip"),
	decimalType("BaseTypeFactory.decimalType.Tooltip"),
	booleanType("BaseTypeFactory.booleanType.Tooltip"),
	dateType("BaseTypeFactory.dateType.Tooltip"),
	
	// strings representing boolean values
	trueValue("BooleanElement.trueValue.Text"),
	falseValue("BooleanElement.falseValue.Text"),
	
	// UI descriptions of property constraints
	uniqueOptional("PropertyDefinition.uniqueOptional.Text"),
	uniqueMandatory("PropertyDefinition.uniqueMandatory.Text"),

	// localized I18N messages for change events
	createElement("TableChangeEvent.createElement.Text"),
	createMultipleElements("TableChangeEvent.createMultipleElements.Text"),
	deleteElement("TableChangeEvent.deleteElement.Text"),
	deleteMultipleElements("TableChangeEvent.deleteMultipleElements.Text"),
	setValue("TableChangeEvent.setValue.Text"),
	setMultipleValues("TableChangeEvent.setMultipleValues.Text"),
	pasteText("TableChangeEvent.pasteText.Text"),
	copyElement("TableChangeEvent.copyElement.Text"),
	deepCopyElement("TableChangeEvent.deepCopyElement.Text"),
	cutElement("TableChangeEvent.cutElement.Text"),
	cutMultipleElements("TableChangeEvent.cutMultipleElements.Text"),
	cutMultipleElementsFrom("TableChangeEvent.cutMultipleElementsFrom.Text"),
	cutFromMultipleElements("TableChangeEvent.cutFromMultipleElements.Text"),
	linkElement("TableChangeEvent.linkElement.Text"),
	replaceElement("TableChangeEvent.replaceElement.Text"),
	linkMultipleElements("TableChangeEvent.linkMultipleElements.Text"),
	linkMultipleElementsTo("TableChangeEvent.linkMultipleElementsTo.Text"),
	linkToMultipleElements("TableChangeEvent.linkToMultipleElements.Text"),
	ifRelated("TableChangeEvent.ifRelated.Text"),
	ifUnrelated("TableChangeEvent.ifUnrelated.Text"),
	importData("TableChangeEvent.importData.Text"),
	
	// common UI-strings for objects of the metamodel
	typeLabel("MetaModel.typeLabel.Text"),
	property("MetaModel.property.Text"),
	relation("MetaModel.relation.Text"),
	firstType("MetaModel.firstType.Text"),
	firstProperty("MetaModel.firstProperty.Text"),
		
	// display strings for navigation rule tokens
	equalsToken("NavRuleTokens.equals.Text"),
	containsToken("NavRuleTokens.contains.Text"),
	startsWithToken("NavRuleTokens.startsWith.Text"),
	endsWithToken("NavRuleTokens.endsWith.Text"),
	
	/**
	 * Comparison tokens follow the text-matching tokens above; the negated forms below share the
	 * base key names with an "n" prefix.
	 */
	gteToken("NavRuleTokens.gte.Text"),
	gtToken("NavRuleTokens.gt.Text"),
	lteToken("NavRuleTokens.lte.Text"),
	ltToken("NavRuleTokens.lt.Text"),
		
	nEqualsToken("NavRuleTokens.nEquals.Text"),
	nContainsToken("NavRuleTokens.nContains.Text"),
	nStartsWithToken("NavRuleTokens.nStartsWith.Text"),
	nEndsWithToken("NavRuleTokens.nEndsWith.Text"),
	
	// error messages of the date-formatter
	notADate("DateFormatter.notADate.Text"),
	
	// messages and tooltips for background tasks
	/** loader for core-model data */
	tablesLoadTask("TablesLoader.loadTask.Task"),
	tablesInitTask("TablesLoader.initTask.Task"),
	
	/** loader for parametric filters */
	filterLoadTask("ParametricFiltersLoader.loadTask.Task"),
	saveFilterDesc("ParametricFiltersSaver.desc.Tooltip"),
	
	/** loader for history */
	histLoadTask("HistoryLogLoader.loadTask.Task"),
	histInitTask("HistoryLogLoader.initTask.Task"),
	
	/** loader for meta-model */
	mmLoadTask("MetaModelLoader.loadTask.Task"),
	mmInitTask("MetaModelLoader.initTask.Task"),
	saveMMDesc("MetaModelSaver.desc.Tooltip"),
	
	/** loader for variables */
	varLoadTask("VariablesLoader.loadTask.Task"),
	saveVarDesc("VariablesSaver.desc.Tooltip"),
	
	/** messages from the archive history command */
	nothingToArchive("ArchiveHistoryHandler.nothingToArchive.Msg"),
	cannotWriteArchive("ArchiveHistoryHandler.cannotWriteArchive.Msg"),
	successfullySaved("ArchiveHistoryHandler.successfullySaved.Msg"),
	
	// descriptions for change types
	chTypeCreated("DataRecord.created.SelectionItem"),
	chTypeDeleted("DataRecord.deleted.SelectionItem"),
	chTypeSet("DataRecord.set.SelectionItem"),
	chTypeLinked("DataRecord.linked.SelectionItem"),
	chTypeCut("DataRecord.cut.SelectionItem"),
	
	// texts for the history-log
	histCreated("DataRecord.created.Text"),
	histDeleted("DataRecord.deleted.Text"),
	histReplace("DataRecord.replace.Text"),
	setCurrent("DataRecord.setCurrent.Text"),
	histReplaceWProp("DataRecord.replaceWithProp.Text"),
	histLink("DataRecord.link.Text"),
	histLinkWProp("DataRecord.linkWithProp.Text"),
	histRemove("DataRecord.remove.Text"),
	histRemoveWProp("DataRecord.removeWithProp.Text"),
	histInsertBefore("DataRecord.insertBefore.Text"),
	histInsertBeforeWProp("DataRecord.insertBeforeWithProp.Text"),
	histInsertAfter("DataRecord.insertAfter.Text"),
	histInsertAfterWProp("DataRecord.insertAfterWithProp.Text"),
	/**
	 * The trailing comma above lets new constants be appended without editing the previous line;
	 * this semicolon ends the constant list.
	 */
	;
	
	/**
	 * Holds the resource-bundle key, not the constant's own name. Renaming a constant leaves the
	 * lookup unchanged, but editing this string requires the matching bundle entry to change too.
	 */
	public final String name;
	
	/**
	 * Each constant passes its bundle key here; enum constructors are implicitly private.
	 */
	private I18NKeys(String name) {
		this.name = name;
	}
	
	@Override
	public String getKey() {
		return name;
	}
	
}
