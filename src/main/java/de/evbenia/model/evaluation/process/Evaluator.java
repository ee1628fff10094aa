package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Everything to navigate an JAVA object structure according to the connections defined
 * in the metamodel as well that is how change requests are executed, i.e., how data objects
 * are inserted or how their values are modified.
 */
public class Evaluator {

	/**
	 * Evaluates a given path on a list of elements (beginning elements)
	 * sequentially step by step. All elements are tested against the first
	 * path segment. If they match (i.e., they are instances of the correct
	 * type) then all relevant values are collected. The
	 * next path segment is added and used on all newly collected elements.
	 * This goes on until the end of the path is reached.<br><br>
	 * 
	 * The method throws an exception if the path is invalid or a certain
	 * metamodel feature is broken.
	 * 
	 * @param elements Beginning elements.
	 * @param path Path to be evaluated on the elements.
	 * @param ctx
	 * @return List of navigation result elements.
	 * @throws EvaluationException
	 */
	public static List<IElement> evaluateElements(	List<IElement> elements, IOperand path, EvaluationContext ctx) throws EvaluationException {
		// A null path returns the given list itself, not a copy.
		if (path==null) {
			return elements;
		} else if(elements==null) {
			// A null list is treated as an empty start, the same as a null element.
			return evaluateElement(null, path, ctx);
		}
		return path.evaluate(elements, ctx);
	} // end of evaluateElements()
	
	
	
	/**
	 * Evaluates a given path on a given element (beginning element)
	 * sequentially step by step. The element is tested against the 
	 * first path segment. If it matches (i.e., IS an instance of the 
	 * correct type) then all relevant target values are collected. The
	 * next path segment is added and used on all newly collected elements.
	 * This goes on until the end of the path is reached.<br><br>
	 * 
	 * The method throws an exception if the path is invalid or a certain
	 * metamodel feature is broken.
	 * 
	 * @param element Beginning element.
	 * @param path Path to be evaluated on the element.
	 * @param ctx
	 * @return List of navigation result elements.
	 * @throws EvaluationException
	 */
	public static List<IElement> evaluateElement(IElement element, IOperand path, EvaluationContext ctx) throws EvaluationException {
		List<IElement> init = new ArrayList<>();
		// A null element yields an empty start list rather than a list containing null.
		if (element!=null) {
			init.add(element);
		}
		if (path==null) {
			return init;
		}
		return path.evaluate(init, ctx);
	} // end of evaluateElement()
	
	
	
	/**
	 * Determines all values for a given property.
	 * 
	 * @param pd Relevant property definition.
	 * @param ctx
	 * @return List of possible values (or target elements).
	 */
	public static Set<IElement> getAllValues(PropertyDefinition pd, ValidationContext ctx) {
		Set<IElement> results = new HashSet<>();
		if (pd!=null) {
			// A fixed value list takes precedence; its strings are wrapped as elements, and
			// duplicates collapse in the set.
			List<String> fixValues = pd.getValuesList();
			if (fixValues!=null) {
				for (String val:fixValues) {
					results.add(new StringElement(val));
				} // end of for (...)
				
			} else {
				// "ordinary" pd set

				TypeManager tm = ctx.getTypeManager(pd.getOwner());
				// Collects the current values of this property over every element of the owner
				// type. ctx must be non-null here.
				for (TypedElement element:tm.getElements()) {
					try {
						if (pd.isToMany()) {
							for (TypedElement member:PropertyHandler.getRelatedAsList(element, pd)) {
								// Null relation members and unset single values are not counted as
								// values.
								if (member!=null) {
									results.add(member);
								}
							}
							
						} else {
							IFieldEntry entry = PropertyHandler.getFieldEntry(element, pd);
							if (entry!=null) {
								results.add((IElement)entry);
							}
						}
						
					} catch (Exception e) {
						// A failing element is skipped, so the result may be partial but is still
						// returned.
						e.printStackTrace();
					}
				} // end of for ()
				
			}
		}
		// Empty when pd is null.
		return results;
	} // getAllValues
	
	
	
