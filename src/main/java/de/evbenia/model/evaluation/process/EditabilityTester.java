package de.evbenia.model.evaluation.process;

import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.functions.FirstFunction;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.functions.PkFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.AdditiveOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.List;

/**
 * Methods to test rule segments whether they represent a valid access
 * of editable object properties.
 */
public class EditabilityTester implements IAccessControlEvents {

	/**
	 * Retrieve if the given property path provides a simple, single property.
	 * @param path the operand path to test
	 * @return true if the path is a single, non-negative property navigation
	 */
	public static boolean testSimplePropertyPath(IOperand path) {
		// A simple path has no leading type segment and no following regular segment.
		if (path == null || path.isTypeSegment() || path.getNextRegularSegment() != null)
			return false;
		// A segment bound to a filter variable is not a plain property.
		if (path instanceof NavigationSegment && ((NavigationSegment) path).var != null)
			return false;
		if (path instanceof NavigationSegment && ((NavigationSegment) path).pd != null && !path.isNegative())
			return true;
		return false;
	}

	/**
	 * The given path will be tested whether it leads to a (new) property value that is
	 * editable within the object management system.
	 * @param path the operand path to test
	 * @param checkToMany if path must not be a to Many relation
	 * @return the specified result
	 */
	public static EditabilityCheckResult testPropertyEditability(IOperand path, boolean checkToMany) {
		EditabilityCheckResult result = new EditabilityCheckResult();
		if (path == null) { result.error = EvaluationMessage.InvalidPath; return result; }
		if (path.isNegative()) { result.error = EvaluationMessage.PathIsNegative; return result; }

		// ignore typeSegment
		if (path.isTypeSegment()) path = path.getNextRegularSegment();
		// A path made only of a type segment leaves nothing to edit.
		if (path == null) { result.error = EvaluationMessage.InvalidPath; return result; }
		// Stored before further checks because checkIfEditable and testBeingRelationPath read the
		// path from the result.
		result.path = path;

		// checkIfEditable casts result.path to IfFunction, so result.path must be set, as on the
		// line above, before this call.
		if (path instanceof IfFunction) {
			checkIfEditable(result);
			return result;
		}
		// A true return means the path was handled as a relation path. The result then holds
		// either an error or type 2.
		if (testBeingRelationPath(result,checkToMany))
			return result;
		
		IOperand subPath = path;
		/*
		 * !!! Test segment and following segments of filter operations
		 */
		if (path instanceof NavigationSegment && ((NavigationSegment) path).var != null) {
			// A segment bound to a filter variable is reported with the variable's path, and the
			// check moves on to the segment after it.
			if (checkToMany && path.isToManyRelationPath()) {
				result.error = EvaluationMessage.ToManyRelation;
				result.param = new I18NWrapper(((NavigationSegment) path).var.path);
				return result;
			}
			subPath  = path.getNextRegularSegment();
		}
		
		// Only intermediate segments are checked here; the loop stops before the last segment,
		// which is judged through getResultingPropDef below.
		while (subPath != null && subPath.getNextRegularSegment() != null) {
			PropertyDefinition segPd = subPath.getSegmentPropDef();
			// This part tests intermediate segments!
			// can have a type def, but no property def
			// this can be a substring operation e.g.
			if (segPd != null) {
				if (!checkPropertyShowPermission(segPd))
				{ result.error =  EvaluationMessage.Protected; result.param = segPd.getMsg(); return result; }
				IOperand next = subPath.getNextSegment();
				// A to-many intermediate segment is allowed only if it carries its own filter or
				// is followed directly by a Filter or First function, which narrows it to one
				// element.
				if ((segPd.isToMany() && !subPath.hasFilter()) &&
						(next == null || (!(next instanceof FilterFunction) && !(next instanceof FirstFunction))))
				{ result.error =  EvaluationMessage.ToManyRelation; result.param = segPd.getMsg(); return result; }
				TypeDefinition sType = subPath.getSegmentType();
				// An intermediate segment must be a dependent or base type. Navigating through an
				// independent object would edit a different object.
				if (!sType.isDependent() && !sType.isBaseType()) 
				{ result.error =  EvaluationMessage.IntermediateIsNotDependent; 
					result.param = segPd.getMsg();
					return result; }			
			}
			subPath = subPath.getNextRegularSegment();
		}
			
		PropertyDefinition pd = path.getResultingPropDef();
		
		// from the path-entity alone, we cannot really decide whether we change a final property or add
		// a value as a new element (e.g. to a list or content)
		
		// test for invalid constructs
		if (pd == null) { result.error = EvaluationMessage.NoResultingProperty; return result; }
		// To-many targets are rejected only when the caller asks for it.
		if (pd.isToMany() && checkToMany) { result.error = EvaluationMessage.ToManyRelation; result.param = pd.getMsg(); return result; }
		// Controlled path properties are never editable through this check.
		if (pd.getType() instanceof ControlledPathTypeDefinition) { result.error = EvaluationMessage.ControlledPath; return result; }
		
		// test for global write permission on property
		if (!checkPropertyWritePermission(pd)) { result.error = EvaluationMessage.NoWritePermission; result.param = pd.getMsg(); return result; }
			
		// determine edit type: 3 = choice, 4 = date, 2 = relation, 5 = text
		TypeDefinition td = pd.getType();
		// Order matters: Boolean is always a choice, and String or Integer with predefined values
		// is a choice rather than text. Remaining non-base types are relations (2), and other base
		// types are text (5).
		if ((pd.hasValues() && (td instanceof StringTypeDefinition || td instanceof IntegerTypeDefinition)) || 
				td instanceof BooleanTypeDefinition)
			result.type = 3;
		else if (pd.getType() instanceof DateTypeDefinition)
			result.type = 4;
		else if (!pd.getType().isBaseType())
			result.type = 2;
		else
			result.type = 5;
		return result;
	}

