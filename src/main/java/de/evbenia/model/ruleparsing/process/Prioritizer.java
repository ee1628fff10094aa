package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Groups the flat entries of each chain into nested RuleOperations by operator priority.
 */
public class Prioritizer {
	
	
	/**
	 * Bracket, filter and next-segment chains get their own trees, built recursively.
	 */
	public static void createPriorityTrees(RuleChain chain){
		if(chain==null||chain.entries.isEmpty()) return;
		createPriorityTree(chain);
		for(RuleElement entry:chain.entries){
			createPriorityTrees(entry.inBrackets);
			createPriorityTrees(entry.inFilter);
			createPriorityTrees(entry.nextSegment);
		}
	}
	
	
	private static void createPriorityTree(RuleChain chain){
		if(chain==null) return;
		Map<OperationPriorities, RuleOperation> hierarchy = new HashMap<>();
		OperationPriorities formerPrio = null;
		RuleOperation activeContainer = null;
		Iterator<RuleElement> it = chain.entries.iterator();
		
		// This call cannot fail, because createPriorityTrees only passes non-empty chains.
		RuleElement element = it.next();
		RuleElement next = null;
		do{
			next = it.hasNext()?it.next():null;
			RuleOperator operator = next!=null?next.getOperator():null;
			//without a following operator the priority is taken from the element itself
			OperationPriorities currentPrio = operator!=null?operator.getPriority()
					: (element.getType()==Tokens.BRACKET_OPEN?OperationPriorities.PARAMETER:OperationPriorities.SINGLE_ITEM);
			
			// A rise in priority opens a new container for the elements that follow.
			if(currentPrio.greater(formerPrio)){
				//content of new container is all content of current formerly parsed elements
				activeContainer = new RuleOperation(currentPrio);
				hierarchy.put(currentPrio, activeContainer);
			}
			
			if(activeContainer!=null){
				activeContainer.add(element);
			}
			
			// When priority drops, containers from formerPrio down to currentPrio are nested into
			// each other. Each absorbed container's slot is set to null, so it is not added twice.
			if(next!=null && formerPrio!=null && formerPrio.greater(currentPrio)){
				//we have to evaluate all intermediate operator priorities between this priority operator an the last
				RuleOperation cont = hierarchy.get(currentPrio);
				if(cont==null){
					cont = new RuleOperation(currentPrio);
					hierarchy.put(currentPrio, cont);
				}
				//er holt sich die bereits vorbereitete Hierarchie und gräbt von dort aus immer einen layer tiefer bis die Einträge der nächsten Hierarchie gesammelt sind:
				RuleOperation upperCont = hierarchy.get(formerPrio);
				
				for(OperationPriorities prio:OperationPriorities.getReverseSubList(formerPrio, currentPrio)){
					RuleOperation lowerCont = hierarchy.get(prio);
					if(lowerCont==null) continue;
					hierarchy.put(upperCont.priority, null);
					lowerCont.add(upperCont);
					activeContainer = lowerCont;
					upperCont = lowerCont;
				}
			}
			formerPrio = currentPrio;
			element = next;
		} while(element!=null);
		
		// All remaining containers are folded from the highest priority to the lowest, and
		// activeContainer ends as the outermost one. An empty result leaves chain.operation unset.
		RuleOperation upperCont = activeContainer = hierarchy.get(OperationPriorities.highestPriority());
		for(OperationPriorities prio:OperationPriorities.getAllReversed()){
			RuleOperation lowerCont = hierarchy.get(prio);
			if(upperCont!=null) {
				if(lowerCont==null) continue;
				lowerCont.add(upperCont);
			}
			activeContainer = lowerCont;
			upperCont = lowerCont;
		}
		if(!activeContainer.isEmpty()) chain.operation = activeContainer;
	}
	
}
