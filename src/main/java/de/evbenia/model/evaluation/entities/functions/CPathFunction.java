/*
 * Boolean rule function that checks whether the controlled path an element holds, found by
 * evaluating the first operand on it, matches that element's chain of ancestors, read against the
 * path cascade of the operand's type. The optional second operand is a depth limit, where zero or
 * a negative value means unlimited. evaluateFunction gives false for any element without a usable
 * path, cascade or path entry, and otherwise walks up the parents. recalculateCPath rebuilds the
 * held path in place by walking the same ancestors. getPathCascade, getCPath and getDepth swallow
 * failures and return null or 0.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Boolean function to test if an CPath (represented by two parameters) points
 * on a part of a path which is specified by the containing rule.
 */
public class CPathFunction extends AbstractBooleanFunction {

	/**
	 * Creates an instance which is represented by the given function type.
	 */
	public CPathFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// Operand 0 must resolve to a property definition and operand 1, the depth, must be
		// numeric; a third operand is rejected.
		if (index==0) {
			if (operand.getResultingPropDef()==null)
				throw new ValidationFailedException(ValidationError.PROPERTY_DEFINITION_EXPECTED);
		} else if (index==1) {
			if (!(operand.getResultingType() instanceof INumericTypeDefinition))
				throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		} else if (index>1) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx)
			throws ValidationFailedException {
		// At least the path operand is required; the depth is optional.
		if (operands.isEmpty()) {
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		}
		return super.initializeType(ctx);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// Computed once for all elements, since the depth operand is evaluated without element or
		// context.
		int depth = getDepth();
		for (IElement el : elements) {
			if (!(el instanceof EvaluationResultSegment)) {
				results.add(new BooleanElement(false));
				continue;
			}
			EvaluationResultSegment element = (EvaluationResultSegment)el;
			IOperand uPath = getPathCascade();
			if (uPath==null || !(uPath instanceof NavigationSegment)) {
				results.add(new BooleanElement(false));
				continue;
			}
			EvaluationResultSegment current = element;
			ControlledPath cPath = getCPath(element,ctx);
			if (cPath==null) {
				results.add(new BooleanElement(false));
				continue;
			}
			// Path entries are consumed in order, each expected to be the next matching ancestor,
			// nearest first.
			Iterator<TypedElement> iterator = cPath.iterator();
			if (!iterator.hasNext()) {
				results.add(new BooleanElement(false));
				continue;
			}
			TypedElement ref = iterator.next();
			EvaluationResultSegment newCurrent = null;
			int i = depth;
			while (uPath!=null) {
				EvaluationResultSegment parent = current.getParent();
				if (parent==null) break; // Not matching...
				// A parent matches only if it is the very same object as the current entry
				// (identity, not equality) and that entry's type equals the current cascade
				// segment's type.
				if (ref.getType()==uPath.getSegmentType() && (ref==parent.getTypedElement())) {
					newCurrent = parent; // Matching
					// Continue while entries remain and the depth allows it; with depth 2 the
					// first match leaves i at 1 and goes on, and the second brings it to 0 and
					// reports true even if entries remain.
					if (iterator.hasNext() && ((depth<=0) || (--i>0))) {
						current = newCurrent;
						ref = iterator.next();
						// A cascading segment stays current so it can match several ancestors in a
						// row; otherwise the next regular segment takes over.
						if (!uPath.getSegmentPropDef().isCascading()) uPath = ((NavigationSegment)uPath).getNextRegularSegment();
					} else {
						results.add(new BooleanElement(true));
						break;
					}
				} else {
					// On a mismatch only the cascade advances, so the same parent is tried against
					// the next segment, and the walk stops once the segments run out.
					uPath = ((NavigationSegment)uPath).getNextRegularSegment();
				}
			}
		}
		return results;
	}
	
	/**
	 * Returns null when there is no first operand or it is not a NavigationSegment, because every
	 * exception is swallowed.
	 */
	public NavigationSegment getPathToCPathElement() {
		try {
			return (NavigationSegment)operands.get(0);
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Reuses and clears the path the element already holds, so the caller's instance is changed; a
	 * fresh path typed by operand 0 is built only when none exists.
	 */
	public ControlledPath recalculateCPath(EvaluationResultSegment element,EvaluationContext ctx) {
		ControlledPath cPath = getCPath(element,ctx);
		IOperand pathCascade = getPathCascade();
		if (cPath==null) {
			cPath = new ControlledPath((ControlledPathTypeDefinition)operands.get(0).getResultingType());
		} else {
			cPath.clear();
		}
		if (pathCascade==null) return cPath;

		IOperand uPath = pathCascade;
		int depth = getDepth();
		int i = depth;
		// Here depth caps the number of loop passes, mismatches included, whereas evaluateFunction
		// counts only matches; depth 0 or below walks until the root or the end of the cascade.
		while (element.getParent()!=null && ((depth<=0) || (i--)>0)) {
			// Matching compares types only, so each ancestor of the expected type is appended,
			// nearest first.
			if (uPath.getSegmentType()==element.getParent().getType()) { // Matching
				cPath.addSegment(element.getParent().getTypedElement());
				element = element.getParent();
				if (!uPath.getSegmentPropDef().isCascading()) {
					uPath = uPath.getNextSegment();
					if (uPath==null) break;
				}
			} else {
				uPath = uPath.getNextSegment();
				if (uPath==null) break;
			}				
		}
		return cPath;
	}
	/**
	 * Gets the path cascade of the <code>ControlledPath</code> type of the first parameter.
	 * <code>null</code> will be returned if it was not possible to retrieve it.
	 */
	private IOperand getPathCascade() {
		try {
			return ((ControlledPathTypeDefinition)getPathToCPathElement().getResultingType()).getPathCascade();
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Gets the <code>ControlledPath</code> of the first parameter of the given element. 
	 * <code>null</code> will be returned if it was not possible to retrieve an <code>ControlledPath</code>.
	 */
	private ControlledPath getCPath(IElement element,EvaluationContext ctx) {
		try {
			List<IElement> values = Evaluator.evaluateElement(element, operands.get(0), ctx);
			// Only a single result wrapping a ControlledPath counts; evaluation errors give null.
			if (values.size()==1 && (((EvaluationResultSegment)values.get(0)).getElement() instanceof ControlledPath)) {
				return (ControlledPath)((EvaluationResultSegment)values.get(0)).getElement();
			}
		} catch (EvaluationException e) {}
		return null;
	}

	/**
	 * Gets the second parameter as integer number.
	 * <code>0</code> will be returned if it could not be evaluated as a number. 
	 */
	private int getDepth() {
		try {
			// Evaluated with null elements and context, so the depth cannot depend on the element;
			// a missing operand or a non-numeric result yields 0, meaning unlimited.
			List<IElement> values = operands.get(1).evaluate(null, null);
			return values.get(0).getNumberValue().intValue();
		} catch (Exception e) {}
		return 0;
	}
}