	public static EditabilityCheckResult testLineRuleEditability(IOperand path) {
		EditabilityCheckResult result = new EditabilityCheckResult();
		if (path == null) { result.error = EvaluationMessage.InvalidPath; return result; }
		result.path = path;
		if (path instanceof IfFunction) { result.error = EvaluationMessage.IfNotForLineRules; return result; }

		boolean isTypePath = false;
		IOperand subPath = path.getNextRegularSegment();
		// A lone type segment is a type path and needs no first relation. Otherwise the type
		// segment is skipped.
		if (path.isTypeSegment()) { if (subPath == null) isTypePath = true; else { path = subPath; } }
		
		TypeDefinition td = path.getSegmentType();
		if (td == null) { result.error = EvaluationMessage.InvalidPath; return result; }
		// The first segment must lead to an object type; the write permission is then checked on
		// the resulting type.
		if (td.isBaseType()) { result.error = EvaluationMessage.LineRuleNoBaseAllowed; return result; }
		td = path.getResultingType();
		if (td == null) { result.error = EvaluationMessage.LineRuleNoResultingType; return result; }
		
		boolean editable = checkTypeWritePermission(td);
		if (editable == false) { result.error = EvaluationMessage.NoWritePermission; result.param = td.getMsg(); return result; }
		
		PropertyDefinition pd = path.getSegmentPropDef();
		// Except for a pure type path, the first segment must name a property. That property also
		// needs write permission.
		if (!isTypePath && pd == null) { result.error = EvaluationMessage.LineRuleNoFirstRelationFound; return result; }
		if (pd != null) {
			editable = checkPropertyWritePermission(pd);
			if (editable == false) { result.error = EvaluationMessage.NoWritePermission; result.param = pd.getMsg(); return result; }
		}
		
		// we are editable at this point
		// create type can have more multiple candidates when creating a new element or sub element
		// we consider this by the multipleCandidates flag given, if create
		// 6 = add line
		result.type = 6;
		return result;
	}
	
	/*
	 * ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 *            Single methods to make explicit checks of more finegrained K/V rules by control
	 *            of permissions.
	 * ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */
	
	/**
	 * Test whether we are permitted to read an element of given type 
	 * @param td a Type definition
	 * @return true if showing content is allowed
	 */
	public static boolean checkTypeShowPermission(TypeDefinition td)
	{	return Notifier.notify(ABOUT_TO_SHOW_ELEMENT,td).doit;
	}
	
	/**
	 * Test whether we are permitted to change/create an element of given type 
	 * @param td a Type definition
	 * @return true if editing is allowed
	 */
	public static boolean checkTypeWritePermission(TypeDefinition td)
	{	return Notifier.notify(ABOUT_TO_CREATE_ELEMENT,td).doit;
	}	

	/**
	 * Test whether we are permitted to delete an element of given type 
	 * @param td a Type definition
	 * @return true if deleting is allowed
	 */
	public static boolean checkDeletePermission(TypeDefinition td)
	{	return Notifier.notify(ABOUT_TO_DELETE_ELEMENT,td).doit;
	}	


