/*
 * Edits model elements so that they satisfy path filter conditions, and fills new elements with
 * their default values. Each condition is evaluated first, and only when no result is true does
 * the code change property values or relate a matching existing element. The public entry point
 * gathers filters from the element's operand, its parent and the following segment. Each filter is
 * tested and, if it fails, handed to a recursive dispatcher that branches on the kind of
 * condition. The creation actions parse each property's default-value expression once, store the
 * parsed path on the property definition and write the first evaluated result.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.AbstractPushThroughFunction;
import de.evbenia.model.evaluation.entities.functions.CPathFunction;
import de.evbenia.model.evaluation.entities.functions.ConditionFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.AndOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.OrOperation;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class EditAdaptationHandler {

	/**
	 * Filters can apply in up to three places. A FilterFunction with a parent, or an unnamed
	 * NavigationSegment carrying a filter, constrains the parent element. The following segment's
	 * own filter constrains this element. A FilterFunction or push-through function after that
	 * also constrains this element.
	 */
	public static void adaptElementToPathFilter(EvaluationResultSegment element, EvaluationContext ctx) throws EvaluationException {
		if (element == null) return;
		IOperand op = element.operand;
		SegmentFilter filter = null;
		
		if (op instanceof FilterFunction
			&& element.getParent() != null) {
			IOperand condition = ((FilterFunction) op).getParametricCondition(ctx);
			// A filter function without a parametric condition cannot describe an edit, so the
			// path is rejected.
			if (condition == null) throw new EvaluationException(EvaluationMessage.WrongPath);
			filter = new SegmentFilter(condition);
		} else if (op instanceof NavigationSegment && ((NavigationSegment) op).name.isEmpty() && op.getFilter() != null) {
			filter = op.getFilter();
		}
		if (filter != null) {
			adaptElementToPathFilter(element.getParent(), filter, ctx);
			// Once the parent filter is handled, this element corresponds to the segment after the
			// filter, so its filter is the one checked next.
			op = op.getNextSegment();
		}
		if (op != null) {
			filter = op.getFilter();
			if (filter != null) adaptElementToPathFilter(element, filter, ctx);
		}
		IOperand next = op != null ? op.getNextSegment() : null;
		if (next != null) {
			if (next instanceof FilterFunction) {
				IOperand condition = ((FilterFunction) next).getParametricCondition(ctx);
				if (condition != null) adaptElementToPathFilter(element, 
						new SegmentFilter(condition), ctx);
			} else if (next instanceof AbstractPushThroughFunction) {
				filter = ((IOperand) next).getFilter();
				if (filter != null) adaptElementToPathFilter(element, filter, ctx);
			}
		}
	}
	/**
	 * Evaluates the filter on a list holding only this element, or on an empty list when the
	 * element is null. Adaptation runs only when that yields no result or the evaluation itself
	 * fails.
	 */
	private static void adaptElementToPathFilter(EvaluationResultSegment element, 
			SegmentFilter filter, 
			EvaluationContext ctx) throws EvaluationException {
		IOperand operand = filter.condition;
		if (operand == null) throw new EvaluationException(EvaluationMessage.WrongPath);
		try {
			List<IElement> list = new ArrayList<IElement>();
			if (element != null) list.add(element);
			List<IElement> results = filter.evaluate(list, ctx);
			// A non-empty result means the element already passes the filter, so nothing is
			// edited.
			if (!results.isEmpty()) return;
		} catch (EvaluationException e) { } //do nothing, we try to adapt in the next step
		adaptElementToPathFilter(element, operand, ctx);
	}
	
	/**
	 * Operand types not matched below are left alone without an error. A null operand throws,
	 * including a null parametric condition or variable path passed in by the recursive branches.
	 */
	public static void adaptElementToPathFilter(EvaluationResultSegment element, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		if (operand == null) throw new EvaluationException(EvaluationMessage.WrongPath);
		//if the model element already produces the correct value, we do not need to adapt anything
		List<IElement> results = Evaluator.evaluateElement(element, operand, ctx);
		for (IElement result : results) {
			// A single true result is enough to skip the edit. This also stops the recursion once
			// an earlier step has already satisfied the condition.
			if (result.getBooleanValue()) return;
		}
		if (operand instanceof OrOperation) adaptOrOperation(element, operand, ctx);
		else if (operand instanceof AndOperation) adaptAndOperation(element, operand, ctx);
		else if (operand instanceof EquationOperation) adaptEquationOperation(element, (EquationOperation) operand, ctx);
		else if (operand instanceof CPathFunction) adaptCPathFunction(element, (CPathFunction) operand, ctx);
		else if (operand instanceof ConditionFunction) {
			adaptElementToPathFilter(element, ((ConditionFunction) operand).getParametricCondition(ctx), ctx);
		} else if (operand instanceof NavigationSegment) {
			// A plain boolean property is made true. Any other navigation segment is only adapted
			// if it refers to a variable, whose path is adapted in its place.
			if (((NavigationSegment) operand).isBooleanType()) adaptBooleanProperty(element, (NavigationSegment) operand, ctx);
			else {
				VariableDefinition var = ((NavigationSegment) operand).var;
				if (var != null) adaptElementToPathFilter(element, var.getCorrectPath(), ctx);
			}
		}
	}
	/**
	 * Tries the operands in order and keeps the first adaptation that succeeds. Failures of the
	 * earlier operands are collected, and only a failure of the last operand throws the collected
	 * message. With no operands, the method returns without any edit.
	 */
	private static void adaptOrOperation(EvaluationResultSegment element, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		Message msg = Message.createCoverMessage(EditAdaptationHandler.class, new I18NWrapper("none of the operands could adapt the element to the filter condition"));
		for (Iterator<IOperand> it = ((OrOperation) operand).operands.iterator(); it.hasNext();) {
			IOperand op = it.next();
			try {
				adaptElementToPathFilter(element, op, ctx);
				return;
			} catch (EvaluationException e) { //the first operand that can be adapted is applied
				if (it.hasNext()) msg.add(e.getProblems());
				else throw new EvaluationException(msg);
			}
		}
	}
	/**
	 * Equations whose left side is a navigation segment are grouped by the property they start
	 * from. For example, p.x = 1 and p.y = 2 are adapted together through one related element of
	 * p. All other operands that are not equations are then adapted one by one. Equations with any
	 * other left side are skipped by both loops.
	 */
	private static void adaptAndOperation(EvaluationResultSegment element, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		MapOfLists<PropertyDefinition, EquationOperation> members = new MapOfLists<PropertyDefinition, EquationOperation>();
		for (IOperand op : ((AndOperation) operand).operands) {
			if (op instanceof EquationOperation) {
				IOperand left = ((EquationOperation) op).operands.get(0);
				if (left instanceof NavigationSegment) {
					PropertyDefinition pd = ((NavigationSegment) left).getSegmentPropDef();
					members.addElement(pd, (EquationOperation) op);
				}
			}
		}
		for (PropertyDefinition pd : members.keySet()) adaptEquationOperation(element, pd, members.getElements(pd), ctx);
		for (IOperand op : ((AndOperation) operand).operands) {
			if (op instanceof EquationOperation) continue;
			adaptElementToPathFilter(element, op, ctx);
		}
	}
	private static void adaptBooleanProperty(EvaluationResultSegment element, NavigationSegment condition, //a simple boolean property without edit function
			EvaluationContext ctx) throws EvaluationException { 
		// Writes true into the property named by the condition.
		Evaluator.setElementValue(element, condition, new BooleanElement(true), true, ctx);
	}
	private static void adaptCPathFunction(EvaluationResultSegment element, CPathFunction function, EvaluationContext ctx) throws EvaluationException {
		// Recalculates the controlled path for this element and writes it at the path that leads
		// to the controlled-path element.
		ControlledPath cpath = function.recalculateCPath(element, ctx);
		Evaluator.setElementValue(element, function.getPathToCPathElement(), cpath, true, ctx);
	}
	/**
	 * With exactly one condition, the single-equation variant handles it. Otherwise every
	 * condition must be an equality, and they are joined into one filter text. For example, x = 1
	 * and y = 2 on the same property give "x = 1 & y = 2", each prefixed with its left segment's
	 * own filter if it has one. An existing element of the property's type that matches this
	 * filter is related first. Only if none matches is a value written.
	 */
	private static void adaptEquationOperation(EvaluationResultSegment element, PropertyDefinition pd, List<EquationOperation> conditions, EvaluationContext ctx) throws EvaluationException {
		//only equality conditions can be adapted here
		if (conditions.size() != 1) {
			try {
				TypeDefinition ltd = pd.getType();
				String filter = "";
				boolean adaptationPossible = false;
				for (EquationOperation op : conditions) {
					// Any comparison other than equality makes the whole group impossible to
					// adapt, because no single value can be derived from it.
					if (op.operators.get(1).token != Tokens.EQUALS) throw new EvaluationException(new I18NWrapper("weak condition: " + op));
					NavigationSegment left = (NavigationSegment) ((EquationOperation) op).operands.get(0);
					List<IElement> rightResults = Evaluator.evaluateElement(element, op.operands.get(1), ctx);
					IElement right = !rightResults.isEmpty() ? rightResults.get(0) : null;
					// Result segments are unwrapped to their model element, so that the filter
					// text carries the value rather than the segment.
					right = right instanceof EvaluationResultSegment ? ((EvaluationResultSegment) right).getElement() : right;
					filter += (!filter.isEmpty() ? " & " : "")
							+ (left.filter != null ? left.filter.toString() + " & " : "")
							+ left.getNextSegment() + " = " + (right != null ? right : "");
					adaptationPossible = true;
				}
				if (adaptationPossible) {
					if (findAndRelateMatchingElement(element, pd, ltd.getName(), filter, ctx)) return;
					
					//create a new type element and relate
					IOperand mPath = new Parser(ctx.validationCtx, element.getType()).parseUnchecked(pd.getName() + "[" + filter + "]");
					// The parsed path is pd[filter], whose filter is an AND of the equations. The
					// first equation is taken out of it, its left segment is appended to the path,
					// and its right value is written through the path.
					EquationOperation op = (EquationOperation) ((AndOperation) mPath.getFilter().condition).operands.remove(0);
					NavigationSegment left = (NavigationSegment) op.operands.get(0);
					IElement right = Evaluator.evaluateElement(element, op.operands.get(1), ctx).get(0);
					
					mPath.setNextSegment(left);
					Evaluator.setElementValue(element, mPath, (IFieldEntry) right, true, ctx);
				}
			} catch (EvaluationException e) {
				// Evaluation errors pass through unchanged. Any other exception is logged and
				// reported as an evaluation error.
				throw e;
			} catch (Exception e) {
				Logger.logInternalError(EditAdaptationHandler.class, "Problem adapting " + (element != null ? element.getValue() : "null") + " with " + Arrays.toString(conditions.toArray()), e);
				throw new EvaluationException(new I18NWrapper("cannot adapt: " + Arrays.toString(conditions.toArray())));
			} 
		} else adaptEquationOperation(element, conditions.get(0), ctx);
	}
	/**
	 * Only equality conditions can be adapted. Every path that does not return ends in the "cannot
	 * adapt" error at the end, including other operators, non-editable properties and internal
	 * failures.
	 */
	private static void adaptEquationOperation(EvaluationResultSegment element, EquationOperation condition, EvaluationContext ctx) throws EvaluationException {
		try {
			if (condition.operators.get(1).token == Tokens.EQUALS) {
				List<IElement> results = Evaluator.evaluateElement(element, condition, ctx);
				for (IElement result : results) {
					if (result.getBooleanValue()) return;
				}
				IOperand left = condition.operands.get(0), rop = condition.operands.get(1);
				// An empty right-hand result raises an index error here. That error is logged
				// below and ends in "cannot adapt".
				IElement rElement = Evaluator.evaluateElement(element, rop, ctx).get(0);
				EditabilityCheckResult editCheck = EditabilityTester.testPropertyEditability(left, false);
				if (editCheck.error != null) throw new EvaluationException(editCheck.getErrorMessage());
				// When the left side passes through a non-base type and then goes on to a further
				// segment, an existing matching element may be related instead of writing a value.
				// This is done when the editability type is 2, or when the type is dependent and
				// editable.
				if (!left.getSegmentType().isBaseType() && left.getNextRegularSegment() != null) {
					TypeDefinition ltd = left.getSegmentType();
					String filter = (left.getFilter() != null ? left.getFilter().toString() + " & " : "")
							+ left.getNextSegment() + " = " + (rop.getResultingType().isBaseType() ? rElement.toString() : rop.toString());
					if ((editCheck.type == 2 || (ltd.isDependent() && editCheck.isEditable())) 
						&& findAndRelateMatchingElement(element, left.getSegmentPropDef(), ltd.getName(), filter, ctx)) return;
				}
				// Data wrappers are unwrapped so that the underlying element is the value that
				// gets written.
				if (rElement instanceof IDataWrapper) rElement = (IElement) ((IDataWrapper) rElement).getElement();
				if (editCheck.isEditable()) {
					Evaluator.setElementValue(element, left, (IFieldEntry) rElement, true, ctx);
					return;
				}
			}
		} catch (EvaluationException e) {
			throw e;
		} catch (Exception e) {
			// Not rethrown here: after logging, control reaches the "cannot adapt" error below.
			Logger.logInternalError(EditAdaptationHandler.class, "Problem adapting " + (element != null ? element.getValue() : "null") + " with " + condition, e);
		} 
		throw new EvaluationException(new I18NWrapper("cannot adapt: " + condition));
	}
	/**
	 * Parses "typeName[filter]" with no context type and evaluates it without a base element. It
	 * returns true if one of the matches is already related through pd. Otherwise it relates the
	 * first match and returns true. It returns false when nothing matches or when reading the
	 * related elements raises an InvalidArgumentException.
	 */
	private static boolean findAndRelateMatchingElement(EvaluationResultSegment base, PropertyDefinition pd, String typeName, String filter, EvaluationContext ctx) throws EvaluationException { 
		//find matching elements of the given type and filter
		ParsedRule rule = new Parser(ctx.validationCtx, null).parseAndTest(typeName + "[" + filter + "]");
		IOperand mPath = rule.getCorrectPath();
		List<IElement> results = Evaluator.evaluateElement(null, mPath, ctx);
		if (!results.isEmpty()) {
			try {
				List<TypedElement> existing = PropertyHandler.getRelatedAsList(base.getTypedElement(), pd);
				for (IElement candidate : results) {
					// Already related, so no edit is needed.
					if (existing.contains(candidate.getValue())) return true;
				}
				mPath = new Parser(ctx.validationCtx, base.getType()).parseUnchecked(pd.getName());
				TypedElement mElement = ((EvaluationResultSegment) results.get(0)).getTypedElement();
				Evaluator.setElementValue(base, mPath, mElement, true, ctx);
				return true;
			} catch (InvalidArgumentException e) { }
		}
		return false;
	}
	
	/**
	 * Runs for each property of the segment's type that has a default-value expression. Each
	 * failure is printed, and the loop goes on with the next property. An empty evaluation result
	 * leaves that property unset.
	 */
	public static void runCreationAction(EvaluationResultSegment segment, EvaluationContext ctx) {
		TypeDefinition td = segment.getType();
		for (PropertyDefinition pd : td.getPropDefs()) {
			if (pd.dfltValue != null) {
				try {
					TypedElement te = segment.getTypedElement();
					// The parsed path is cached on the property definition, so it is shared by
					// every element of that type and parsed only once.
					if (pd.dfltPath == null) {
						ParsedRule rule = new Parser(ctx.validationCtx, pd.getOwner()).parseAndTest(pd.dfltValue);
						pd.dfltPath = rule.getCorrectPath();
					}
					if (pd.dfltPath != null) {
						List<IElement> results = Evaluator.evaluateElement(segment, pd.dfltPath, ctx);
						if (!results.isEmpty()) PropertyHandler.setFieldEntry(te, pd, pd.adaptValue(results.get(0)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
	/**
	 * Works like the creation action, but starts from a typed element and writes through the
	 * element's internal setter. It returns true if at least one property received a default
	 * value.
	 */
	public static boolean runQuickCreationAction(TypedElement te, EvaluationContext ctx) {
		TypeDefinition td = te.getType();
		boolean valueSet = false;
		for (PropertyDefinition pd : td.getPropDefs()) {
			if (pd.dfltValue != null) {
				try {
					if (pd.dfltPath == null) {
						ParsedRule rule = new Parser(ctx.validationCtx, pd.getOwner()).parseAndTest(pd.dfltValue);
						pd.dfltPath = rule.getCorrectPath();
					}
					if (pd.dfltPath != null) {
						List<IElement> results = Evaluator.evaluateElement(te, pd.dfltPath, ctx);
						if (!results.isEmpty()) {
							te.setPropertyInternal(pd, pd.adaptValue(results.get(0)));
							valueSet = true;
						}
					}
				} catch (Exception e) {
					// A failing property is only printed, so the returned flag reflects just the
					// properties that succeeded.
					e.printStackTrace();
				}
			}
		}
		return valueSet;
	}
}
