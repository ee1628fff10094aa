package de.evbenia.model.metamodel.history;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.accessControl.IProtectedHistoryDataRecord;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A single data record within the metamodel history. 
 * All records are public.
 * 
 *
 */
public class MMHistoryDataRecord implements IAdminHistoryDataRecord,
				IProtectedHistoryDataRecord {

	/**
	 * The type of all METAMODEL history records.
	 */
	public static final int TYPE = 3;

	/**
	 * FYI: Version 1 was marshalled as simple ordinal number of the 
	 * enumeration MMChangeEventKey.
	 */
	private static final int VERSION2 = 0x81;
	
	/**
	 * When set, the additional trailing data of relDeleted records is skipped on load.
	 */
	public static boolean bugfix;
	
	/**
	 * Slot 0 holds the main name; toString overwrites slot 1 for index-based keys, so those
	 * records need at least two params.
	 */
	public final I18NMessage msg;
	
	private TypeDefinition td;
	private PropertyDefinition pd;
	private PropertyDefinition pd2;
	
	//ids used when no definitions are referenced
	private int id, id2;
	//generic index variable, e.g. an old type, unique value or relation state
	private int index;
	
	
	/**
	 * Standard way for a rare number of cases, e.g.
	 * relCreated.
	 * 
	 * @param key the event key
	 * @param params event params, at least one single entry required for parsing in
	 * the history initialize mechanism
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, String ... params) {
		this.msg = new I18NMessage(key, params);
	}
	
	/**
	 * This variant of the constructor may be used to hold lagging
	 * references to records that needed to be deleted. 
	 * 
	 * @param key the event key, e.g. typeDeleted
	 * @param param event param
	 * @param id the id of the entity 
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, String param, int id) {
		this(key, param);
		this.id = id;
	}
	
	/**
	 * Constructor for the keys
	 * <li>relDeleted</li>
	 * <li>relStateChanged</li>
	 * which need indices or ids.
	 * 
	 * @param key the event key
	 * @param id the first id
	 * @param id2 the second id used in combination with 'relDeleted'; 
	 * in combination with 'relStateChanged' it is used as index to
	 * obtain the key for the message build-up  
	 * @param params event params, at least one single entry required for parsing in
	 * the history initialize mechanism
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, int id, int id2, String ... params) {
		this(key, params);
		this.id = id; 
		// The second int is kept as id2 for relDeleted and as index for relStateChanged; every
		// other key drops it.
		if(key == MMChangeEventKey.relDeleted)
			this.id2 = id2;
		else if(key == MMChangeEventKey.relStateChanged)
			this.index = id2;
	}
	
	/**
	 * @param key the event key, name should contain (just) 'type'
	 * @param td the referenced typedef, the constructor may be called with
	 * null values
	 * @param moreParams more params, especially when td is null
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, String ... moreParams){
		this.td = td;
		// Sized for the td name plus one slot per extra param; extra values are copied only where
		// a case below does so.
		Object[] params = new String[1 + ((moreParams!=null) ? moreParams.length : 0)]; 
		
		if (td != null){
			//this is the handling that may apply most
			params[0] = td.getName();
		
			// The cases below read moreParams[0], so these keys need at least one extra param when
			// td is set.
			switch(key){
				case typeCreated:
					params[0] = moreParams[0]; break; //use param and ignore td
				case typeNameChanged:
					case typeHostChanged:
					params[1] = moreParams[0]; //store the old name
			}
		}
		
		this.msg = new I18NMessage(key, params);
	}
	
	/**
	 * The constructor consumes all (potential) type-specific key values:
	 * <li> typePrntChldChanged</li>
	 * 
	 * @param key the event key, name should contain (just) 'type'
	 * @param td the referenced typedef, the constructor may be called with
	 * null values
	 * @param index possible keys are outlined above, the index is interpreted
	 * as value from {@link RelationStateKeys}
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, TypeDefinition td, int index){
		// The single "" param makes room for slot 1, which toString fills from index.
		this(key, td, new String[]{""});
		
		switch(key){
			// Only this case exists, so index is kept for typePrntChldChanged alone.
			case typePrntChldChanged: this.index = index;
		}
	}
	
	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, String ... moreParams){
		this.pd = pd;
		Object[] params = new String[1 + ((moreParams!=null) ? moreParams.length : 0)];
		
		if (pd != null){
			//for propCreated we obtain the param from the more params list!
			params[0] = pd.getPropName();
		
			// As in the type variant, the cases below need moreParams[0] when pd is set.
			switch(key){
				//here the param is the old name or the cPath given on command line
				case propNameChanged:
				case propFixedValuesChanged:
				case propCPathChanged: params[1] = moreParams[0]; break; 
				// Last case, so no break is needed; the given name replaces the definition's name.
				case propCreated: params[0] = moreParams[0];
			}
		}
		
		this.msg = new I18NMessage(key, params);
	}
	
	/**
	 * The constructor consumes the key values
	 * <li>propTypeChanged</li>
	 * <li>propUniqueChanged</li>
	 * <li>relStateChanged</li>
	 * @param key as outlined above
	 * @param pd the property's definition, may be null
	 * @param index relating to:
	 * <li> the old type as an index to {@link BaseTypeFactory#baseTypeKeys} for propTypeChanged</li>
	 * <li> the index of the new unique value for propUniqueChanged</li>
	 * <li> the new relation state for relStateChanged</li>
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd, int index){
		this(key, pd, new String[]{""});
		
		switch (key) {
			//param is the old prop type or another index
			case propTypeChanged : 
			case propUniqueChanged : 
			//param is the new relation state
			case relStateChanged : this.index = index;
		}
	}
	
	/**
	 * The most generic constructor supporting up to two
	 * property definitions.
	 * 
	 * @param key an according key of the change event
	 * @param pd1 an optional property definition, e.g. old prop, maybe null
	 * @param pd2 an optional property definition, e.g. new prop, maybe null
	 * @param moreParams further params, only counted for the size of the param list
	 */
	public MMHistoryDataRecord(MMChangeEventKey key, PropertyDefinition pd1, PropertyDefinition pd2,
			String ... moreParams){
		this.pd = pd1;
		this.pd2 = pd2;
		// Two fixed slots for the two names; moreParams only add empty slots.
		Object[] params = new String[2 + ((moreParams != null) ? moreParams.length : 0)];
		
		//for undisclosed refs, pd may be null
		params[0] = (pd != null) ? pd.getPropName() : "---";
		params[1] = (pd2 != null) ? pd2.getPropName() : "---";
		
		this.msg = new I18NMessage(key, params);
	}
	
	
	/**
	 * Reads one record in the exact field order marshal writes it. Loaded records never carry td
	 * or pd, so their ids come from the stored id and id2.
	 */
	public static MMHistoryDataRecord load(DataInputStream in) throws IOException {
		// readByte is signed: VERSION2 (0x81) reads back as -127, while version 1 values are small
		// positive ordinals plus one, so the two never collide.
		int index = in.readByte();
		MMChangeEventKey key = null;
		
		//version 2 records start with the (signed) version byte
		if (index != (byte) VERSION2)
			key = adaptRecord(index);
		else {
			index = in.readByte();
			// An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
			key = MMChangeEventKey.values()[index];
		}
		
		switch(key){
			case typeCreated:
			case propCreated:
			case propDefltFormatChanged:
			case propCopyChanged:
			case typeHistoryChanged:
			case propHistoryChanged:
			case relHistoryChanged:
			case propDefltValueChanged:
				return new MMHistoryDataRecord(key, in.readUTF());
				
			case typeDeleted:
			case propDeleted: return new MMHistoryDataRecord(key, in.readUTF(), in.readInt());	
				
			case typeNameChanged:
			case typeHostChanged:
			case propNameChanged:
			case propFixedValuesChanged:
			case propCPathChanged:	
			// The second name follows the first, as marshal writes them.
			case relCreated: return new MMHistoryDataRecord(key, new String[]{in.readUTF(), in.readUTF()});
				
			case typePrntChldChanged:
			case propTypeChanged:
			case propUniqueChanged: {
				// The "" placeholder is slot 1, which toString fills from index.
				MMHistoryDataRecord r = new MMHistoryDataRecord(key, new String[]{in.readUTF(), ""});
				r.index = in.readInt();
				return r;
			}
			case relDeleted : {
				// Java evaluates arguments left to right, so this reads id, id2, then the two
				// names, matching marshal.
				MMHistoryDataRecord r = new MMHistoryDataRecord(key, in.readInt(), in.readInt(), 
					new String[]{in.readUTF(), in.readUTF()});
				// Static flag, so it applies to every load while set.
				if(bugfix){
					//skip the additional trailing data
					in.readInt();
					in.readInt();
					in.readUTF();
				}
				return r;
			}
			case relStateChanged :
				// The second int becomes index through the relStateChanged branch of the
				// constructor.
				return new MMHistoryDataRecord(key, in.readInt(), in.readInt(), 
						new String[]{in.readUTF(), ""});
			// Every current key has a case above; a key added without one loads as null.
			default : return null;
		}
	}

	/**
	 * Writes the version byte, the key ordinal, then key-specific fields; load must read them in
	 * the same order.
	 */
	public void marshal(DataOutputStream out) throws IOException {
		out.writeByte(VERSION2);
		out.writeByte(((MMChangeEventKey)msg.key).ordinal());
		
		//the delete/rel states are handled below
		Object firstParam = msg.params.get(0);
		// These two keys write their ids before the first name, so it is written in their cases
		// below. Null params are written as the literal "NULL" and load back as that string.
		if(msg.key != MMChangeEventKey.relDeleted && msg.key != MMChangeEventKey.relStateChanged)
			out.writeUTF(firstParam != null ? firstParam.toString() : "NULL");
		
		
		
		switch((MMChangeEventKey)msg.key){
			case typeDeleted:
				case propDeleted : 
				out.writeInt(getId());break;

				case typeNameChanged : 
					case typeHostChanged : 
					case propNameChanged :
						case propFixedValuesChanged :
							case propCPathChanged :
						case relCreated :
				Object secondParam = msg.params.get(1);
					out.writeUTF(secondParam != null ? secondParam.toString() : "NULL");break;
				
					case typePrntChldChanged :
						case propTypeChanged :
							case propUniqueChanged : out.writeInt(index);break;
			
			case relStateChanged :
				out.writeInt(getId());
				
				out.writeInt(index);
				firstParam = msg.params.get(0);
				out.writeUTF(firstParam != null ? firstParam.toString() : "NULL");
				break;
				
			case relDeleted :
				out.writeInt(getId());
				out.writeInt(getId2());
				Object secondParam2 = msg.params.get(1);
				out.writeUTF(firstParam != null ? firstParam.toString() : "NULL");
				out.writeUTF(secondParam2 != null ? secondParam2.toString() : "NULL");
		}
	}

	public int getType() {
		return TYPE;
	}

	public boolean isPublic() {
		return true;
	}

	/**
	 * Matches the keys for which getDeletedCandidates collects ids.
	 */
	public boolean wasDeleted() {
		//type/propDeleted or relDeleted or relStateChanged
		if(msg.key == MMChangeEventKey.typeDeleted
				|| msg.key == MMChangeEventKey.propDeleted
				|| msg.key == MMChangeEventKey.relDeleted
				|| msg.key == MMChangeEventKey.relStateChanged)
			return true;
		else return false;
	}
	
	
	//id derived from the type, the property and its owner, or the stored id
	private int getId() {
		// td wins over pd. Types map to 131072 + td.id; properties to 196608 + owner id * 256 +
		// pd.id, e.g. owner 5, prop 2 gives 197890. Property ids stay within their block only
		// while both ids are below 256.
		if(td != null)
			return (1 << 17) + td.id;
		else if(pd != null)
			return ((3 << 16) ) + (pd.getOwner().id << 8) + pd.id;
		else 
			return id;
	}
	
	//id 2 either from pd2 and its owner or the stored id2
	private int getId2(){
		// Same encoding as the property branch of getId.
		if(pd2 != null)
			return (3 << 16) + (pd2.getOwner().id << 8) + pd2.id;
		else return id2;
	}

	

	/**
	 * Returns a collection of candidate ids for deletion, for which the given name
	 * will be stored in an outer id/name map.
	 * @return A map of ids to names for possible later deletion
	 */
	public Map<Integer, String> getDeletedCandidates(){
		// Without definitions, the stored ids and the names in params are used; relDeleted yields
		// two entries.
		Map<Integer, String> map = new HashMap<Integer, String>();
		
		if(msg.key == MMChangeEventKey.typeDeleted){
			if(td != null)
				map.put(new Integer(getId()), td.getName());
			else 
				map.put(new Integer(id), (String)msg.params.get(0).toString());
		}
		else if(msg.key == MMChangeEventKey.propDeleted || 
				msg.key == MMChangeEventKey.relDeleted ||
				msg.key == MMChangeEventKey.relStateChanged){
			if(pd != null)
				map.put(new Integer(getId()), pd.getPropName());
			else 
				map.put(new Integer(id), (String)msg.params.get(0).toString());
		}

		if(msg.key == MMChangeEventKey.relDeleted){

			if(pd2 != null)
				map.put(new Integer(getId2()), pd2.getPropName());
			else 
				map.put(new Integer(id2), (String)msg.params.get(1).toString());
		}
		return map;
	}
	
	@Override
	public String toString() {
		// Replaces slot 1 on every call, so the rendered text always follows the current index.
		switch((MMChangeEventKey)msg.key){
			// Offset by 3 to reach the parent-child states, e.g. index 1 gives pcStateToOne.
			case typePrntChldChanged : msg.params.set(1, RelationStateKeys.values()[index+3]);break;
			case propTypeChanged : msg.params.set(1, BaseTypeFactory.baseTypeKeys[index]);break;
			case propUniqueChanged : msg.params.set(1, PropertyDefinition.UNIQUE_KEYS[index]);break;
			case relStateChanged : msg.params.set(1, RelationStateKeys.values()[index]);break;
		}
		
		return I18NMessages.getMessage(msg);
	}
	
	//version 1 records store the ordinal shifted by one
	private static MMChangeEventKey adaptRecord(int index){
		// Version 1 stored ordinal + 1, e.g. 1 maps to typeCreated; a stored 0 throws.
		return MMChangeEventKey.values()[index - 1];
	}
}