	/**
	 * Test whether we are permitted to read the given property
	 * @param pd the property definition to be tested
	 * @return true if retrieving content is allowed
	 */
	public static boolean checkPropertyShowPermission(PropertyDefinition pd)
	{	return Notifier.notify(ABOUT_TO_SHOW_ELEMENT,pd).doit;
	}	
	
	/**
	 * Test whether we are permitted to change/create the given property
	 * @param pd the property definition to be tested
	 * @return true if editing is allowed
	 */
	public static boolean checkPropertyWritePermission(PropertyDefinition pd)
	{	return Notifier.notify(ABOUT_TO_CREATE_ELEMENT,pd).doit;
	}	
	
	/**
	 * Test whether we are permitted to read a given  path
	 * @param path to be tested
	 * @return true if retrieving content is allowed
	 */
	public static boolean checkPathShowPermission(IOperand path,ValidationContext ctx)
	{	return Notifier.notify(ABOUT_TO_SHOW_ELEMENT,new Object[]{path,ctx}).doit;
	}	
	
	/**
	 * Test whether we are permitted to change/create a given path. Only global permission is tested
	 * e.g. no specific rules.
	 * @param path to be tested
	 * @return true if editing is allowed
	 */
	public static boolean checkPathWritePermission(IOperand path)
	{	for(IOperand segment = path;segment != null;segment = segment.getNextRegularSegment())
		{	PropertyDefinition pd = segment.getSegmentPropDef();
			// Type segments and segments without a property definition are skipped. Every other
			// property on the path needs write permission.
			if (!segment.isTypeSegment() && pd != null && !checkPropertyWritePermission(pd))
				return false;
		}
		// path must not be null, since its resulting type is read after the loop.
		return checkTypeWritePermission(path.getResultingType());
	}	
	
	/**
	 * Test whether the given property path leads to a non-base type property and is readable. In this case 
	 * it can be used as a relation path.
	 * @param result the check result holding the path, to be updated by the result
	 * @param checkToMany if also to many paths are disallowed
	 * @return <code>true</code> if path was handled as a relation path
	 */
	private static boolean testBeingRelationPath(EditabilityCheckResult result, boolean checkToMany) {
		// At most one leading segment is skipped: a type segment, a filter-variable segment, or a
		// filter-only segment without a property definition.
		IOperand path = result.path;
		
		/*
		 * Normalize for segments with type def, but w/o property def
		 * in filter functions all segments are relation-segments
		 */
		if (path != null && (path.isTypeSegment() || path instanceof NavigationSegment &&
				(((NavigationSegment) path).var != null ||
				 ((NavigationSegment) path).pd == null && ((NavigationSegment) path).filter != null)))
			path = path.getNextRegularSegment();
		
		PropertyDefinition pd = path != null ? path.getSegmentPropDef() : null;
		// A false return lets the caller continue with plain property checks. This covers paths
		// whose first relevant segment is a base type, a dependent type or has no property
		// definition.
		if (path == null || path.getSegmentType() == null || path.getSegmentType().isBaseType() ||
				path.getSegmentType().isDependent() || pd == null)
			return false;
		
		// Returning true with an error set stops the caller, which returns the result unchanged.
		if (checkToMany && pd.isToMany())
		{ result.error = EvaluationMessage.ToManyRelation; result.param = path.getSegmentPropDef().getMsg(); return true; }
		if (!checkPropertyShowPermission(pd))
		{ result.error = EvaluationMessage.Protected; result.param = pd.getMsg(); return true; }

		// now also test following segments, which MUST NOT BE a string or permit creating
		// we must permit String operations, otherwise they would be interpreted as boolean expressions
		// we retrieved a non base type property, so there must be at least one more segment
		IOperand subPath = path.getNextRegularSegment();
		// A trailing string concatenation, or a primary key access, after the relation is accepted
		// without checking further segments.
		if ((subPath instanceof AdditiveOperation && subPath.getSegmentType() instanceof StringTypeDefinition 
					&& subPath.getNextRegularSegment() == null)
				|| subPath instanceof PkFunction) {
			// a trailing string operation or primary key access needs no further checks
		} else {
			if (subPath == null) 
				return true;
			// After the relation, every intermediate segment must be dependent, the last must be a
			// base type, and all must be readable. The first failure is reported.
			do {
				pd = subPath.getSegmentPropDef();
				if (pd == null)
					result.error = EvaluationMessage.NoResultingRelation;
				else if (subPath.getNextRegularSegment() != null && !subPath.getSegmentType().isDependent()) 
				{ result.error = EvaluationMessage.IntermediateIsNotDependent; result.param = subPath.getSegmentPropDef().getMsg(); }
				else if (subPath.getNextRegularSegment() == null && !subPath.getSegmentType().isBaseType())
					result.error = EvaluationMessage.NoResultingProperty;
				else if (!checkPropertyShowPermission(pd)) 
				{ result.error = EvaluationMessage.Protected; result.param = pd.getMsg(); }
					
				if (result.error != null)
					return true;
				subPath = subPath.getNextSegment();
			} while(subPath != null);
		}

		// must come from the original path, as we have a different path in case of a type operation
		pd = path.getSegmentPropDef(); 
		if (pd == null)  result.error = EvaluationMessage.NoResultingRelation;
		if (result.error == null) {
			// globally editable?
			if (!checkPropertyWritePermission(pd))
			{ result.error = EvaluationMessage.NoWritePermission; result.param = pd != null ? pd.getMsg() : null; }
			else {
				// 2 = relation
				result.type = 2;
				// This drops a leading type or filter-variable segment, so callers get the
				// relation segment itself.
				result.path = path; // to get to the first relation of given path!
			}
		}
		return true;
	}
	
