package de.evbenia.model.variables.persistence;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The {@link VariablesChangeItem} is written by the {@link VariablesSaver}. A stored change
 * item can be read back with the {@link VariablesLoader}.
 */
public class VariablesChangeItem implements IChangeItem {
	
	/**
	 * Each code is written with writeByte and read back with readByte, so every value must stay
	 * within a signed byte.
	 */
	public static final int CREATE = 1;
	public static final int DELETE = 2;
	public static final int NAME = 3;
	public static final int TYPE = 4;
	public static final int RULE = 5;
	
	/**
	 * Type of the change.
	 */
	public final int type;
	
	/**
	 * ID of the variable.
	 */
	public final int id;
	
	/**
	 * Additional information, which does not need to be unmodifiable.
	 */
	public String name;
	
	/**
	 * Creates a new change item with the specified <code>type</code> and <code>id</code>.
	 */
	public VariablesChangeItem(int type, int id){
		this.type = type;
		this.id 	= id;
	}
	
	/**
	 * Creates a new {@link #NAME}, {@link #TYPE} or {@link #RULE} change item with the specified additional value.
	 */
	public VariablesChangeItem(int type, int id, String name){
		this(type, id);
		this.name = name;
	}
	
	/**
	 * Record type 5 marks this item in the change record; VariablesLoader and VariablesSaver test
	 * for the same number.
	 */
	public byte getType(){
		return 5;
	}
	
	public int getCheckSum(){
		// Plain int sum that wraps on overflow, e.g. CREATE with id 7 and no name gives 1+7=8.
		return type+id+(name!=null?name.hashCode():0);
	}
	
	public String getTextRepresentation(){
		StringBuilder content = new StringBuilder();
		try{
			content.append("Global variables changed. ID: "+id+StringUtil.CRLF);
			content.append(toString());
			content.append(StringUtil.CRLF);
		}catch(Exception e){
			StringWriter buf = new StringWriter();
			e.printStackTrace(new PrintWriter(buf));
			content.append(buf.getBuffer().toString());
			content.append(StringUtil.CRLF);
		}
		return content.toString();
	}
	
	public String toString(){
		switch(type){
		case CREATE: 
			return "Global variable created";
		case DELETE: 
			return "Global variable deleted";
		case NAME: 
			return "Variable name changed: "+this.name;
		case TYPE: 
			return "Variable type changed: "+this.name;
		case RULE: 
			return "Variable rule changed: "+this.name;
		}
		// Unknown codes fall back to the default object text.
		return super.toString();
	}
}
