/*
 * Wraps an ElementEditingManager for a tree-table view of model elements. Most public methods
 * forward to the editor and turn any EvaluationException into an ExecutionResult that carries its
 * problems, so callers check a result object instead of catching exceptions. initialize must run
 * before any method that uses the editor. Duplication builds on newElement: it creates a fresh
 * element, then copyFieldValues walks the original's property definitions, recreating dependent
 * children recursively and gathering every problem into one Message. findElementsForType and the
 * two cascade or relate helpers decide which segment in a line an operation really targets.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelTreeTableViewActionExecuter {

	/**
	 * Set only by initialize; any method that uses it throws NullPointerException if called before
	 * then.
	 */
	private ElementEditingManager	editor;

	public void initialize(ElementEditingManager editor) {
		this.editor = editor;
	}

	public List<EvaluationResultSegment> getClipboardElements() {
		return editor.getClipboardElements();
	}

	public ExecutionResult setElementValue(EvaluationResultSegment element, IOperand path, Object data) {
		Message problems = null;
		try {
			// The element's own lineContext is passed as the evaluation context, so the element
			// must already carry one.
			editor.setElementValue(element, path, data, element.lineContext);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		// No result segments are returned, and problems stays null on success.
		return new ExecutionResult(null, problems);
	}
	
	public ExecutionResult newElement(EvaluationResultSegment base, IOperand path, EvaluationResultSegment ref, IOperand adHocFilter, EvaluationContext pCtx) {
		List<EvaluationResultSegment> toSelect = new ArrayList<EvaluationResultSegment>();
		Message problems = null;
		EvaluationResultSegment newElement = null;
		try {
			newElement = editor.newElement(base, path, ref, adHocFilter, pCtx);
			if ( newElement != null ) {
				// Gives the new segment a line context derived from pCtx and its validation
				// context, so later edits and the recursive newElement calls in copyFieldValues
				// have one; pCtx must be non-null here.
				newElement.lineContext = new EvaluationContext(pCtx, pCtx.validationCtx, newElement);
				toSelect.add(newElement);
			} else {
				// A null element from the editor without an exception still yields a
				// CannotEvaluate info message.
				problems = Message.createInfoMessage(EvaluationMessage.CannotEvaluate);
			}
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult(toSelect, problems);
	}

	public ExecutionResult duplicateElement(EvaluationResultSegment ref, EvaluationResultSegment parent, IOperand path, List<EvaluationResultSegment> children, IOperand adHocFilter, EvaluationContext ctx) {
		ExecutionResult result = newElement(parent, path, ref, adHocFilter, ctx);
		// Null when creation failed; copying is then skipped and only the creation problems are
		// returned.
		EvaluationResultSegment copied = result.getFirstResult(false);
		if ( copied != null ) {
			Set<PropertyDefinition> childPds = new HashSet<PropertyDefinition>();
			// Properties reached by the given child segments are excluded from copying.
			collectChildPds(ref, children, childPds);
			Message msg = copyFieldValues(copied, ref.getTypedElement(), childPds);
			if ( ! msg.isEmpty() ) {
				result.addProblems(msg);
			}
		}
		return result;
	}

	/**
	 * For each child, takes the segment that getChildSegment returns for ref and records its
	 * property definition; the set collapses duplicates, and a null segment would throw
	 * NullPointerException.
	 */
	private void collectChildPds(EvaluationResultSegment ref, List<EvaluationResultSegment> children, Set<PropertyDefinition> childPds) {
		for (Iterator<EvaluationResultSegment> iter = children.iterator(); iter.hasNext();) {
			EvaluationResultSegment child = iter.next();
			EvaluationResultSegment segment = child.getChildSegment(ref);
			childPds.add(segment.getPd());
		}
	}

	private Message copyFieldValues(EvaluationResultSegment copied, TypedElement orig, Set<PropertyDefinition> exceptions) {
		// The returned message always exists and starts as a CannotCopy info; callers test isEmpty
		// to see whether any problems were added.
		Message problems = Message.createInfoMessage(EvaluationMessage.CannotCopy);
		for (PropertyDefinition pd : orig.getType().getPropDefs()) {
			// Only properties flagged copy and not listed in exceptions are handled.
			if ( pd.copy && ! exceptions.contains(pd) ) {
				// Unique values are never copied; if other elements already hold orig's value, the
				// UniqueElementException problems are recorded. If an InvalidArgumentException is
				// thrown, continue is skipped and the property falls through to normal copying.
				if ( pd.unique != 0 ) {
					try {
						IFieldEntry value = PropertyHandler.getFieldEntry(orig, pd);
						List<TypedElement> same = orig.checkUnique(pd, value);
						if (! same.isEmpty()) {
							problems.add(new UniqueElementException(pd, same, value).getProblems());
						}
						continue;
					} catch (InvalidArgumentException e) {
					}
				}

				// Each related element gets a new element under copied via a NavigationSegment on
				// pd, and its fields are copied recursively. The previous copy is passed as ref to
				// the next call: for related [a, b], a' is created with ref null and b' with ref
				// a'.
				if ( pd.isPointingToADependentType() ) {
					try {
						List<TypedElement> origRelated = PropertyHandler.getRelatedAsList(orig, pd);
						EvaluationResultSegment cRelated = null;
						for (int j=0; j<origRelated.size(); j++) {
							TypedElement oRelated = origRelated.get(j);
							ExecutionResult result = newElement(copied, new NavigationSegment(pd), cRelated, null, copied.lineContext);
							problems.add(result.problems);
							// If creation fails this becomes null, so the next related element is
							// created with a null ref again.
							cRelated = result.getFirstResult(false);
							if ( cRelated != null ) {
								Message sub = copyFieldValues(cRelated, oRelated, exceptions);
								if ( ! sub.isEmpty() ) {
									problems.add(sub);
								}
							}
						}
					} catch (InvalidArgumentException e) {
						e.printStackTrace();
					}
				} else if (! pd.isPointingToTheHostingType()) {
					try {
						TypedElement te = copied.getTypedElement();
						// Base-type values are copied as a single field entry; other types relate
						// the copy to the same targets as orig rather than duplicating them.
						if ( pd.getType().isBaseType() ) {
							Evaluator.setOrRelate(	te, pd, (IElement)PropertyHandler.getFieldEntry(orig, pd),
										null, true, false, false );
						} else {
							List<TypedElement> values = PropertyHandler.getRelatedAsList(orig, pd);
							// With a to-one reverse nothing is related.
							if (pd.reverse == null ||  pd.reverse.isToMany() ) {
								for (TypedElement value : values) {
									Evaluator.setOrRelate(te, pd, value, null, true, false, false);
								}
							}
						}
					} catch (InvalidArgumentException e) {
						e.printStackTrace();
					} catch (EvaluationException e) {
						problems.add(e.getProblems());
					}
				}
			}
		}
		
		return problems;
	}

	public ExecutionResult deleteElements(List<EvaluationResultSegment> elements, TypeDefinition td) {
		Message problems = null;
		try {
			editor.deleteElements(elements, td);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult(null, problems);
	}

	/**
	 * Cuts the line children of the given elements rather than the elements themselves; if
	 * findLineChildElements throws, no cut transaction is started.
	 */
	public ExecutionResult cutFromNextUp(List<EvaluationResultSegment> elements) {
		Message problems = null;
		try {
			List<EvaluationResultSegment> clients = editor.findLineChildElements(elements);
			editor.startCutTransaction();
			editor.cutElements(clients);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult(null, problems);
	}

	public ExecutionResult cutElements(List<EvaluationResultSegment> elements, PropertyDefinition pd) {
		Message problems = null;
		try {
			// Each selected element is replaced by its nearest ancestor of pd's target type within
			// the same line.
			editor.cutElements(findElementsForType(elements, pd.getType()));
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult(null, problems);
	}

	public void copyToClipboard(List<EvaluationResultSegment> elements, TypeDefinition td) {
		editor.registerElementsInClipboard(findElementsForType(elements, td));
	}

	public void copyToClipboard(EvaluationResultSegment element) {
		editor.registerElementInClipboard(element);
	}

	/**
	 * Walks up from each element until a segment whose type is td (identity comparison) is found,
	 * adding it once. The walk stops after checking the line base, so it never leaves the line.
	 * Example: C under line base B under A, td being A's type: C fails, B fails and is the line
	 * base, so nothing is added.
	 */
	public List<EvaluationResultSegment> findElementsForType(List<EvaluationResultSegment> elements, TypeDefinition td) {
		List<EvaluationResultSegment> toUse = new ArrayList<EvaluationResultSegment>();
		for (EvaluationResultSegment element : elements) {
			boolean wasLineBase = false;
			do {
				if ( element.getType() == td ) {
					if ( ! toUse.contains(element) ) {
						toUse.add(element);
					}
					break;
				}
				wasLineBase = element.isLineBase();
				element = element.getParent();
			} while ( element != null && ! wasLineBase );
		}

		return toUse;
	}

	public ExecutionResult relateIfFunction(EvaluationResultSegment element, IfFunction path, String text) {
		Message problems = null;

		try {
			editor.relateIfFunction(element, path, text, element.lineContext);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}

		return new ExecutionResult(null, problems);
	}

	public EvaluationResultSegment getRelateCascade(TypeDefinition sourceTd, EvaluationResultSegment target, IOperand path) throws EvaluationException {
		return editor.getRelateCascade(sourceTd, target, path);
	}

	public ExecutionResult relateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx) {
		Message problems = null;
		try {
			editor.relateElement(cascade, te, ctx);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult(null, problems);
	}

	public ExecutionResult relateElements(List<EvaluationResultSegment> targetElements, EvaluationResultSegment cascade, List<EvaluationResultSegment> sourceElements, boolean copy) {
		Message problems = null;
		try {
			editor.relateElements(targetElements, cascade, sourceElements, copy);
		} catch (EvaluationException e) {
			problems = e.getProblems();
		}
		return new ExecutionResult(null, problems);
	}

	public EvaluationResultSegment getLineRelationCascade(EvaluationResultSegment source,
														EvaluationResultSegment target, boolean onto, boolean replace) throws EvaluationException {
		EvaluationResultSegment reference = null;
		// Reads as (not onto and target has a line parent) or (onto and replace). With the same
		// type on both sides, target becomes the reference and its line parent the new target;
		// with onto and replace and no line parent, target becomes null.
		if ( ! onto && target.getLineParent() != null
			 || onto && replace ) {
			if ( source.getType() == target.getType() ) {
				reference = target;
				target = target.getLineParent();
			}
		}
		
		return editor.getLineRelationCascade(source, target, reference);
	}

	public ExecutionResult relateElements(EvaluationResultSegment cascade, EvaluationResultSegment target,
							List<EvaluationResultSegment> sources, boolean onto, boolean after, boolean copy, boolean replace) {
		try {
			EvaluationResultSegment reference = null;
			if ( ! onto ) {
				// Only the first source's type is compared, so sources must not be empty when onto
				// is false; replace is ignored in this branch.
				if ( target.getLineParent() != null && sources.get(0).getType() == target.getType() ) {
					reference = target;
					target = target.getLineParent();
				} else {
					// Without a reference there is no anchor to insert after, so after is dropped.
					after = false;
				}
			}
			else if (replace) {
				reference = target;
			}
			ExecutionResult result = new ExecutionResult();
			// after reaches the editor only when not onto and replace only when onto. Example:
			// onto false, same type, after true: reference is the old target, target its line
			// parent, insert-after true.
			result.addResult(
				editor.relateElements(cascade, target, sources, reference, ! onto && after, copy, onto && replace));
			return result;
		} catch (EvaluationException e) {
			return new ExecutionResult(null, e.getProblems());
		}
	}

}