	/**
	 * Creates a new element for the last segment in the given operand. A required parent/reference
	 * element is handed over if existing.
	 * 
	 * @param parent Optional parent result element.
	 * @param path Operand to create element for.
	 * @param reference Optional result element as a reference.
	 * @param adHocFilter Optional additional filter for complex value set.
	 * @param ctx
	 * @return Result element after creation.
	 * @throws EvaluationException
	 */
	public static EvaluationResultSegment newElement(		EvaluationResultSegment parent, IOperand path, EvaluationResultSegment reference, 
															IOperand adHocFilter, EvaluationContext ctx) 
	throws EvaluationException {
		EvaluationResultSegment element = null;
		// new element for top level can directly be returned (special case)
		if (path.isTypeSegment() && (path.getNextRegularSegment()==null)) {
			element = new EvaluationResultSegment(null, path, null);
			
		} else {
			// otherwise standard procedure for cascade completion
			element = extendElementCascade(parent, path, ctx);
		}
		
		if (element==null) {
			// cascade completion couldn't extend parent element
			Logger.logInternalError(Evaluator.class, "Programming error: newElement: null when: "+parent+
					" extending with "+path, null);
			return parent;
		}
		// cannot create element on ambiguous path
		element.multipleCandidates = false; // set temporarily
		
		EditabilityCheckResult t = EditabilityTester.checkMultipleParentCandidates(element, EvaluationMessage.MultipleParentCandidates);
		
		if (t!=null) {
			throw new EvaluationException(t.getErrorMessage());
		}
		TypeDefinition td = element.getType();
		if (!EditabilityTester.checkTypeWritePermission(td)) {
			throw new EvaluationException(new I18NMessage(EvaluationMessage.NoWritePermission, new Object[] {td.getMsg()})); 
		}
		TypedElement te = ctx.getTypeManager(td).newElement();
		element.setElement(te);
		element.hasNewValue = true;
		try {
			// With a reference, the new element is inserted after it; without one, it is inserted
			// as the first member (see setOrRelate).
			executeElementCascade(element, reference, reference!=null, false, ctx);
			if (adHocFilter!=null) {
				EditAdaptationHandler.adaptElementToPathFilter(element, adHocFilter, ctx);
			}
			return element;
			
		} catch (EvaluationException e) {
			// Any failure during joining or filter adaptation is reported as a creation failure
			// naming the type and path.
			throw new EvaluationException(Evaluator.class, new I18NMessage(EvaluationMessage.CannotCreate2, new Object[]{td.getName(), path}), e);
		}
	} // end of newElement()
	
	
	
