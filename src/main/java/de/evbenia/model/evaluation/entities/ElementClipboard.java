package de.evbenia.model.evaluation.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * the interim clipboard for model elements used for all common actions on model elements as e.g. 
 * cut, copy, merge and others.
 */
public class ElementClipboard {
	// members
	private List<EvaluationResultSegment> elements = new ArrayList<EvaluationResultSegment>();
	
	/**
	 * default empty constructor 
	 */
	public ElementClipboard(){}
	
	public void add(EvaluationResultSegment element) {
		elements.add(element);
	}
	
	public List<EvaluationResultSegment> getElements(){
		// This is the live list, so changes made through it change the clipboard.
		return elements;
	}
	
	public EvaluationResultSegment get(int index){
		// An index out of range gives null instead of throwing.
		if (index>=0 && index<elements.size()){
			return elements.get(index);
		}
		return null;
	}
	
	/**
	 * removes the contained elements including references. 
	 */
	public void clear(){
		elements.clear();
	}
	
	/**
	 * the clipboard is - by definition - filled with one or more elements, but can be empty.
	 * 
	 * @return true if no elements are available. 
	 */
	public boolean isEmpty(){
		return elements.isEmpty();
	}

}
