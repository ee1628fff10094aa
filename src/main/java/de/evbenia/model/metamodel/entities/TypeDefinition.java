package de.evbenia.model.metamodel.entities;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.process.ModelHistoryManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Metamodel type for model elements. Base types override isBaseType and the value checks and
 * conversions. Instances sort by id through compareTo.
 */
public class TypeDefinition implements Comparable<TypeDefinition> {
    
    public static final String  PARENT_PROPNAME = "parent";
    
    public static final String  CHILDREN_PROPNAME = "children";
    
    /** Possible Optionen f√ºr das history-Feld. */
    public static String[] TO_HISTORY = new String[]{"", "no", "yes"};
    
    /**
     * Sort key used by compareTo.
     */
    public int id;
    
    /** Name des Typs. */
    private String name = "T";
    
    /** Host-Type - vom Host-Type ist dieser abhaengig. */
    public transient TypeDefinition hostType;
    
    /** StringRepresentation dieses Typs. */
    private String stringRep;
    
    /** Beschreibung. */
    public String description;
    
    /** Wers verantwortet. */
    public String responsible;
    
    /** Position in der UI. */
    public int x;
    
    /** Position in der UI. */
    public int y;
    
    /** Breite zum graphical representation (soll so klein wie box sein kÃ¶nnen).*/
    public int addWidth;
    
    /** Hoehe zum graphical representation (soll so klein wie box sein kÃ¶nnen).*/
    public int addHeight;
    
    /** Farbe der Box. */
    public String color;
    
    /** History enabled or disabled for this element type. */
    public boolean history = ModelHistoryManager.captureHistory;
    
    /** Liste der property Definitionen. */
    private List<PropertyDefinition> propDefs = new ArrayList<PropertyDefinition>();
    
    /** Defaultwert. */
    private transient IFieldEntry defaultValue = null;
    
    /**
     * @return the name
     */
    public final String getName() {
        return this.name;
    }
    
    /**
     * 
     * @param name the name of the element type
     */
    public final void setName(String name) {
        // Null or blank names are ignored, so the previous name stays ("T" until first set).
        // Stored names are trimmed.
        if (name == null || "".equals(name.trim())) {
            return;
        }
        this.name = name.trim();
    }
    
    /**
     * Reports the setting relative to the global capture flag. Index 0 means "same as the global
     * default", 1 means off while capture is on, 2 means on while capture is off.
     */
    public String getHistory() {
        if (ModelHistoryManager.captureHistory) {
            return TO_HISTORY[(this.history) ? 0 : 1];
        }
        else {
            return TO_HISTORY[(this.history) ? 2 : 0];
        }
    }
    
    /**
     * Inverse of getHistory. While capture is on, any value except TO_HISTORY[1] enables history,
     * including null or unknown text. While capture is off, only TO_HISTORY[2] enables it.
     */
    public void setHistory(String h) {
        this.history = ModelHistoryManager.captureHistory ? !TO_HISTORY[1].equals(h) : TO_HISTORY[2].equals(h);
    }
    
    /**
     * Dependent means a host type is set. hostType is transient, so serialization does not keep
     * it.
     */
    public boolean isDependent() {
        return hostType != null;
    }
    
    public String getStringRep() {
        // A blank representation counts as unset and is reported as null.
        if (stringRep == null || "".equals(stringRep.trim())) {
            return null;
        }
        else {
            return stringRep;
        }
    }
    
    public void setStringRep(String sr) {
        this.stringRep = sr;
    }
    
    /**
     * Determines whether a TypeDefinition is a basic type or not.
     * 
     * @return if true this is a base type element definition
     */
    public boolean isBaseType() {
        return false;
    }
    
    public Type getElementType() {
        return TypeDefinition.class;
    }
    
