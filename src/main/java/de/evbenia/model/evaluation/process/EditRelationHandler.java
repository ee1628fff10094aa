package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.utils.KeyValuePair;
import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.functions.ThisFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides structure editing actions within the element tree.
 */
public class EditRelationHandler {

	/**
	 * Indicates that a relation to another node would be added.
	 */
	public static final EventType ABOUT_TO_WRITE = new EventType();

	/**
	 * Collects the relation proposals as a list of {@link KeyValuePair}s. The key of the pair contains
	 * a string based representation of an element, the value contains the real element.
	 * 
	 * @param formatter Formatter used to build the string representation.
	 * @param path Path that defines the element set. A leading type segment is removed.
	 * @param ctx Evaluation context.
	 * @return The entry set of the related elements.
	 * @throws EvaluationException  If the evaluation of the element fails.
	 */
	public static List<KeyValuePair<TypedElement>> collectRelationProposals(IEvalResultFormatter formatter, IOperand path, EvaluationContext ctx) throws EvaluationException {
		List<KeyValuePair<TypedElement>> results = new ArrayList<>();
		// Drops a leading type segment or a variable-bound navigation segment, so the rule starts
		// at the related type.
		if (path != null && (path.isTypeSegment() || (path instanceof NavigationSegment && ((NavigationSegment) path).var != null)))
			path = path.getNextSegment();
		if (path == null || ctx == null) return results;
		TypeDefinition type = path.getSegmentType();
		// A type named Person with filter age > 3 gives the rule Person[age > 3].
		String relRule = type.getName() + (path.getFilter() != null ? ("[" + path.getFilter().toString() + "]") : "");
		Parser parser = new Parser(ctx.validationCtx, null);
		ParsedRule rule = parser.parseAndTest(relRule);
		List<IElement> elements = Evaluator.evaluateElement(null, rule.getCorrectPath(), ctx);
		for (int i=0; i<elements.size(); i++) {
			// Each element is evaluated on its own so that the label describes exactly that
			// element.
			List<IElement> input = new ArrayList<>();
			input.add(elements.get(i));
			List<IElement> list = path.getNextSegment() != null ? path.getNextSegment().evaluate(input, ctx) : input;
			List<String> texts = FormatterFactory.formatText(list, formatter);
			String label = StringUtil.join(texts, ", ");
			// Elements with an empty label are not proposed.
			if (!label.isEmpty()) results.add(new KeyValuePair<>(label, ((EvaluationResultSegment)elements.get(i)).getTypedElement()));
		}
		return results;
	}

	/**
	 * Gets the elements of the path's type that match the given data.
	 * 
	 * @param path Path that defines the element set. A leading type segment is removed.
	 * @param data The object or list of objects to match, or <code>null</code>.
	 * @param ctx Evaluation context.
	 * @return The list of related elements.
	 * @throws EvaluationException  If the evaluation of the element fails.
	 */
	public static List<TypedElement> getRelatingElement(IOperand path, Object data, EvaluationContext ctx) throws EvaluationException {
		if (path != null && (path.isTypeSegment() || (path instanceof NavigationSegment && ((NavigationSegment) path).var != null)))
			path = path.getNextSegment();
		// Returns null here, but a null data value gives an empty list.
		if (path == null) return null;
		TypeDefinition td = path.getSegmentType();
		Object[] parts = null;
		// A list is matched item by item. Any other non-null value is matched as a single item.
		if (data instanceof List) {
			int size = ((List<?>) data).size();
			parts = new Object[size];
			for (int i=0; i<size; i++)
				parts[i] = ((List<?>) data).get(i);
		}
		else if (data != null) {
			parts = new Object[1];
			parts[0] = data;
		}
		List<TypedElement> results = new ArrayList<>();
		if (parts != null) {
			for (Object item : parts) {
				// Builds a rule of the form Type[filter & next = value], or Type[toString() =
				// value] without a next segment. Strings are quoted, dates use the element
				// presentation, and other values use their toString(). For example, type Person
				// with filter age > 3, no next segment and item "Ann" gives Person[age > 3 &
				// toString() = "Ann"].
				String relRule = td.getName() + (path.getFilter() != null ? ("[" + path.getFilter().toString() + " & ") : "[") +
						(path.getNextSegment() != null ? path.getNextSegment() : "toString() ") +
						" = " +
						(item instanceof String ? "\"" + item + "\"" :
							item instanceof Date ? new DateElement(item).getElementPresentation() :
								item) + "]";
				Parser parser = new Parser(ctx.validationCtx, null);
				ParsedRule rule = parser.parseAndTest(relRule);
				List<IElement> elements = Evaluator.evaluateElement(null, rule.getCorrectPath(), ctx);
				// Only the first match per item is kept, and items without a match add nothing.
				// The result can therefore be shorter than the data.
				if (!elements.isEmpty()) results.add(((EvaluationResultSegment)elements.get(0)).getTypedElement());
			}
		}
		return results;
	}

