package de.evbenia.model.evaluation.entities.functions;

/**
 * Interface to be used for functions with vector targets (like the has function).
 */
public interface IVectorFunction {
	
}
