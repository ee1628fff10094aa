/*
 * Turns a single proposal source (a type, property, variable, function, filter category, token,
 * literal element or any other object) into one menu entry for rule editing. The public
 * constructor checks the object's runtime type and fills three things: the text to insert, the
 * label to display, and the token kind. For some branches it also sets a color key. The
 * two-argument constructor reuses that dispatch and then swaps in a given label. Equality depends
 * only on the inserted text.
 */
package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

public class NavRuleProposal extends MenuElement  {
	

	/**
	 * The string inserted into the rule when this proposal is chosen. It can differ from the
	 * label, for example for functions and tokens.
	 */
	public String text; 
	private String label; 
	public final Tokens token; 
	public Functions function; 
	
	
	/**
	 * Delegates first and only then sets the label, because the delegated constructor always
	 * assigns its own label, which would otherwise overwrite this one.
	 */
	public NavRuleProposal(IElement e, String label){
		this(e); 
		this.label = label; 
	}
	
	
	@Override
	public String getLabel(){
		return label; 
	}
	
	/**
	 * Branches are tested in order, and the first instanceof match wins. Only the type, property,
	 * variable and function branches assign colorKey. A null element falls through to the final
	 * else, where toString() throws.
	 */
	public NavRuleProposal(Object element){
		super(null);
		if(element instanceof TypeDefinition) {
			this.text = ((TypeDefinition)element).getName(); 
			this.label = text;
			colorKey = "TYPE"; 
			token = Tokens.NAME; 
		}
		else if(element instanceof PropertyDefinition) {
			this.text = ((PropertyDefinition)element).getName(); 
			this.label = text;
			// A property whose type is a base type is shown as PROPERTY, and any other property is
			// shown as RELATION.
			colorKey = ((PropertyDefinition)element).getType().isBaseType() ? "PROPERTY" 
																			: "RELATION"; 
			token = Tokens.NAME; 
		}
		else if(element instanceof VariableDefinition) {
			this.text = ((VariableDefinition)element).name; 
			this.label = text;
			colorKey = "VARIABLE"; 
			token = Tokens.NAME; 
		}
		else if(element instanceof Functions) {
			// For functions the shown label is the description, while the inserted text is the
			// partition text.
			this.label = ((Functions)element).getDescription(); 
			this.text = ((Functions)element).getPartitionText(); 
			function = (Functions) element; 
			colorKey = "FUNCTION"; 
			token = Tokens.FUNCTION; 
		}
		else if(element instanceof FilterCategory){
			this.text = ((FilterCategory)element).getName(); 
			this.label = text; 
			token = Tokens.CATEGORY; 
		}
		else if(element instanceof String) {
			this.text = element.toString(); 
			this.label = text;
			token = Tokens.TEXT; 
		}
		else if(element instanceof Tokens) {
			Tokens t = (Tokens)element; 
			text = t.getText();
			II18nMsg desc = t.getDesc(); 
			// The label gets the translated description in parentheses only when the token has
			// one; otherwise it is just the token text.
			String appendix = desc != null ? " (" + I18NMessages.getMessage(desc) + ")" 
										   : ""; 
			label = text + appendix; 
			token = t; 
		}
		else if(element instanceof IntegerElement) {
			this.text = element.toString(); 
			this.label = text;
			token = Tokens.NUMBER; 
		}
		else if(element instanceof DecimalElement){
			this.text = element.toString(); 
			this.label = text;
			token = Tokens.DECIMAL; 
		}
		else if(element instanceof DateElement){
			// Dates are inserted using their presentation string and are classified with the
			// NUMBER token.
			this.text = ((DateElement)element).getElementPresentation(); 
			this.label = text;
			token = Tokens.NUMBER; 
		}
		else if(element instanceof StringElement){
			this.text = ((StringElement)element).getValue(); 
			this.label = text;
			token = Tokens.TEXT; 
		}
		else {
			token = Tokens.TEXT; 
			this.text = element.toString();
			this.label = text;
		}
	}
	

	
	@Override
	public boolean equals(Object obj) {
		// Two proposals with equal text count as equal whatever their token or label. A proposal
		// whose text is null equals no other proposal.
		if(obj instanceof NavRuleProposal)
			return (this.text != null && this.text.equals(((NavRuleProposal)obj).text)); 
		else
			return super.equals(obj);
	}

}