	/**
	 * Check if the operand def is a valid IF function and whether 
	 * the first segment, first for the relation, the second and third 
	 * for the values can be editable.
	 * 
	 * @param result the check result holding the IF function, to be updated by the result
	 */
	public static void checkIfEditable(EditabilityCheckResult result) {
		// Precondition: result.path holds an IfFunction; any other operand throws
		// ClassCastException.
		IfFunction iff = (IfFunction) result.path;
		// we at least need IF(C,X)
		if (iff.operands.size() < 2)
		{ result.error = EvaluationMessage.InvalidPath; return; }
		
		// The condition must be an equation; its first operand is tested as the relation path.
		IOperand cOperand = iff.operands.get(0);
		if (!(cOperand instanceof EquationOperation))
		{ result.error = EvaluationMessage.IfMustBeEquation; return; }
		List<IOperand> relOperands = ((EquationOperation) cOperand).operands;

		// right now we are just testing IF C, for being on an editable path
		// the values are not yet checked
		IOperand path = relOperands.get(0);
		result.path = path;
		// To-many relations are accepted in the IF condition because checkToMany is false. The
		// call may replace result.path with the relation segment.
		boolean isRelationPath = testBeingRelationPath(result,false);
		// An error from the relation test wins over the "not a relation" message, since
		// testBeingRelationPath returns true whenever it sets an error.
		if (result.error != null)
			return;
		else if (!isRelationPath)
		{ result.error = EvaluationMessage.LeftIfMustBeRelation; return; }  

		// 1 = IF function
		if (result.error == null) 
			result.type = 1;
	}
	
	/**
	 * To prohibit creating new elements and other editable actions, we have to test 
	 * whether the target context of the editable operation is a single element.
	 * 
	 * @param element the target evaluation segment to test
	 * @param error specific error or null
	 * @return the result having error specified, or <code>null</code>
	 */
	public static EditabilityCheckResult checkMultipleParentCandidates(EvaluationResultSegment element, 
			EvaluationMessage error) {
		EditabilityCheckResult result = new EditabilityCheckResult();
		EvaluationResultSegment pEl = element;
		// The element itself is not tested; the search starts at its parent. It returns null if no
		// ancestor has multiple candidates.
		do {
			if (pEl.getParent() == null) 
				return null;
			pEl = pEl.getParent();
		} while(!pEl.multipleCandidates);
		result.error = error;
		// param names the target element's type, and param1 names the ancestor that has multiple
		// candidates.
		result.param = element.getType().getMsg();
		result.param1 = pEl.getType().getMsg();
		return result;
	}
	
	/**
	 * To prohibit creating new elements and other editable actions, we have to test 
	 * whether the target context of the editable operation is a single element.
	 * 
	 * @param element the target evaluation segment to test
	 * @return the result having error specified, or <code>null</code>
	 */
	public static EditabilityCheckResult checkMultipleCandidates(EvaluationResultSegment element) {
		EditabilityCheckResult result = new EditabilityCheckResult();
		EvaluationResultSegment pEl = element;
		// Unlike checkMultipleParentCandidates, the element itself is tested first, then each
		// ancestor up to the root.
		while(pEl != null) {
			if (pEl.multipleCandidates) {
				result.error = EvaluationMessage.MultipleCandidates;
				result.param = pEl.getType().getMsg();
				return result;
			}
			pEl = pEl.getParent();
		}
		return null;
	}
}