    /**
     * @return the defaultValue
     */
    public IFieldEntry getDefaultValue() {
        return defaultValue;
    }
    
    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(IFieldEntry defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    /**
     * Enthaelt dieser Typ Eigenschaften?
     * @return true wenn ja
     */
    public boolean hasProperties() {
        return !this.propDefs.isEmpty();
    }
    
    /**
     * @return the propDefs
     */
    public PropertyDefinition[] getPropDefs() {
        // Returns a new array each call. Reordering it does not change this type's list.
        return this.propDefs.toArray(new PropertyDefinition[this.propDefs.size()]);
    }
    
    public List<PropertyDefinition> getRelations() {
        // Relations are properties whose type is not a base type, kept in declaration order. Every
        // property must have a non-null type.
        List<PropertyDefinition> relations = new ArrayList<>();
        for(PropertyDefinition pd : propDefs) {
            if(!pd.getType().isBaseType()) {
                relations.add(pd);
            }
        }
        return relations;
    }
    
    /**
     * Suche nach Eingenschaftsdefinition.
     * @param name name der Eigenschaft
     * @return die Property oder null wenn keine passende gefunden wurde
     */
    public PropertyDefinition getPropDef(String name) {
        // A null name matches nothing. With duplicate names, the first in list order wins.
        if (name == null) {
            return null;
        }
        for (PropertyDefinition pd : this.propDefs) {
            if (name.equals(pd.getName())) {
                return pd;
            }
        }
        return null;
    }
    
    public PropertyDefinition getPropDef(int id) {
        // Returns the first property with this id, or null.
        for (PropertyDefinition pd : this.propDefs) {
            if (pd.id == id) {
                return pd;
            }
        }
        return null;
    }
    
    /**
     * Fuegt eine Property hinzu und setzt diesen Typ als Besitzer.
     * @param pd die neue Property
     */
    public void addPropDef(PropertyDefinition pd) {
        // The owner is set before the property is added. Adding the same property twice lists it
        // twice.
        pd.setOwner(this);
        this.propDefs.add(pd);
    }
    
    /**
     * 
     * @param pd the element to remove
     */
    public void removePropDef(PropertyDefinition pd) {
        this.propDefs.remove(pd);
        
    }
    
    
    /**
     * Move property to a new position
     * @param pd Property to move
     * @param newPos index of new position in existing lists
     */
    public void movePropDef(PropertyDefinition pd, int newPos) {
        // Out-of-range or unknown moves are ignored. newPos is the index in the resulting list:
        // moving the first of three to 2 makes it last.
        if(pd == null || propDefs.indexOf(pd) < 0 || newPos < 0 || newPos >=  propDefs.size()) {
            return;
        }
        propDefs.remove(pd);
        propDefs.add(newPos, pd);
    }
    
    /**
     * 
     * @param name name der zu suchenden Eigenschaft
     * @return true wenn die Eigenschaft existiert
     */
    public boolean containsPropDef(String name) {
        return getPropDef(name) != null;
    }
    
    /**
     * Teste ob eine Element-Instanz von diesem Typ ist.
     * @param element Element das getestet werden soll.
     * @return true wenn ja
     */
    public boolean isOfType(IFieldEntry element) {
        if (element instanceof TypedElement) {
            // Compares the type by identity. Deleted elements never count as this type.
            return ((TypedElement)element).getType() == this && !((TypedElement) element).isDeleted();
        }
        else {
            return false;
        }
    }
    
    /**
     * Teste ob Element vom geforderten Typ ist.
     * @param element Element das getestet werden soll.
     * @return true wenn ja
     */
    public boolean isRequiredType(IFieldEntry element) {
        return isOfType(element);
    }
    
    /**
     * Anpassen des Wertes fï¿½r uebergebenen valueType.
     * @param value Wert der uebergeben wurde
     * @return Wert der dann in den Datenbaum eingetragen wird.
     */
    public IFieldEntry adaptValue(Object value) {
        // Null becomes the default value, which stays null here unless setDefaultValue was called.
        if (value == null) {
            return getDefaultValue();
        }
        return createEntryElement(value);
    }
    
    /**
     * Wandelt Value Parameter in ein ElementEntry um.
     * @param value Eingangswert
     * @return IElementEntry
     */
    protected IFieldEntry createEntryElement(Object value) {
        // Only elements of exactly this type pass through. Anything else becomes the default
        // value.
        if (value instanceof TypedElement && ((TypedElement)value).getType() == this) {
            return (IFieldEntry)value;
        }
        else {
            return getDefaultValue();
        }
    }
    
    /**
     * 
     * @param value
     * @return whether value is default for this element type
     */
    public boolean isDefaultValue(IFieldEntry value) {
        // Null is the default only when the default itself is null.
        if (value == null) {
            return getDefaultValue() == null;
        }
        
        return value.equals(getDefaultValue());
    }
    
    @Override
    public int compareTo(TypeDefinition otherType) {
        // Ascending by id.
        return id - otherType.id;
    }
    
    /**
     * Label message with the type name as its argument. toString resolves it.
     */
    public II18nMsg getMsg() {
        return 
            new I18NMessage(I18NKeys.typeLabel, new Object[]{name});
        }
        
        @Override
        public String toString() {
            return I18NMessages.getMessage(getMsg());
        }
    }