	/**
	 * Gets the elements that match the data item.
	 * 
	 * @param elements The list of elements to search for the type of <code>path</code>.
	 * @param path Path that matches the selected object.
	 * @param data The element that must be matched.
	 * @param ctx Evaluation context.
	 * @return List of elements having been matched.
	 * @throws EvaluationException  If the evaluation of the element fails.
	 */
	public static List<IElement> findMatches(List<IElement> elements, IOperand path, Object data, EvaluationContext ctx) throws EvaluationException {
		TypeDefinition td = path.getSegmentType();
		SegmentFilter filter = path.getFilter();
		IOperand next = path.getNextSegment();
		// Same rule shape as in getRelatingElement, but it is evaluated against the given elements
		// only. The path must not be null.
		String relRule = td.getName() + (filter != null ? ("[" + filter.toString() + " & ") : "[") +
				(next != null ? next : "toString() ") + " = " + (data instanceof String ? "\"" + data + "\"" : data instanceof Date ? new DateElement(data).getElementPresentation() : data) + "]";
		Parser parser = new Parser(ctx.validationCtx, null);
		ParsedRule rule = parser.parseAndTest(relRule);
		return Evaluator.evaluateElements(elements, rule.getCorrectPath(), ctx);
	}

	/**
	 * Returns the result values for the "then" and "else" part of an if-function.
	 * 
	 * @param element Wrapper of an element processed by the if function.
	 * @param ifFunction The {@link IfFunction} to be analyzed.
	 * @return List with 2 elements.
	 * @throws EvaluationException  If the evaluation of the element fails.
	 */
	public static List<II18nMsg> getIfValues(EvaluationResultSegment element, IfFunction ifFunction) throws EvaluationException {
		EvaluationContext ctx = element.lineContext;
		List<II18nMsg> labels = new ArrayList<>();
		// Index 0 holds the "then" value and index 1 the "else" value.
		labels.add(new I18NWrapper(getIfValue(element, ifFunction, ctx)));
		labels.add(new I18NWrapper(getElseValue(element, ifFunction, ctx)));
		return labels;
	}

	private static String getIfValue(EvaluationResultSegment element, IfFunction ifFunction, EvaluationContext ctx)
			throws EvaluationException {
		// Operand 1 is the "then" part. Only its first result counts, and no result gives an empty
		// text.
		IOperand thenOperand = ifFunction.operands.get(1);
		List<IElement> elements = Evaluator.evaluateElement(element, thenOperand, ctx);
		return !elements.isEmpty() ? elements.get(0).getStringValue() : "";
	}

	private static String getElseValue(EvaluationResultSegment element, IfFunction ifFunction, EvaluationContext ctx)
			throws EvaluationException {
		// An if function without an "else" part yields an empty text.
		if (ifFunction.operands.size() < 3) return "";
		IOperand elseOperand = ifFunction.operands.get(2);
		List<IElement> elements = Evaluator.evaluateElement(element, elseOperand, ctx);
		return !elements.isEmpty() ? elements.get(0).getStringValue() : "";
	}

