/*
 * Marker interface, implemented by DateTypeDefinition, DecimalTypeDefinition and
 * IntegerTypeDefinition.
 */
package de.evbenia.model.metamodel.entities.basetypes;

public interface INumericTypeDefinition {
    
}
