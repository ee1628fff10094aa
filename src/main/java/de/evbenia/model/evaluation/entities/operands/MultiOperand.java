/*
 * Holds an ordered list of child operands next to a list of operators, where the operator at index
 * i is printed in front of operand i. Validity requires every child to be valid. equalsSegment
 * compares only class and child count, while equalsThis compares name, children and operator
 * tokens position by position. getSegmentString rebuilds the expression text, bracketing the whole
 * operand or single children according to priorities.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MultiOperands are
 * {@link Function Functions},
 * {@link RuleOperation Operations},
 * {@link Range Ranges},
 * and {@link Concatenation Concatenations}.
 *
 *
 */
public abstract class MultiOperand extends AbstractOperand {

	/**
	 * getSegmentString reads operators.get(i) for each operand after the first, so operators must
	 * be at least as long as operands.
	 */
	public List<IOperand> operands = new ArrayList<>();
	public List<RuleOperator> operators =new ArrayList<>();

	public MultiOperand() {
		super();
	}

	/**
	 * Appending both in one step keeps the two lists aligned by index; the operator at index 0 is
	 * never printed.
	 */
	public void addOperand(IOperand operand, RuleOperator operator){
		this.operands.add(operand);
		this.operators.add(operator);
	}

	/**
	 * Allows for special validation check when added
	 * to {@link Concatenation Concatenations}.
	 * {@link AggregateFunction AggregationFunctions}
	 * do not need to be prepared for foreign datatypes.
	 *
	 * @param child
	 * @param pos	0 if operator count is 0, size of container otherwise
	 * @throws ValidationFailedException
	 */
	public void checkOperandType(IOperand child, int pos)
			throws ValidationFailedException {
		// The default accepts every child by doing nothing.
		return;
	}

	@Override
	public boolean isValidSegment() {
		// Stops at the first invalid child; an empty operand list counts as valid.
		for(IOperand op : operands){
			if(!op.isValid()){
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equalsSegment(IOperand o){
		// Two operands of the same class with equally many children match even if the children
		// differ.
		if(this.getClass() != o.getClass()){
			return false;
		}
		if(operands.size() == ((MultiOperand)o).operands.size()){
			return true;
		}
		return false;
	}

	/**
	 * Operator equality approved by position and text, but not by
	 * selected member.
	 *
	 * @param o
	 */
	@Override
	public boolean equalsThis(IOperand o) {
		if(!(o instanceof MultiOperand)){
			return false;
		}
		
		if(!getName().equals(((MultiOperand)o).getName())){
			return false;
		}

		if(operands.size() != ((MultiOperand)o).operands.size()){
			return false;
		}
		if(operators.size() != ((MultiOperand)o).operators.size()){
			return false;
		}

		for(int i=0; i<operands.size(); i++){
			IOperand op1 = operands.get(i);
			IOperand op2 = ((MultiOperand)o).operands.get(i);
			if(!(op1.equalsThis(op2))){
				return false;
			}
		}

		for(int i=0; i<operators.size(); i++){
			RuleOperator op1 = operators.get(i);
			RuleOperator op2 = ((MultiOperand)o).operators.get(i);
			// A null operator matches only another null at the same position; non-null operators
			// match by token alone.
			if((op1 == null && op2 != null) || (op1 != null && op2 == null)){
				return false;
			}
			if(op1 != null && op2 != null){
				if(!op1.token.equals(op2.token)){
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public String getSegmentString(){
	    if(operands.isEmpty()){
	      return "";
	    }

	    StringBuilder sb = new StringBuilder();

	    OperationPriorities outerPrio = this.getPriority();
	    // Functions never get outer brackets; others get them when nested under a parent, or when
	    // a unary applies to more than one child, since && binds before ||.
	    boolean unaryBrackets = this.unaryBracketsNeeded();

	    if(unaryBrackets) {
	      sb.append("(");
	    }

	    IOperand start = operands.get(0);
	    if(start != null){
	      boolean bracketsNeeded = this.bracketsNeeded(outerPrio, start);
	      if(bracketsNeeded){
	        sb.append("(");
	      }
	      sb.append(start.toString());
	      if(bracketsNeeded){
	        sb.append(")");
	      }
	    }

	    // Commas get no leading space and range operations get no spaces at all, e.g. operands a
	    // and b with "+" print as "a + b" and with "," as "a, b".
	    for(int i=1; i<operands.size(); i++){
	      try {
	        // If the operator here is null, getText throws the NullPointerException caught below
	        // before anything is appended, so this operand is left out of the text.
	        String separator = operators.get(i).getText();
	        if(!",".equals(separator)
	            && !(this instanceof RangeOperation)) {
	          sb.append(" ");
	        }
	        sb.append(separator);
	        if(!(this instanceof RangeOperation)) {
	          sb.append(" ");
	        }
	        IOperand op = operands.get(i);
	        if(op != null){
	          boolean bracketsNeeded = this.bracketsNeeded(outerPrio, op);
	          if(bracketsNeeded) {
	            sb.append("(");
	          }
	          sb.append(op.toString());
	          if(bracketsNeeded) {
	            sb.append(")");
	          }
	        }
	      } catch(NullPointerException e) {
	        // Do nothing
	      }
	    }

	    if(unaryBrackets) {
	      sb.append(")");
	    }

	    return sb.toString();
	  }

	private boolean bracketsNeeded(OperationPriorities outerPrio, IOperand start) {
	    OperationPriorities innerPrio = start.getPriority();
	    // Brackets a child whose priority is above SINGLE_ITEM and not above this operand's,
	    // unless the child brackets itself; the cast requires such a child to be a MultiOperand.
	    if(innerPrio.greater(OperationPriorities.SINGLE_ITEM)
	        && outerPrio.greaterEqual(innerPrio)
	        && !((MultiOperand)start).unaryBracketsNeeded()){
	      return true;
	    }
	    return false;
	  }

	private boolean unaryBracketsNeeded() {
	    if(!(this instanceof Function)
	        && (parent != null || unary != null && operands.size() > 1)) {
	      return true;
	    }
	    return false;
	  }

}