	/**
	 * Relates/unrelates two nodes, which means it executes a relating element cascade
	 * or calls {@link PropertyHandler#unrelate(TypedElement, PropertyDefinition, TypedElement)} respectively.
	 * 
	 * @param element Wrapper of an element processed by the if function.
	 * @param ifFunction The {@link IfFunction} to work with.
	 * @param text If it equals the "then" value of the {@link IfFunction}, the node identified by the condition is related,
	 * otherwise it is unrelated. <code>Null</code> is treated as an empty string.
	 * @param ctx Evaluation context.
	 * @return A message describing the relation change, or <code>null</code> if the relation cannot be built.
	 * @throws EvaluationException  If the evaluation of the element fails or relation/unrelation was not possible.
	 */
	public static II18nMsg relateIf(EvaluationResultSegment element, IfFunction ifFunction, String text, EvaluationContext ctx) throws EvaluationException {
		// The condition must be an equation whose left operand is the relation path and whose
		// right operand yields the value that identifies the target node.
		EquationOperation condition = (EquationOperation) ifFunction.operands.get(0);
		IOperand relPath = condition.operands.get(0);
		TypeDefinition td = relPath.getSegmentType();
		NavigationSegment seg = new NavigationSegment(td);
		EquationOperation filter = new EquationOperation();
		try {
			IOperand left = relPath.getNextSegment();
			// Without a segment after the type, the found element itself is compared with the
			// value.
			if (left == null) left = new ThisFunction(Functions.THIS);
			filter.checkOperandType(left, 0);
			filter.addOperand(left, null);
			IOperand right = condition.operands.get(1);
			List<IElement> elements = Evaluator.evaluateElement(element, right, ctx);
			// The right side must yield exactly one value, since that value becomes the filter
			// text.
			if (elements.size() != 1)
				throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelateBecause, new Object[] {element.getTypedElement(), td.getName()}));
			String filterText = elements.get(0).getStringValue();
			IOperand right2 = new TextOperand(filterText);
			filter.checkOperandType(right2, 1);
			filter.addOperand(right2, new RuleOperator(Tokens.EQUALS, null));
			seg.filter = new SegmentFilter(filter);
			elements = Evaluator.evaluateElement(null, seg, ctx);
			// The filter must identify exactly one element of the type. No match and several
			// matches are both refused.
			if (elements.size() != 1)
				throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelateBecause, new Object[] {element.getTypedElement(), td.getName()}));
			if (text == null) text = "";
			// Only a text equal to the "then" value relates. Any other text, including the "else"
			// value or an empty text, unrelates.
			boolean relate = text.equals(getIfValue(element, ifFunction, ctx));
			if (relate) {
				seg = new NavigationSegment(relPath.getSegmentPropDef());
				EvaluationResultSegment cascade = Evaluator.extendElementCascade(element, seg, ctx);
				// A null cascade means the relation cannot be built: null is returned and nothing
				// is changed.
				if (cascade == null) return null;
				IElement te = elements.get(0);
				if (!cascade.setElement(te)) throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate, new Object[] {te, ifFunction}));
				Evaluator.executeElementCascade(cascade, null, true, false, ctx);
			}
			else {
				TypedElement first = element.getTypedElement();
				// The value of the found element must be a TypedElement.
				TypedElement second = (TypedElement) elements.get(0).getValue();
				PropertyHandler.unrelate(first, relPath.getSegmentPropDef(), second);
			}
			return new I18NMessage(relate ? I18NKeys.ifRelated : I18NKeys.ifUnrelated, new Object[] {filterText});
		}
		catch (ValidationFailedException e) {
			return null;
		}
	}

	/**
	 * Generates a new element cascade that is suited to relate the node dropped on the entry.
	 * 
	 * @param sourceTd The type or sub type of the dropped node.
	 * @param target Wrapper of the target node.
	 * @param path The relation segment between both types.
	 * @return The cascade suited to relate the node.
	 * @throws EvaluationException  If the evaluation of the element fails or no suitable cascade exists.
	 */
	public static EvaluationResultSegment getRelateCascade(TypeDefinition sourceTd, EvaluationResultSegment target, IOperand path) throws EvaluationException {
		if (path instanceof IfFunction) {
			EditabilityCheckResult result = new EditabilityCheckResult();
			result.path = path;
			EditabilityTester.checkIfEditable(result);
			// An editable if function is replaced by the path the tester extracted from it.
			if (result.type == 1) path = result.path;
		}
		if (path instanceof NavigationSegment) {
			EvaluationResultSegment cascade = Evaluator.extendElementCascade(target, path, target.lineContext);
			// A cascade ending at a base type is moved up to its parent, which holds the value.
			if (cascade != null && cascade.operand.getResultingType().isBaseType()) cascade = cascade.getParent();
			// The cascade must exist, have a parent and differ from the target. Its type must be
			// identical to sourceTd; a subtype does not match.
			if (!(cascade != null && cascade.getParent() != null && cascade != target && cascade.getType() == sourceTd))
				throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate, new Object[] {sourceTd,
						cascade != null ? cascade.operand : null}));
			// A cascade that could attach to several parent candidates is refused.
			EditabilityCheckResult result = EditabilityTester.checkMultipleParentCandidates(cascade, EvaluationMessage.CannotRelateBecause);
			if (result != null) throw new EvaluationException(result.getErrorMessage());
			return cascade;

		}
		// Any other kind of path cannot be related.
		throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate, new Object[] {sourceTd, path}));
	}

	/**
	 * Adds a relation between two elements.
	 * 
	 * @param cascade A cascade for relating as gained by {@link #getRelateCascade(TypeDefinition, EvaluationResultSegment, IOperand)} or
	 * {@link #getLineRelationCascade(EvaluationResultSegment, EvaluationResultSegment, EvaluationResultSegment)}.
	 * @param te The element to relate.
	 * @param ctx Evaluation context.
	 * @throws EvaluationException If the relation cannot be created.
	 */
	public static void relateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx) throws EvaluationException {
		// A null cascade is ignored without error.
		if (cascade == null) return;
		if (!cascade.setElement(te)) throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate, new Object[] {te, cascade.operand}));
		// Without a reference the element is placed after the existing ones and nothing is
		// replaced.
		Evaluator.executeElementCascade(cascade, null, true, false, ctx);
	}

	/**
	 * Removes an element from its parent, thus the element remains within the element repository.
	 * 
	 * @param cascade The result of a branch of an element tree.
	 * @throws EvaluationException If the operation failed due to security settings.
	 */
	public static void cutElementFromSegmentParent(EvaluationResultSegment cascade) throws EvaluationException {
		EvaluationResultSegment parent = cascade.getParent();
		// A root segment has no parent to cut from.
		if (parent == null) return;
		TypedElement first = parent.getTypedElement();
		TypedElement second = cascade.getTypedElement();
		PropertyDefinition pd = cascade.getPd();
		// Write permission is checked before anything is changed.
		if (!EditabilityTester.checkPropertyWritePermission(pd)) throw new EvaluationException(
				new I18NMessage(EvaluationMessage.NoCutAllowed, new Object[] {pd.getPropName()}));
		PropertyHandler.unrelate(first, pd, second);
		try {
			// Removes the parent's candidate entries for the cut element, so the parent no longer
			// offers it. Exceptions in this cleanup are ignored because the relation is already
			// removed.
			for (IOperand key : parent.candidates.keySet()) {
				EvaluationResultSegment value = parent.candidates.get(key);
				if (value.getTypedElement().equals(cascade.getTypedElement())) parent.candidates.remove(key);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Finds a possible result wrapper to relate an element according to the rules valid for the current table line and the
	 * current selection.
	 * 
	 * @param source Segment to relate. May be <code>null</code>.
	 * @param target Node the target line refers to.
	 * @param reference Optional reference on an existing node in a one-to-many relation, where the drawn/dropped entry should be
	 * placed relative to the reference.
	 * @return The wrapper of the cascade extension. <code>Null</code> if target or source is <code>null</code>.
	 * @throws EvaluationException If no applicable or editable line rule is found.
	 */
	public static EvaluationResultSegment getLineRelationCascade(EvaluationResultSegment source, EvaluationResultSegment target, EvaluationResultSegment reference)
			throws EvaluationException {
		if (target == null || source == null) return null;
		EvaluationContext ctx = target.lineContext;
		List<EvaluationResultSegment> matchingChildren = new ArrayList<>();
		List<ParsedRule> foundRules = new ArrayList<>();
		// Only rules starting at the target's type are considered.
		for (ParsedRule rule : findAllApplyingLineRules(ctx, target.getType())) {
			IOperand path = rule.getCorrectPath();
			if (path == null) continue;
			EvaluationResultSegment cascade = Evaluator.extendElementCascade(target, path, ctx);
			// The cascade type must be identical to the source type.
			if (cascade == null || cascade.getType() != source.getType()) continue;
			// Recorded before the edit check, so that rules which match but are not editable
			// produce a specific error below.
			foundRules.add(rule);
			if (!ctx.validationCtx.isEditEnabled(rule)) continue;
			matchingChildren.add(cascade);
		}
		if (!foundRules.isEmpty() && matchingChildren.isEmpty()) {
			// With a single non-editable rule the message names its path. With several, a general
			// message is used.
			if (foundRules.size() == 1) throw new EvaluationException(new I18NMessage(EvaluationMessage.LineNotEditable, new Object[] {foundRules.get(0).path}));
			throw new EvaluationException(EvaluationMessage.NoLineEditable);
		}
		if (!matchingChildren.isEmpty()) {
			List<IElement> list = new ArrayList<>();
			list.add(source);
			for (EvaluationResultSegment element : matchingChildren) {
				IOperand op = element.operand.getThisOrNextRelevantSegment();
				// The first cascade whose filter accepts the source wins. A cascade without a
				// filter accepts any source.
				if (op.getFilter() == null || !op.getFilter().evaluate(list, ctx).isEmpty()) return element;
			}
			// Otherwise the cascade whose operand text equals that of the reference is taken, and
			// failing that the first one.
			for (EvaluationResultSegment mWrapper : matchingChildren)
				if (reference != null && reference.operand.toString().equals(mWrapper.operand.toString())) return mWrapper;
			if (!matchingChildren.isEmpty()) return matchingChildren.get(0);
		}
		// Reached only when no rule leads from the target's type to the source's type.
		throw new EvaluationException(EvaluationMessage.NoLineApplicable);
	}

	/**
	 * Adds a relation between two elements and places it relative to a reference element.
	 * 
	 * @param cascade A cascade for relating as gained by {@link #getRelateCascade(TypeDefinition, EvaluationResultSegment, IOperand)} or
	 * {@link #getLineRelationCascade(EvaluationResultSegment, EvaluationResultSegment, EvaluationResultSegment)}.
	 * @param te The element to relate.
	 * @param reference Optional reference element the new element is placed relative to.
	 * @param after Whether the element is placed after the reference.
	 * @param replace Whether the reference is replaced.
	 * @param ctx Evaluation context.
	 * @throws EvaluationException If the relation cannot be created.
	 */
	public static void relateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationResultSegment reference, boolean after,
			boolean replace, EvaluationContext ctx) throws EvaluationException {
		if (cascade == null) return;
		if (!cascade.setElement(te)) throw new EvaluationException(new I18NMessage(EvaluationMessage.CannotRelate, new Object[] {te, cascade.operand}));
		Evaluator.executeElementCascade(cascade, reference, after, replace, ctx);
	}

	/**
	 * Checks if row re-order should be supported. This is the case if the dropped element rule and the row rule are
	 * the same and not only the type of the rule matches, as it would be the case if both rules navigate to a base
	 * type.
	 * 
	 * @param target Node the target line refers to.
	 * @param dropped Result node identified by the line the node was dragged from.
	 * @return <code>True</code> if the node position should be changed in a re-order operation.
	 */
	public static boolean isInsertEnabled(EvaluationResultSegment target, EvaluationResultSegment dropped) {
		// The target is read only when dropped is non-null, and it must not be null then.
		if (dropped != null) {
			TypeDefinition dropTd = dropped.getType();
			TypeDefinition targetTd = target.getType();
			ListSortedMap<ParsedRule, Boolean> rules = target.lineContext.validationCtx.getLineRules();
			if (rules != null)
				for (int i = 0; i < rules.size(); i++) {
					ParsedRule rule = rules.keyList().get(i);
					// Only rules flagged true in the map are considered.
					if (rules.get(rule)) {
						IOperand path = rule.getCorrectPath();
						// A type segment in the first rule is skipped, so only relation rules
						// count.
						if (path == null || (i == 0 && path.isTypeSegment())) continue;
						TypeDefinition resultingType = path.getResultingType();
						// Re-ordering needs both the target type and the dropped type to be
						// identical to the rule's resulting type.
						if (resultingType == targetTd && resultingType == dropTd) return true;
					}
				}
		}
		return false;
	}

	private static List<ParsedRule> findAllApplyingLineRules(EvaluationContext ctx, TypeDefinition td) {
		List<ParsedRule> results = new ArrayList<>();
		ListSortedMap<ParsedRule, Boolean> rules = ctx != null && ctx.validationCtx != null ? ctx.validationCtx.getLineRules() : null;
		if (rules != null) {
			if (td == null) {
				// Without a type only the first rule applies, so the rule map must not be empty
				// here.
				ParsedRule rule = rules.keyList().get(0);
				results.add(rule);
			}
			else
				for (int i = 1; i < rules.size(); i++) {
					ParsedRule rule = rules.keyList().get(i);
					IOperand path = rule.getCorrectPath();
					// Rules are matched by the identity of their base type.
					if (path != null && path.getBaseType() == td) results.add(rule);
				}
		}
		return results;
	}

}
