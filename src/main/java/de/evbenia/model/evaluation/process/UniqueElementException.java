/*
 * Builds the evaluation error for a uniqueness conflict: the headline info message carries the
 * offending text entry, and each clashing element is appended to the inherited problems list as a
 * separate info line showing its string representation.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.List;

public class UniqueElementException extends EvaluationException {

	public UniqueElementException(final PropertyDefinition pd,
			final List<TypedElement> same, final IFieldEntry text) {
		super(Message.createInfoMessage(new I18NMessage(EvaluationMessage.uniqueElements, new Object[]{text})));
		
		// Only a unique value of exactly 1 raises severity to 2 and adds the continuation line;
		// any other value leaves both as the superclass set them.
		if (pd.unique == 1) {
			problems.severity = 2;
			problems.secondLineKey = EvaluationMessage.uniqueElementsContinue;
		}
		
        for (TypedElement te : same)
        	problems.add(Message.createInfoMessage(new I18NWrapper(te.getStringRepresentation())));
        
	}
	
}
