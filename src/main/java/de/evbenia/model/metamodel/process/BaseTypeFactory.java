/*
 * Lazily creates one shared instance of each of five base type definitions and returns those same
 * objects on every call. Each public getter except getTypeIndex first calls createBaseTypes. On
 * first use, createBaseTypes fills the static list and the per-type fields together, so the list,
 * the name lookup and the single-type getters all return identical objects.
 */
package de.evbenia.model.metamodel.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Always return only one instance of each base type.
 *
 */
public class BaseTypeFactory {

	/**
	 * Message keys for the base types, in the same order in which createBaseTypes adds the types.
	 */
	public static final II18nMsg[] baseTypeKeys = new II18nMsg[] {
		I18NKeys.stringType,
		I18NKeys.integerType,
		I18NKeys.decimalType,
		I18NKeys.booleanType,
		I18NKeys.dateType,
	};
	
	/**
	 * Stays null until the first call to createBaseTypes; the null check there relies on this.
	 */
	private static ArrayList<TypeDefinition> baseTypes;
	private static StringTypeDefinition strType;
	private static IntegerTypeDefinition intType;
	private static DecimalTypeDefinition decType;
	private static BooleanTypeDefinition boolType;
	private static DateTypeDefinition dateType;
	
	/**
	 * Instances created only once and then always the same object returned.
	 */
	public static List<TypeDefinition> getBaseTypes() {
		createBaseTypes();
		// The same list object is returned on every call, not a new copy.
		return baseTypes;
	}
	
	/**
	 * A linear search comparing names exactly and case-sensitively; it returns null when no base
	 * type matches.
	 */
	public static TypeDefinition getBaseType(String name) {
		createBaseTypes();
		for (TypeDefinition td: baseTypes) {
			if (td.getName().equals(name))
				return td;
		}
		return null;
	}
	
	/**
	 * The null check makes repeated calls cheap. Assigning each field inside add keeps every field
	 * and its list entry as one object.
	 */
	private static void createBaseTypes() {
		if (baseTypes == null) {
			baseTypes = new ArrayList<TypeDefinition>();

			baseTypes.add(strType = new StringTypeDefinition());
			baseTypes.add(intType = new IntegerTypeDefinition());
			baseTypes.add(decType = new DecimalTypeDefinition());
			baseTypes.add(boolType = new BooleanTypeDefinition());
			baseTypes.add(dateType = new DateTypeDefinition());
		}
	}
	
	public static TypeDefinition getStringType() {
		createBaseTypes();
		return strType;
	}
	
	public static TypeDefinition getIntegerType() {
		createBaseTypes();
		return intType;
	}
	
	public static TypeDefinition getDecimalType() {
		createBaseTypes();
		return decType;
	}

	public static TypeDefinition getBooleanType() {
		createBaseTypes();
		return boolType;
	}
	
	public static TypeDefinition getDateType() {
		createBaseTypes();
		return dateType;
	}
	
	/**
	 * indexOf follows the creation order, so string is 0, integer 1, decimal 2, boolean 3 and date
	 * 4; it returns -1 for a type not in the list.
	 */
	public static int getTypeIndex(TypeDefinition type) {
		return baseTypes.indexOf(type);
	}

}
