/*
 * Maps a VariablesManager to and from XML: a root "variables" element bound to the manager, with
 * "variable" children collected into its "variables" property and carrying name, type, path and id
 * attributes. When loading, the manager passed in becomes the root instance, so data lands in the
 * live manager, and afterwards the manager parses all variables.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.model.variables.process.VariablesManager;

public class VariablesMemento extends XMLMemento {
	
	/**
	 * Currently used variables manager.
	 */
	VariablesManager mgr;
	
	public VariablesMemento(VariablesManager mgr){
		this.mgr = mgr;
	}
	
	/**
	 * Initializes the fields for the variables persistor. 
	 */
	protected NodeDefinition init(){
		NodeDefinition rootNode = new NodeDefinition("variables",VariablesManager.class){
			@Override
			protected Object createRootInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
				if(VariablesMemento.this.mgr!=null)
					return VariablesMemento.this.mgr;
				// Without a manager, a new one is created by the superclass and kept, so later
				// loads reuse it.
				return VariablesMemento.this.mgr=(VariablesManager)super.createRootInstance(clazz);
			}
		};
		NodeDefinition variableNode = rootNode.addNode("variable", "variables");
		variableNode.addAttribute("name");
		variableNode.addAttribute("type");
		variableNode.addAttribute("path");
		variableNode.addAttribute("id");
		return rootNode;
	}
	
	/**
	 * Parses all variables of the loaded variables manager.
	 */
	@Override
	protected void afterLoad(Tag rootTag, Object root){
		((VariablesManager)root).parseAllVariablesAfterLoad();
	}
}
