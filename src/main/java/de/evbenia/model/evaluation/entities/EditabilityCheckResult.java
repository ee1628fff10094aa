package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * Holds the outcome of an editability check. type is one of the *_TYPE constants, and 0 means no
 * type was set.
 */
public class EditabilityCheckResult {
	// the different types
	public static final int IF_TYPE=1;
	public static final int RELATION_TYPE=2;
	public static final int FIXEDVALUE_TYPE=3;
	public static final int DATE_TYPE=4;
	public static final int FREETEXT_TYPE=5;
	public static final int LINERULE_TYPE=6;


	// members
	public int type;
	public IOperand path;
	public EvaluationMessage error;
	public II18nMsg param;
	public II18nMsg param1;
	
	
	/**
	 * returns true if the type is set and there are no errors encountered.
	 */	
	public boolean isEditable(){
		// Both conditions are needed: with type 0 the result is not editable even when no error is
		// set.
		return (error==null && type!=0)?true:false;
	}
	
	/**
	 * returns the message to notify about errors etc.
	 */
	public Message getErrorMessage(){
		if (error!=null){
			// Gives both params if param1 is set (even when param is null), only param if that
			// alone is set, and otherwise no params.
			Object params[] = (param1!=null)?new II18nMsg[]{param, param1}:((param!=null)?new II18nMsg[]{param}:new String[0]);
			return Message.createInfoMessage(new I18NMessage(error, params));
		}
		return null;

	}
}
