/*
 * Answers static questions about an analyzed rule's operand tree: whether a path reaches a given
 * type, variable or property, and, for an evaluation result segment chain, whether it passes a
 * property or may be copied. The recursive checks descend into filter-function conditions,
 * multi-operand children, attached filters and next segments. The variable and property checks
 * also expand a navigation segment's variable into its resolved path and share one visited set, so
 * variables that refer to each other are expanded only once. The property check may reparse part
 * of an if-expression as a new rule and evaluate it against supplied elements.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.functions.PkFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuleAnalyser {
	
	
	/**
	 * Matches by identity of the segment type, and any PkFunction counts as a match whatever td
	 * is. Unlike the other checks it neither expands variables nor keeps a visited set.
	 */
	public static boolean containsType(IOperand path, TypeDefinition td, EvaluationContext ctx){
		if(path==null) return false;
		if(path instanceof NavigationSegment && ((NavigationSegment) path).getSegmentType()==td) return true;
		if(path instanceof PkFunction) return true;
		if(path instanceof IFilterFunction){
			IOperand condition =((IFilterFunction)path).getParametricCondition(ctx);
			if(condition!=null&&containsType(condition, td, ctx)) return true;
		} else if(path instanceof MultiOperand){
			for(IOperand op:((MultiOperand)path).operands){
				if(containsType(op, td, ctx)) return true;
			}
		}
		// Runs for every operand kind after the type-specific branches, so a filter or a later
		// segment can still produce a match.
		if((path.getFilter()!=null && containsType(path.getFilter().condition, td, ctx)) || containsType(path.getNextSegment(), td, ctx)) return true;
		return false;
	}
	
	public static boolean containsVariable(IOperand path, VariableDefinition var, EvaluationContext ctx){
		// The set lives for the whole recursion; without it, a variable whose path leads back to
		// itself would recurse without end.
		Set<IOperand> done = new HashSet<>();
		return containsVariable2(path, var, ctx, done);
	}
	
	
	private static boolean containsVariable2(IOperand path, VariableDefinition var, EvaluationContext ctx, Set<IOperand> done){
		if(path==null) return false;
		done.add(path);
		// A reference counts when it is the same definition, or when the referenced variable's own
		// path uses var, for example a variable b defined through a.
		if(path instanceof NavigationSegment && ((NavigationSegment) path).var!=null){
			if(((NavigationSegment) path).var == var) return true;
			IOperand vPath = ((NavigationSegment) path).var.getCorrectPath();
			if(!done.contains(vPath) && containsVariable2(vPath, var, ctx, done)) return true;
		}
		if(path instanceof PkFunction) return true;
		if(path instanceof IFilterFunction){
			IOperand condition =((IFilterFunction)path).getParametricCondition(ctx);
			if(condition!=null&&containsVariable2(condition, var, ctx, done)) return true;
		} else if(path instanceof MultiOperand){
			for(IOperand op:((MultiOperand)path).operands){
				if(containsVariable2(op, var, ctx, done)) return true;
			}
		}
		if((path.getFilter()!=null && containsVariable2(path.getFilter().condition, var, ctx, done)) || containsVariable2(path.getNextSegment(), var, ctx, done)) return true;
		return false;
	}
	
	
	
	public static boolean containsProperty(IOperand path, PropertyDefinition pd, List<TypedElement> values, EvaluationContext ctx){
		Set<IOperand> done = new HashSet<>();
		return containsProperty2(path, pd, values, ctx, done);
	}
	
	private static boolean containsProperty2(IOperand path, PropertyDefinition pd, List<TypedElement> values, EvaluationContext ctx, Set<IOperand> done){
		if(path==null) return false;
		done.add(path);
		if(path instanceof IFilterFunction){
			IOperand condition =((IFilterFunction)path).getParametricCondition(ctx);
			if(condition!=null&&!done.contains(condition)&&containsProperty2(condition, pd, values, ctx, done)) return true;
		} else if(path instanceof IfFunction){
			// For an editable if-function, checks whether the condition sets the searched property
			// by a simple equation.
			EditabilityCheckResult result = EditabilityTester.testPropertyEditability(path, false);
			if(result.isEditable()){
				//Hier folgt aber nun eine Sonderbehandlung.
				//Soweit es sich um eine Condition handelt, in der das Property, nach dem gesucht wird, beteilt ist,
				//überprüfen ob dort eine einfache gleichsetzung der eigenschaft stattfindet. Das typische if-then-then-else Pattern
				IfFunction iff = ((IfFunction)path);
				NavigationSegment relOperand = (NavigationSegment)result.path;
				if(relOperand.getSegmentPropDef()==pd){
					IOperand next = relOperand.getNextSegment();
					PropertyDefinition nextPd = next!=null?next.getSegmentPropDef():null;
					EquationOperation eq = (EquationOperation) iff.operands.get(0);
					// The rule is built from the property after pd (or this() when pd ends the
					// path), the equation's second operator and its second operand's name; with
					// next property status, operator = and operand ACTIVE it reads status=ACTIVE.
					String rule = (nextPd!=null?nextPd.getName():"this()")+eq.operators.get(1).getText()+eq.operands.get(1).getName();
					// The rule is parsed with the segment's type as the base type, so its property
					// names resolve against that type.
					IOperand op = new Parser(ctx.validationCtx, relOperand.getSegmentType()).parseUnchecked(rule);
					for(TypedElement te:values){
						try {
							List<IElement> evalResult = Evaluator.evaluateElement(te, op, ctx);
							// A value matches only when evaluation yields at least one element and
							// the first is boolean true; a failing evaluation is printed and that
							// value skipped.
							if(evalResult.isEmpty()||!evalResult.get(0).getBooleanValue()) continue;
							return true;
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					
					
				}
				// Reached whether or not the equation applied: an editable if-function then
				// decides only by its next segment, and its filter, children and own property are
				// not examined.
				IOperand next = path.getNextSegment();
				if(done.contains(next)||!containsProperty2(next, pd, values, ctx, done)) return false;
				return true;
			}
		}
		if(path instanceof MultiOperand){
			for(IOperand op:((MultiOperand)path).operands){
				if(done.contains(op)) continue;
				if(containsProperty2(op, pd, values, ctx, done)) return true;
			}
		}
		if(path instanceof NavigationSegment && ((NavigationSegment) path).var!=null){
			IOperand vPath = ((NavigationSegment) path).var.getCorrectPath();
			if(!done.contains(vPath) && containsProperty2(vPath, pd, values, ctx, done)) return true;
		}
		// The direct property match is tested only after children and the variable's path.
		if(path.getSegmentPropDef()==pd) return true;
		IOperand nPath = path.getNextSegment();
		if(!done.contains(nPath) && containsProperty2(nPath, pd, values, ctx, done)) return true;
		if(path.getFilter()!=null){
			IOperand fPath = path.getFilter().condition;
			if(!done.contains(fPath) && containsProperty2(fPath, pd, values, ctx, done)) return true;
		}
		
		return false;
	}
	
	

	/**
	 * The line-base segment and everything above it are excluded; a null chain gives false.
	 */
	public static boolean containsProperty(EvaluationResultSegment chain, PropertyDefinition pd){
		while(chain!=null && !chain.isLineBase()){
			if(chain.getPd()==pd) return true;
			chain = chain.getParent();
		}
		return false;
	}
	
	/**
	 * chain must be non-null, since its property is read before any null test. The start segment
	 * is checked even when it is a line base; any property with copy false, up to but excluding
	 * the line base, forbids copying.
	 */
	public static boolean canCopy(EvaluationResultSegment chain){
		while(true){
			PropertyDefinition pd = chain.getPd();
			if(pd!=null && !pd.copy) return false;
			chain = chain.getParent();
			if(chain==null || chain.isLineBase()) return true;
		}
	}
	
}