	/**
	 * Changes an operand's value. Value setting always takes place at the last
	 * segment of an operand. If intermediate segments are missing all those required 
	 * new elements are created internally in such a manner that then the final
	 * value can be set. The parent (result) element is to be handed over if
	 * existing.
	 * 
	 * @param element Optional parent value for operand path.
	 * @param path Path to element.
	 * @param value Value to be set for operand path.
	 * @param ignoreMultiple Flag to switch off tolerance for multiple reference elements.
	 * @param ctx
	 * @return true if value has changed after setting
	 * @throws EvaluationException
	 */
	public static boolean setElementValue(EvaluationResultSegment element, IOperand path, IFieldEntry value,
			boolean ignoreMultiple, EvaluationContext ctx) throws EvaluationException {
		
		// standard procedure for cascade completion
		EvaluationResultSegment cascade = extendElementCascade(element, path, ctx);
		
		if (cascade==null) {
			Logger.logInternalError(Evaluator.class, "Programming error: setElementValue: null when: "+element+
					" extending with "+path, null);
			return false;
			
		} else {
			IElement current = cascade.getElement();
			// An unchanged value returns before the ambiguity check, the permission check and any
			// creation actions.
			if ((current!=null) && current.equals(value)) {
				return false; // nothing to change
			}
			// With ignoreMultiple set, a value may be written even though the path yields several
			// candidates.
			if (!ignoreMultiple) {
				// cannot set element on ambiguous path
				EditabilityCheckResult t = EditabilityTester.checkMultipleCandidates(cascade);
				if (t!=null) {
					throw new EvaluationException(t.getErrorMessage());
				}
			}
			if (!cascade.setElement((IElement)value)) {
				throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotEdit2, new Object[]{path}));
			}
			// Joins the tail with its parents and creates missing intermediate elements.
			executeElementCascade(cascade, null, true, false, ctx);
			return true;
		}
	} // end of setElementValue()
	
	
	
	
	/**
	 * Evaluates a given path on a given element reference structure (beginning element)
	 * sequentially step by step. The element is tested against the first path segment.
	 * If it matches (i.e., IS an instance of the correct type) then all relevant 
	 * target values are collected. The next path segment is added and used on 
	 * all newly collected elements. This goes on until the end of the path is 
	 * reached.<br><br>
	 * 
	 * The method throws an exception if the path is invalid or cannot be
	 * related to the given element cascade.<br><br>
	 * 
	 * Note: 
	 * This method evaluates only a given element reference cascade for the given
	 * target path, it does <em>not</em> create new cascade elements itself
	 * as it is the case in <code>setElementValue()</code>.
	 * 
	 * @param element Beginning element.
	 * @param path Path to be evaluated on the element.
	 * @param ctx
	 * @return Resulting element cascade.
	 * @throws EvaluationException
	 */
	public static EvaluationResultSegment extendElementCascade(EvaluationResultSegment element, IOperand path, EvaluationContext ctx)
	throws EvaluationException {
		if ((path==null) || !path.isValid()) {
			throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, new Object[] {path}));
		}
		
		IOperand fullPath = path;
		EvaluationResultSegment segment;
		Stack<EvaluationResultSegment> cache = new Stack<>();
		
		// first: adjust starting segment to fit path
		if (element!=null) {
			Object[] result = adjustStartingSegment(element, path, cache); // returns null or new path and element
			if (result!=null) {
				element = (EvaluationResultSegment) result[0];
				path = (IOperand) result[1];
			}
		}
		// With a starting element the type segment is already represented by that element and must
		// not be evaluated again.
		if ((element!=null) && path.isTypeSegment()) {
			path = path.getNextSegment(); // don't execute top level segment
		}
		segment = element;
		while (path!=null) {
			EvaluationResultSegment nseg = null;
			// Segments skipped by adjustStartingSegment are replayed from the stack instead of
			// being evaluated, one stack entry per inner segment. The final segment always goes
			// through the default branch.
			if (!cache.isEmpty() && (path.getNextRegularSegment()!=null)) { // cached path elements act as result candidates
				nseg = assureCorrectSegmentType(segment, path, cache);
				if (nseg==null) {
					throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate, new Object[] {path.getBaseType(), fullPath}));
				}
				path = path.getNextRegularSegment();
				
			} else {
				// default segment evaluation procedure
				IOperand[] split = extractOneSegment(path, ctx.validationCtx);
				IOperand segPath = split[0];
				if (segment!=null) {
					 nseg = segment.candidates.get(segPath);
				}
				// A cached candidate from the parent is reused for inner segments. For the final
				// segment (no rest) it is reused only if it came from the adjustment stack;
				// otherwise the final segment is evaluated again, so current values are read.
				if ((nseg==null) || ((split[1]==null) && !cache.contains(nseg))) { // we didn't get a result from predecessor, we try to evaluate ourselves
					List<IElement> list = new ArrayList<>();
					if (segPath instanceof NavigationSegment) {
						NavigationSegment nav = ((NavigationSegment) segPath);
						if (nav.var!=null) {
							IOperand varPath = ((NavigationSegment) path).var.getCorrectPath();
							String rule = varPath!=null?varPath.toString():"";
							if (path.getNextSegment()!=null) {
								rule += "."+path.getNextSegment().toString();
							}
							// The path is rebuilt from the variable's own path plus the remaining
							// segments. It is then evaluated like any other path, and values
							// already bound to the variable are not used.
							path = new Parser(ctx.validationCtx, path.getBaseType()).parseUnchecked(rule); // neglects variable results
							split = extractOneSegment(path, ctx.validationCtx);
							segPath = split[0]; // variable name disappears now on
						}
					}
					if ((segment!=null) && (segPath.getThisOrNextRelevantSegment()!=segPath)) { // leading function/filter belongs to previous segment
						String prev = segment.operand.toString(), rest = path.toString();
						// The leading function or filter is re-parsed together with the previous
						// segment's operand, and evaluation restarts one level higher. For
						// example, prev "x.y" and rest "[z].w" become "x.y[z].w", while prev "x.y"
						// and rest "f.w" become "x.y.f.w".
						path = new Parser(ctx.validationCtx, segment.operand.getBaseType()).parseUnchecked(prev+((rest.startsWith("[") && !prev.endsWith("]"))?"":".")+rest);
						segment = segment.getParent();
						split = extractOneSegment(path, ctx.validationCtx);
						segPath = split[0];
					}
					// Only segments that produce result segments can be part of an editable
					// cascade.
					if (!segPath.isCreatingResultSegment()) {
						throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotEdit2, new Object[]{fullPath}));
					}
					if (segment!=null) {
						list.add(segment);
					}
					list = segPath.evaluate(list, ctx);
					// Only an unambiguous single result becomes the segment's element. With zero
					// or several results, the segment stays empty and
					// checkAndCreateNewParentElement may create its element later.
					if (list.size()==1) {
						IElement entry = list.get(0);
						if (entry instanceof EvaluationResultSegment) {
							nseg = (EvaluationResultSegment) entry; // was a cached element
						} else {
							nseg = new EvaluationResultSegment(segment, segPath, entry);
						}
						
					} else { // many or no
						nseg = new EvaluationResultSegment(segment, segPath, null); 
						if (list.size()>1) {
							nseg.multipleCandidates = true;
						}
					}
					if (segment!=null) {
						// Memoized in the parent under the segment operand, so later extensions
						// from the same parent reuse this segment.
						segment.candidates.put(segPath, nseg);
					}
				}
				path = split[1];
			}
			segment = nseg;
		} // end of while (...)
		
		return segment;
	} // end of extendElementCascade()
	
	
	
	/**
	 * Adjusts starting segment and operand by truncating segments from the
	 * given element/operand structure. During evaluation and the checks 
	 * whether a current element is of a certain type it might occur that 
	 * such an intermediate element is not exactly required (or even prohibited)
	 * since it belongs to a different branch in the operand structure.<br><br>
	 * 
	 * In this case segments can be ignored up until an element of the 
	 * correct type exists in the element structure.
	 * 
	 * @param element Current element cache path.
	 * @param path Operand to be adjusted.
	 * @param cache Stack of intermediate element cache values. The cache is
	 * 			cleared and only contains those intermediate elements that have
	 * 			been used for segment(s) preceding the final segment.
	 * @return Array containing new element for starting and new path if adjustment
	 * 			was possible and needed, null else.
	 * @throws EvaluationException
	 */
	private static Object[] adjustStartingSegment(EvaluationResultSegment element, IOperand path, Stack<EvaluationResultSegment> cache) throws EvaluationException {
		EvaluationResultSegment test = element;
		IOperand fullPath = path;
		do {
			// Each attempt starts with an empty stack, so entries from a failed attempt never leak
			// into the result.
			cache.clear();
			TypeDefinition td = path.getBaseType();
			test = element;
			// Climbs from the given segment towards the root until it reaches a segment of the
			// path's base type. Each skipped segment is pushed, so the top of the stack is the
			// direct child of the match.
			while ((test!=null) && (test.getType()!=td)) {
				cache.push(test); // might be reusable later
				test = test.getParent();
			}
			// A match only counts where the path starts with a relevant segment. A leading
			// function or filter is stepped over by the next iteration.
			if ((test!=null) && (path.equals(path.getThisOrNextRelevantSegment()))) { // first segment props or last one
				if (test==element) {
					return null;
				} else {
					// parent has to be cached immediately and next segment
					Object[] result = {test, path};
					return result;
				}
			}
			path = path.getNextSegment();
			
		} while (path!=null);
		
		// No segment of the path has a base type found among the given segment or its ancestors.
		throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath, new Object[] {fullPath}));
	} // end of adjustStartingSegment()
	
	
	
	/**
	 *  Assures that a given element is of correct type for a given segment operand. 
	 *  Elements to be checked are extracted from an input cascade. The current stack 
	 *  will be adjusted to get the next matching element(s).
	 *  
	 * @param element Cascade of previously evaluated elements.
	 * @param path Relevant operand segment.
	 * @param cache Cascade of matching elements for previous operand segments.
	 * @return Element for current type or null if not found.
	 */
	private static EvaluationResultSegment assureCorrectSegmentType(EvaluationResultSegment element, IOperand path, Stack<EvaluationResultSegment> cache) {
		EvaluationResultSegment nseg;
		if (element!=null) {
			// The current segment must already be of the operand's base type before the cached
			// child is considered.
			if (element.getType() == path.getBaseType()) {
				// standard possibility is already the result
				
			} else {
				return null;
			}
		} else {
			return null;
		}
		if (!cache.isEmpty()) {
			// Consumes one stack entry per call, even when its type does not match; the caller
			// then aborts with CannotRelate.
			element = cache.pop();	// find nested type 	
			if (element.getType() == path.getSegmentType()) {
				nseg = element;
			} else {
				return null;
			}
			return nseg;
						
		} else {
			return null;
		}

	} // end of assureCorrectSegmentType()
	
	
	
	/**
	 * Returns the first regular segment of a given path, i.e., it
	 * returns that segment that can validly be evaluated. Additionally, it
	 * returns what is left of the operand path.
	 * 
	 * @param path Path to be evaluated.
	 * @param vctx
	 * @return array containing
	 * 			array[0] 	the first regular/relevant segment of the given path,
	 * 			array[1]	the rest of the path which has to be evaluated later.
	 * @throws EvaluationException
	 */
	private static IOperand[] extractOneSegment(IOperand path, ValidationContext vctx) throws EvaluationException {
		String output = path.toString();
		IOperand nextPath = path;
		while ((nextPath != null) && (nextPath.getThisOrNextRelevantSegment() != nextPath)) {
			nextPath = nextPath.getNextSegment();
		} 
		if (nextPath!=null) {
			nextPath = nextPath.getNextRegularSegment(); // cut off type segments
			if (nextPath!=null) {
				// This relies on path.toString() ending with nextPath.toString() plus one
				// separator character. For example, "A.x.y" with rest "y" gives length 5-1-1=3,
				// which is "A.x".
				output = output.substring(0, output.length()-nextPath.toString().length()-1);
				// The prefix is parsed again so the returned first segment is a standalone operand
				// without the rest attached.
				ParsedRule rule = new Parser(vctx, path.getBaseType()).parseAndTest(output);
				path = rule.getCorrectPath();
				if (path==null) {
					throw new EvaluationException(new I18NWrapper("Invalid rule: "+output));
				}
			}
		}
		return new IOperand[]{path, nextPath};
	} // end of extractOneSegment()
	
	
	
	/**
	 * Joins two cascades by attaching the "higher" cascade to one of the "lower's"
	 * starting elements.
	 * 
	 * @param cascade Lower cascade to be joined.
	 * @param parent Higher parent cascade.
	 */
	public static void mergeCascades(EvaluationResultSegment cascade, EvaluationResultSegment parent) {
		EvaluationResultSegment stepper = cascade;
		// A single-segment cascade has no starting element to re-attach, so nothing is merged.
		if (stepper.getParent() == null) return;
		
		// Requires an ancestor that reports isLineBase(). The segment just below it is re-attached
		// to the given parent, dropping the old base.
		while (!stepper.getParent().isLineBase()) {
			stepper = stepper.getParent();
		}
		stepper.setParent(parent);
	} // end of mergeCascades()
	
	
	
	/**
	 * Executes a given element cascade according to possible events to be triggered and
	 * the specified "ahead" reference value. This routine is e.g. at the end of 
	 * a value-setting process where a cascade of elements has been created and is
	 * now to be joined with the parent element.
	 * 
	 * @param chainTail Tail element of element cascade to be executed.
	 * @param ref Optional reference result cascade.
	 * @param after Flag indicating whether cascade is added to a list after reference element.
	 * @param replace Flag indicating whether element should be added to a single value instead of a list
	 * @param ctx
	 * @throws EvaluationException
	 */
	public static void executeElementCascade(EvaluationResultSegment chainTail, EvaluationResultSegment ref,
			boolean after, boolean replace, EvaluationContext ctx) 
	throws EvaluationException {
		executeElementCascade(chainTail, ref, after, replace, false, ctx);
		
	} // end of executeElementCascade()
	
	
	
	/**
	 * Executes a given element cascade according to possible events to be triggered and
	 * the specified "ahead" reference value. This routine is e.g. at the end of 
	 * a value-setting process where a cascade of elements has been created and is
	 * now to be joined with the parent element.
	 * 
	 * @param chainTail Tail element of element cascade to be executed.
	 * @param ref Optional reference result cascade.
	 * @param after Flag indicating whether cascade is added to a list after reference element.
	 * @param replace Flag indicating whether element should be added to a single value instead of a list
	 * @param forImport True in case this method has been triggered from an import operation.
	 * @param ctx
	 * @throws EvaluationException
	 */
	public static void executeElementCascade(EvaluationResultSegment chainTail, EvaluationResultSegment ref,
			boolean after, boolean replace, boolean forImport, EvaluationContext ctx) 
	throws EvaluationException {

		// Rejected before any parent element is created or joined, so a circular value leaves the
		// structure unchanged.
		checkInfiniteLoop(chainTail);
		List<EvaluationResultSegment> segments = new ArrayList<>();
		EvaluationResultSegment ergSeg = chainTail;
		
		// Segments are inserted at index 0, so the list runs from the topmost processed segment
		// down to the tail.
		segments.add(0, ergSeg);
		boolean testSequence = true;
		while ((ergSeg!=null) && (ergSeg.getParent()!=null)) {
			boolean created = checkAndCreateNewParentElement(ergSeg, ctx);
			joinWithParent(ergSeg, ref, after, replace, testSequence);
			// if either the "lower" element was created
			// or the element was newly added
			// we have to process the parent element, too
			if (created || forImport) {
				// Climbing continues only while parents had to be created, or always on import. An
				// existing parent ends the walk because it is already attached further up.
				ergSeg = ergSeg.getParent();
				if (!segments.contains(ergSeg)) {
					segments.add(0, ergSeg);
				}
				
			} else {
				ergSeg = null; // break
			}
			// Only the first join uses the caller's ordering hint; joins further up have no
			// sequence to test.
			testSequence = false;
		} // end of while ()
		// turn loop to adapt filter object to cascade
		for (EvaluationResultSegment cascseg:segments) {
			if (cascseg.hasNewValue || forImport) {
				EditAdaptationHandler.adaptElementToPathFilter(cascseg, ctx);
				if (cascseg.hasNewValue) { // run creation action
					EditAdaptationHandler.runCreationAction(cascseg, ctx);
				}
				// Cleared so a later execution over the same segments does not run the creation
				// action twice.
				cascseg.hasNewValue = false;
			}
		}
	} // end of executeElementCascade()
	
	
	
	
	private static void checkInfiniteLoop(EvaluationResultSegment cascseg) throws EvaluationException {
		EvaluationResultSegment previous = cascseg;
		IElement value = cascseg.getElement();
		if (value!=null) {
			// trace value in cascade
			while (true) {
				if (previous.getParent()!=null) {
					previous = previous.getParent();
					
				} else {
					return;
				}
				// Compares the tail's value with every ancestor's value by equals(). A null value
				// is never checked.
				if (value.equals(previous.getElement())) {
					throw new EvaluationException(EvaluationMessage.CircleRelation);
				}
			} // end of while (true)	
		}
	} // end of checkInfiniteLoop()
	
	
	
	
	/**
	 * If the parent element of a given segment has a null value
	 * then a new element is created for that segment.
	 * 
	 * @param cascseg Given base/child element.
	 * @return true when new element has been created
	 * @throws EvaluationException
	 */
	private static boolean checkAndCreateNewParentElement(EvaluationResultSegment cascseg, EvaluationContext ctx)
			throws EvaluationException {
		EvaluationResultSegment parentSegment = cascseg.getParent();
		// The caller guarantees a parent. An empty parent gets a fresh element of its type, which
		// then has to be joined in turn.
		boolean parentIsEmpty = (parentSegment.getTypedElement()==null);
		if (parentIsEmpty) {
			TypeDefinition td = parentSegment.getType();
			if (td==null) {
				throw new EvaluationException(EvaluationMessage.InvalidPath);
			}
			if (!EditabilityTester.checkTypeWritePermission(td)) {
				throw new EvaluationException(new I18NMessage(EvaluationMessage.NoWritePermission, new Object[] {td.getMsg()}));
			}
			TypeManager tm = ctx.getTypeManager(td);
			parentSegment.setElement(tm.newElement());
			parentSegment.hasNewValue = true;
			// A freshly created element is the only candidate, so later ambiguity checks pass.
			parentSegment.multipleCandidates = false; // unambiguously created
		}
		return parentIsEmpty;
	} // end of checkAndCreateNewParentElement()
	
	
	
	
	/**
	 * Joins a given <code>cascseg</code> with its parent element.
	 * 
	 * @param cascseg Element to add to parent segment.
	 * @param ref Optional reference for relation element.
	 * @param after Flag indicating whether cascade is added to a list after reference element.
	 * @param replace Flag indicating whether element should be added to a single value instead of a list
	 * @throws EvaluationException
	 */
	private static void joinWithParent(EvaluationResultSegment cascseg, EvaluationResultSegment ref, 
			boolean after, boolean replace, boolean testSequence) throws EvaluationException {
		
		PropertyDefinition pd = cascseg.getPd();
		EvaluationResultSegment parentSegment = cascseg.getParent();
		// join count of one implies null check because
		// objects should first be joined and then assigned a
		// possibly null value
		if ((pd!=null) && (parentSegment!=null) && (parentSegment.getTypedElement()!=null)) {
			TypedElement parentElement = parentSegment.getTypedElement();
			
			IElement eEcht = cascseg.getElement();
			if (!(eEcht instanceof IFieldEntry)) {
				if (eEcht!=null) {
					Logger.logInternalError(Evaluator.class, "Programming error: want to join "+cascseg, null);
				}
				return;
			}
			TypedElement refEl = null;
			if (ref!=null) {
				refEl = ref.getTypedElement();
			}
			setOrRelate(parentElement, pd, eEcht, refEl, after, replace, testSequence);
			
		}
	} // end of joinWithParent()
	
	
	
	/**
	 * Sets a given <code>value</code> for a given property. The set operation
	 * differs between a relate or simple set operation when an object
	 * with more than one value under one property is targeted, i.e., in the
	 * case of a to-many property.
	 * 
	 * @param parentElement Aimed element for set operation.
	 * @param pd To-(one)many property to be changed.
	 * @param value Value to be set.
	 * @param ref Optional reference element.
	 * @param after If a to-many property is handled: insert value after reference (i.e., as last member)? 
	 * 				Else: value will be inserted as first member.
	 * @param replace	Append value to to-many property (not for oneMany!) or change first (null-valued)
	 * 					element for a new <code>value</code>?  
	 * @param testSequence Flag indicating whether value, after, ref are still in their order in a sequence or not. If true a tested
	 * 			indexOf() immediately succeeds.
	 * @throws EvaluationException
	 */
	public static void setOrRelate(TypedElement parentElement, PropertyDefinition pd, IElement value, TypedElement ref,
			boolean after, boolean replace, boolean testSequence) throws EvaluationException {
		try {
			// Write permission is only checked when the call would change something, so an
			// unchanged relation needs no permission.
			if (PropertyHandler.anythingDifferent(parentElement, pd, (IFieldEntry)value, ref, after, testSequence)) {
				if (EditabilityTester.checkPropertyWritePermission(pd)) {
					// check was positive
				} else {
					throw new EvaluationException(new I18NMessage(EvaluationMessage.NoWritePermission, new Object[] {pd.getMsg()}));
				}
				PropertyHandler.setOrRelate(parentElement, pd, (IFieldEntry)value, ref, after, replace);
			}
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		}
	} // end of setOrRelate()
	
	
	
	
}
