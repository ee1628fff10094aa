/*
 * Turns a parsed rule tree into evaluable operand objects, checking operand types as it goes and
 * recording validation problems on the rule nodes rather than throwing them. analyze starts at the
 * top container, and analyzeOperation walks each entry of that container. It recurses into nested
 * containers and hands single elements to analyzeRuleElement, which recurses in turn through
 * brackets, function parameters, filters and next navigation segments. A TypeDefinition is
 * threaded through the calls and returned, so names are resolved against the segment type reached
 * by the previous step. Results are stored with setAnalyzed and read back by callers with
 * getAnalyzed, where null means the analysis failed.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.AbstractBooleanFunction;
import de.evbenia.model.evaluation.entities.functions.AbstractNumericFunction;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.entities.operations.AbstractVectorOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

public class Analyzer {
	
	/**
	 * Analyze each operation recursively.
	 * 
	 * @param chain the begin of the chain to analyze.
	 * @param ctx the execution context.
	 * @param baseTd the base segment.
	 */
	public static void analyze(RuleChain chain, ValidationContext ctx, TypeDefinition baseTd) {
		
		// With no chain or no context nothing is analyzed and no error is recorded.
		if(chain == null || ctx == null)
			return;
		
		// At the top level there is no parent operand, no operation to reuse and no parent link.
		analyzeOperation(chain.operation, ctx, baseTd, null, null, false);
	}

	/**
	 * Returns the segment type reached after the container, or baseTd unchanged for a null
	 * container. When the caller passes an operation at or below PARAMETER priority, entries are
	 * added directly to it; analyzeRuleElement uses this to fill a function's parameter list.
	 */
	protected static TypeDefinition analyzeOperation(RuleOperation container, ValidationContext ctx, TypeDefinition baseTd, 
			IOperand parent, MultiOperand operation, boolean connectParent) {
		
		if(container == null)
			return baseTd;
		
		// create a new operation unless a given one is reused for a parameter level container
		if(operation == null 
				|| container.priority.greater(OperationPriorities.PARAMETER)) {
			// createOperation may return null; in that case the only result kept is a single
			// operand for a SINGLE_ITEM container.
			operation = container.priority.createOperation();
			
			if(operation != null && connectParent)
				operation.setParent(parent);
		}
		
		IOperand operand = null;
		boolean hasError = false;
		// Holds a problem that its own entry could not take. It is moved onto the operator
		// partition of the next entry that has an operator.
		II18nMsg error = null;
		
		for(int pindex=0; pindex<container.entries.size(); pindex++) {
			
			final IRuleElement entry = container.entries.get(pindex);
			
			// A parent can supply a base type and a parent operand for each parameter index, such
			// as the argument slots of a function.
			final TypeDefinition pBaseTd = parent != null ? parent.getParameterBase(baseTd, pindex) : baseTd; 
			final IOperand pparent = parent != null ? parent.getParameterParent(pindex) : parent;
			
			if(entry instanceof RuleOperation) {
				// The nested container links its new operation to pparent only when the parent
				// handed out a different operand for this slot.
				analyzeOperation((RuleOperation)entry, ctx, pBaseTd, pparent, null, parent != pparent);
			}else {
				analyzeRuleElement((RuleElement)entry, ctx, pBaseTd, pparent);
			}
			
			operand = entry.getAnalyzed();
			
			// A RangeOperation accepts a missing operand. In any other case the container is
			// marked failed.
			if(operand == null && !(operation instanceof RangeOperation)) {
				// When the entry refuses the error, a vector operation is asked for a more
				// specific problem with a null operand. That problem is then carried to the next
				// operator.
				if(!entry.setError(ValidationError.OPERAND_EXPECTED) && operation instanceof AbstractVectorOperation) {
					try {
						operation.checkOperandType(null, pindex);
					}catch(ValidationFailedException e) {
						error = e.getProblem();
					}
				}
				hasError = true;
			} else {
				final RuleOperator operator = entry.getOperator();
				
				if(error != null && operator != null) {
					operator.partition.error = error;
					error = null;
				}
				
				try {
					
					// Unary operators are resolved only for plain elements, once their operand
					// exists.
					if(entry instanceof RuleElement && operand != null)
						initializeUnaryOperator((RuleElement)entry, operand);
					
					if(operation != null) {

						// checks the type of the operand
						operation.checkOperandType(operand, pindex);
						
						// For a one-entry OperandsList, a MultiOperand entry replaces the list
						// itself and avoids an extra level of nesting.
						if(container.entries.size() == 1 && operation instanceof OperandsList) {
							if(operand instanceof MultiOperand) {
								operation = (MultiOperand)operand;
							}else {
								operation.addOperand(operand, operator);
							}
						}else {
							operation.addOperand(operand, operator);
						}
					}
				
				}catch(ValidationFailedException e) {
					if(!entry.setError(e.getProblem()))
						error = e.getProblem();
					hasError = true;
				}
			}
		}
		
		// The operation is initialized only if every entry passed. Its segment type then becomes
		// the base that is returned to the caller.
		if(!hasError && operation != null) {
			
			// initialize the operation
			try {
				operation.initialize(baseTd, ctx);
			}catch(ValidationFailedException e) {
				hasError = true;
				container.setError(e.getProblem());
			}
			
			baseTd = operation.getSegmentType();
		}
	
		// On any error no result is stored, so getAnalyzed on the container yields null.
		if(!hasError) {
			if(operation != null) {
				container.setAnalyzed(operation);
			}else if(container.priority == OperationPriorities.SINGLE_ITEM) {
				
				// expression was brackets around one single operand -> no operation created
				container.setAnalyzed(operand);
				// For a bracketed single operand, the returned base is that operand's resulting
				// type.
				baseTd = operand != null ? operand.getResultingType() : null;
			}
		}
		

		return baseTd;
	}
	
	private static void analyzeRuleElement(RuleElement element, ValidationContext ctx, TypeDefinition baseTd, IOperand parent) {
		
		if(element == null)
			return;
		
		IOperand operand = null;
		
		ITokens type = element.getType();
		
		// Operand tokens are built from the element name, adapted by the parent, and linked to it.
		if(type.isOperand()) {
			operand = type.createOperand(element.name);
			
			if(operand != null) {
				if(parent != null) {
					operand = parent.adaptOperand(operand);
					element.partition.token = operand.adaptToken(element.partition.token);
				}
				
				operand.setParent(parent);
			}
			
			// initializeOperand returns null on failure, so a later filter or next segment is
			// analyzed without a base type.
			baseTd = initializeOperand(element, operand, ctx, baseTd);
		}else {
			if(Tokens.FUNCTION == type) {
				Function function = (Function)type.createOperand(element.name);
				operand = function;
				
				if( function != null) {
					function.setParent(parent);
					baseTd = function.setBaseTd(baseTd);
					
					final RuleOperation parameters = element.inBrackets.operation;
					
					if(parameters != null) {
						
						baseTd = analyzeOperation(parameters, ctx, baseTd, function, function, false);
						
						// A single expression above PARAMETER priority got its own operation, so
						// it is added as parameter 0 here.
						if(parameters.priority.greater(OperationPriorities.PARAMETER)) {
						
							final IOperand analyzed = parameters.getAnalyzed();

							if(analyzed != null) {
								try {
									function.checkOperandType(analyzed, 0);
									function.operands.add(analyzed);
								}catch(ValidationFailedException e) {
									parameters.setError(e.getProblem());
								}
							}
						}
					}
					
					if(parameters == null 
							|| parameters.priority.greater(OperationPriorities.PARAMETER)) {
					
						try {
							function.initialize(baseTd, ctx);
							baseTd = function.getSegmentType();
						}catch(ValidationFailedException e) {
							element.setError(e.getProblem());
						}
					}
				}else {
					// The token is FUNCTION, but no function could be created for this name.
					element.setError(ValidationError.NOT_VALID_FUNCTION);
				}
				
			}else {
				if(Tokens.BRACKET_OPEN == type) {
 					final RuleChain chain = element.inBrackets;
					
					if(chain != null) {
						final RuleOperation container = chain.operation;
						
						if(container != null) {
							
							baseTd = analyzeOperation(container, ctx, baseTd, parent, null, false);
							operand = container.getAnalyzed();
							
							if(operand != null) {
								
								// A navigation segment or function in brackets below PARAMETER
								// priority is wrapped in a one-element parameter-level operation.
								if(OperationPriorities.PARAMETER.greater(container.priority) 
										&& (operand instanceof NavigationSegment || operand instanceof Function)) {
									
									final MultiOperand opList = OperationPriorities.PARAMETER.createOperation();
									opList.setParent(parent);
									opList.addOperand(operand, null);
									
									operand = opList;
								}
								
								operand.setParent(parent);
							}
						}
					}
				}
			}
			
		}

		
		element.setAnalyzed(operand);
		
		final RuleChain inFilter = element.inFilter;
		
		if(inFilter != null) {
			final RuleOperation container = inFilter.operation; 
			
			// The filter is analyzed against this element's resulting type. The element's operand
			// is its parent, or the outer parent when no operand was produced.
			analyzeOperation(container, ctx, baseTd, operand != null ? operand : parent, null, false);
			
			final IOperand analyzed = container != null ? container.getAnalyzed() : null; 

			if(container != null && analyzed != null) {
				
				if(operand == null) {
					// An element without a partition gets an empty NAME operand for the filter to
					// attach to. A filter on a real element that failed is rejected instead.
					if(element.partition == null) {
						// BAD WORKAROUND: mark an empty name element --> TODO create new operand type??
						operand = Tokens.NAME.createOperand("");
						baseTd = initializeOperand(element, operand, ctx, baseTd);
						element.setAnalyzed(operand);
					}else
						container.setError(ValidationError.NOT_ALLOWED_FILTER);
				}
				
				if(operand != null) {

					if(SegmentFilter.accept(analyzed)) {
						
						boolean hasErrors = false;

						// Every entry of a list filter must be numeric, and the list is marked as
						// not bracketed.
						if(analyzed instanceof OperandsList) {
							for(IRuleElement el : container.entries) {
								
								final IOperand analyzed2 = el.getAnalyzed();
								if(analyzed2 == null || !analyzed2.isNumericType()) {
									
									el.setError(ValidationError.RANGE_OPERAND_MUST_BE_INTEGER);
									hasErrors = true;
								}
							}
							
							((OperandsList)analyzed).withBrackets = false;
						}
						
						// The filter is attached only when all list entries passed.
						if(!hasErrors)
							operand.setFilter(new SegmentFilter(analyzed));
							
					}
					else if(!inFilter.hasErrors())
						container.setError(ValidationError.NOT_VALID_FILTER_TYPE);
				}
			}
			else if(container != null)
				container.setError(ValidationError.NOT_VALID_FILTER);
		}
		
		final RuleChain nextSegment = element.nextSegment;
		
		if(nextSegment != null && nextSegment.operation != null) {
			final RuleOperation container = nextSegment.operation;
			
			if(operand != null) {
				// The next segment is analyzed with a parent link, starting from this element's
				// segment type.
				analyzeOperation(container, ctx, baseTd, operand, null, true);
				final IOperand analyzed = container.getAnalyzed();

				// A type segment is not accepted after another segment.
				if(analyzed != null && !(analyzed instanceof NavigationSegment && analyzed.isTypeSegment())) {
					operand.setNextSegment(analyzed);
				}else {
					container.setError(ValidationError.NOT_VALID_ELEMENT_NAME);
				}
			}else {
				container.setError(ValidationError.NOT_ALLOWED_NEXT_SEGMENT);
			}
		}
	} 
	
	/**
	 * Returns the operand's segment type. It returns null when initialization fails and baseTd
	 * when there is no operand.
	 */
	private static TypeDefinition initializeOperand(RuleElement element, IOperand operand, ValidationContext ctx, TypeDefinition baseTd) {
	
		if(operand == null)
			return baseTd;
		
		TypeDefinition newType = null;

		// A text that is only a double quote is flagged DOUBLEQUOTE_EXPECTED, but initialization
		// still runs.
		if(operand instanceof TextOperand && "\"".equals(element.name))
			element.setError(ValidationError.DOUBLEQUOTE_EXPECTED);
		
		try {
			operand.initialize(baseTd, ctx);
			newType = operand.getSegmentType();
		}catch(ValidationFailedException e) {
			element.setError(e.getProblem());
		}
		
		return newType;
	}
	
	/**
	 * Numeric operands accept MINUS, which is stored on the operand, and PLUS, which changes
	 * nothing. Boolean operands accept NOT. Any other combination puts NOT_ALLOWED_UNARY_OPERATOR
	 * directly on the operator's partition.
	 */
	private static void initializeUnaryOperator(RuleElement element, IOperand operand) {

		if(element.unaryOperator != null) {
			if(operand.isNumericType() 
					&& (operand instanceof NumberOperand 
							|| operand instanceof AbstractVectorOperation 
							|| operand instanceof AbstractNumericFunction 
							|| operand instanceof OperandsList
							|| operand instanceof NavigationSegment)) {
			
				if(element.unaryOperator.token == Tokens.MINUS) {
					operand.setUnary(element.unaryOperator.token);
				} else
				if(element.unaryOperator.token != Tokens.PLUS) {
					element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
				}
				
			}else
				if(operand.isBooleanType() 
						&& (operand instanceof BooleanOperand 
								|| operand instanceof AbstractVectorOperation 
								|| operand instanceof AbstractBooleanFunction
								|| operand instanceof EquationOperation
								|| operand instanceof OperandsList
								|| operand instanceof NavigationSegment)) {
					
					if(element.unaryOperator.token == Tokens.NOT) {
						operand.setUnary(element.unaryOperator.token);
					} else {
						element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
					}
					
						
				}else {
					element.unaryOperator.partition.error = ValidationError.NOT_ALLOWED_UNARY_OPERATOR;
				}
		}

	}
	
}
