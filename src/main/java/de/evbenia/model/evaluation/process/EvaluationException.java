package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;

/**
 * An {@link EvaluationException} is thrown by methods within the {@link Evaluator}
 * and {@link ModelKernelManager} which may reveal problems while executing
 * their instructions. Problems are represented by a {@link Message} instance.
 *
 * 
 */
public class EvaluationException extends CompositeProblemException{

	/**
	 * @param key 
	 * 
	 */
	public EvaluationException(II18nMsg key) {
		// No thrower is recorded with this form.
		super(null,key);
	}
	
	/**
	 * @param thrower
	 * @param key 
	 * @param e
	 */
	public EvaluationException(Object thrower, II18nMsg key, Throwable e){
		super(thrower, key, e);
	}

	
	/**
	 * @param problems 
	 */
	public EvaluationException(Message problems) {
		// Wraps an already collected cover message whose entries each describe one failed step.
		super(problems);
	}

}
