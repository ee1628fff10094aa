/*
 * Computes, filters and applies completion proposals for a navigation rule that has been split
 * into token partitions. calculateProposals maps the caret onto the partition it sits in (current)
 * and the nearest non-whitespace partition at or before it (p). It then picks the type whose
 * members apply and fills the proposal list from types, properties, variables, functions,
 * categories, operators or model values, depending on p's token. getFilteredProposals narrows that
 * list by the text typed before the caret. processProposal rebuilds the whole rule text with the
 * chosen entry inserted, passes it to the manager and returns the new caret offset. The public
 * partitions field must be set first, and the calls share p, current, caret, isLast and the list,
 * so each depends on the state the previous call left.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.text.managed.IPartition;
import de.evbenia.core.text.managed.IProposalManager;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.functions.AllElementsFunction;
import de.evbenia.model.evaluation.entities.functions.ConditionFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.functions.LineLevelBelowFunction;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.evaluation.process.EditabilityTester;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.NavRuleProposal;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NavRuleProposalManager implements IProposalManager {

    /**
     * Source of the metamodel types, context variables, filter categories and model values that
     * proposals are built from.
     */
    private ValidationContext ctx;

    /**
     * Supplies the base type and color map, and receives the rewritten rule text from
     * processProposal.
     */
    private final NavRuleManager mgr;

    /**
     * Must be assigned from outside before proposals are calculated; when it is null or empty,
     * calculateProposals yields nothing.
     */
    public List<RulePartition> partitions;

    /**
     * Partition that decides which kind of proposal applies: the caret partition, or the nearest
     * non-whitespace partition before it.
     */
    private RulePartition p;

    /**
     * Partition the caret sits in after adjustment; getFilteredProposals and processProposal may
     * move it to a neighbour.
     */
    private RulePartition current;

    /**
     * Offset inside current, not inside the whole text.
     */
    private int caret;

    /**
     * True when p is the last non-whitespace partition, meaning the caret is at the end of the
     * rule.
     */
    private boolean isLast;

    /**
     * Filled by calculateProposals, read and sometimes refilled by getFilteredProposals, and
     * searched by processProposal.
     */
    private final List<MenuElement> proposals = new ArrayList<MenuElement>();

    /**
     * Built once on first use and shared by all instances; the same list object is returned on
     * every call.
     */
    private static List<MenuElement> operatorProposals;

    /**
     * Type whose members are proposed; null makes the code propose types instead.
     */
    private TypeDefinition td;

    /**
     * Constructor
     */
    public NavRuleProposalManager(ValidationContext ctx, NavRuleManager mgr) {
        this.ctx = ctx;
        this.mgr = mgr;
    }

    /**
     * Always true, so proposals are recomputed on every request whatever the partition or caret.
     */
    @Override
    public boolean needCalculation(IPartition partition, int caret) {
        return true;
    }

    @Override
    public void calculateProposals(IPartition partition, int pos) {
        // Cleared first, so an early return leaves an empty list rather than stale entries.
        proposals.clear();
        if (partition == null
                || !adjustPartition((RulePartition) partition, pos)) {
            return;
        }
        // The manager's base type is the default; the segment type of p's proposal base overrides
        // it when one is known.
        td = mgr.getBaseType();
        if (p.proposalBase != null && p.proposalBase.data != null) {
            TypeDefinition td1 = p.proposalBase.data.getSegmentType();
            if (td1 != null) {
                td = td1;
            }
        }

        // At the end of the rule, the kinds of tokens that expect an operand next get types or
        // members; otherwise operators, equations or values are offered.
        if (isLast) {
            // RANGE counts only with the caret after its second character, and an operator only
            // when followed by whitespace or with the caret at its own end.
            if (p.token == Tokens.EMPTY
                    || p.token == Tokens.NAME
                    || p.token == Tokens.FUNCTION
                    || p.token == Tokens.DOT
                    || p.token == Tokens.FILTER_OPEN
                    || p.token == Tokens.BRACKET_OPEN
                    || (p.token == Tokens.RANGE && caret == 2)
                    || (p.token.isOperator()
                            && (isWhiteSpace(current) || (p == current && caret == current.text
                                    .length())))) {
                // With no type, or after a function or segment that names a type, a type name is
                // what must come next.
                if ((td == null || p.data instanceof AllElementsFunction
                        || p.data instanceof LineLevelBelowFunction || (p.data != null && p.data
                        .isTypeSegment()))) {
                    collectTypes(true);
                } else {
                    if (p.token.isOperator()) {
                        // An empty text literal is offered after an operator; processProposal
                        // places the caret between its quotes.
                        proposals.add(new NavRuleProposal("\"\"")); //$NON-NLS-1$
                    }
                    // Skipped when the caret sits right after a parameterless function name, since
                    // nothing can follow inside it; the Function cast only runs once the token is
                    // known to be FUNCTION.
                    if (p.token != Tokens.FUNCTION
                            || caret != ((Function) p.data).getName().length()
                            || ((Function) p.data).token.hasParameters) {
                        collectVarsPropsAndFunctions(td);
                    }
                }

                if (!p.token.isOperator() && isWhiteSpace(current) && caret > 0) {
                    // fall back to the operators if no proposal matches the typed text
                    boolean good = false;
                    // The filter is p's text plus the whitespace typed after it; for example "name
                    // " with caret 1 in a single space.
                    String filter = p.text + current.text.substring(0, caret);
                    for (MenuElement proposal : proposals) {
                        if (proposal.getLabel().toLowerCase()
                                .startsWith(filter)) {
                            good = true;
                            break;
                        }
                    }
                    // When no proposal label starts with that filter, operators replace the list.
                    if (!good) {
                        proposals.clear();
                        proposals.addAll(collectAllOperators());
                    }
                    return;
                }
            } else if (p.token.getPriority() == OperationPriorities.EQUATION) {
                collectEquations();
            } else if (p.token.isOperator()) {
                proposals.addAll(collectAllOperators());
            } else if (p.token == Tokens.TEXT) {
                collectTextProposals();
            } else if (isWhiteSpace(current)
                    && (p.token == Tokens.BRACKET_CLOSE || p.token == Tokens.FILTER_CLOSE)) {
                proposals.addAll(collectAllOperators());
            }
        } else if (p.token == Tokens.FUNCTION) {
            // Inside a function name, the caret position relative to the name's end picks
            // categories, types or members.
            Function fkt = (Function) p.data;
            // Filter and condition functions take a category right after their name.
            if ((fkt instanceof FilterFunction && caret == fkt.getName()
                    .length())
                    || (fkt instanceof ConditionFunction && caret == fkt
                            .getName().length())) {
                collectCategories();
            } else if (fkt != null
                    && (caret != fkt.getName().length() || fkt.token.hasParameters)) {
                if (td == null
                        || ((fkt instanceof AllElementsFunction && caret == fkt
                                .getName().length()))
                        || (fkt instanceof LineLevelBelowFunction && caret == fkt
                                .getName().length())) {
                    // Functions are added to the types only when the caret is not at the end of
                    // p's text.
                    collectTypes(caret != p.text.length());
                } else {
                    collectVarsPropsAndFunctions(td);
                }
            }
        } else if (p.token == Tokens.CATEGORY) {
            // Inside a category name, categories are proposed again.
            collectCategories();
        } else if (p.token.getPriority() == OperationPriorities.EQUATION
                && current == p) {
            // Inside the equation operator itself, the other equation operators are offered.
            collectEquations();
        } else if (p.token == Tokens.NAME
                || (p.token == Tokens.DOT && caret == 1)
                || (p.token == Tokens.FILTER_OPEN && caret == 1)
                || (p.token == Tokens.BRACKET_OPEN && caret == 1)
                || (p.token == Tokens.RANGE && caret == 1)
                || p.token.isOperator() || p.token == Tokens.ERROR) {
            // In the middle of the rule, operand positions get members of td, unless the segment
            // names a type.
            if (td != null
                    && !(p.data != null && p.data.isTypeSegment())) {
                if (p.token.isOperator()) {
                    proposals.add(new NavRuleProposal("\"\"")); //$NON-NLS-1$
                }
                collectVarsPropsAndFunctions(td);
            } else {
                // Functions are included only when no type is known.
                collectTypes(td == null);
            }
        } else if (current.token.isOperator() && caret == 0
                && p.token != Tokens.RANGE) {
            // The caret at the start of an operator offers replacing it with another operator.
            proposals.addAll(collectAllOperators());
        } else if (current.token == Tokens.TEXT
                || current.token == Tokens.NUMBER
                || current.token == Tokens.DECIMAL) {
            // Inside a literal, values of the property being compared are proposed.
            collectTextProposals();
        }
    }

    /**
     * Adjust the positions of current and p (and caret)
     */
    private boolean adjustPartition(RulePartition partition, int caret) {
        // False stops calculateProposals before any proposal is collected.
        if (partitions == null || partitions.isEmpty()) {
            return false;
        }
        this.caret = caret;

        // Finds the last non-whitespace partition, stopping at index 0 even if that one is
        // whitespace.
        int pos = partitions.size() - 1;
        RulePartition last = partitions.get(pos);
        while (last != null && pos > 0 && isWhiteSpace(last)) {
            last = partitions.get(--pos);
        }

        // With the caret at a partition's end, the following partition becomes the target at caret
        // 0. A name or function at the very end of the rule stays put so it can still be
        // completed.
        if (partition.text.length() == caret
                && (last != partition || (partition.token != Tokens.NAME && partition.token != Tokens.FUNCTION))) {
            int index = partitions.indexOf(partition);
            if (index >= 0 && index < partitions.size() - 1) {
                partition = partitions.get(index + 1);
                // Brackets and a filter close keep the original partition, and caret keeps its
                // value.
                if (partition.token == Tokens.BRACKET_OPEN
                        || partition.token == Tokens.BRACKET_CLOSE
                        || partition.token == Tokens.FILTER_CLOSE) {
                    partition = partitions.get(index);
                } else {
                    this.caret = 0;
                }
            }
        }

        // This test reads the caret argument as passed in, so a move in the step above does not
        // trigger it; a closing bracket at caret 0 shifts to the end of the partition before it.
        if ((partition.token == Tokens.BRACKET_CLOSE || partition.token == Tokens.FILTER_CLOSE)
                && caret == 0) {
            int index = partitions.indexOf(partition);
            if (index > 0) {
                partition = partitions.get(index - 1);
                this.caret = partition.text.length();
            }
        }

        // Both start at the same partition; only p is then walked back over whitespace.
        p = partition;
        current = partition;

        pos = partitions.indexOf(p);
        while (p != null && pos > 0 && isWhiteSpace(p)) {
            p = partitions.get(--pos);
        }

        // Example: partitions NAME "a" and WS " " with caret 1 in the space give last = "a",
        // current = the space and p = "a", so isLast is true.
        isLast = last == p;
        return true;
    }

    /**
     * Finds the partition through indexOf, so it relies on RulePartition's equals; null for the
     * first partition or one not in the list.
     */
    private RulePartition getPreviousPartition(RulePartition partition) {
        int index = partitions.indexOf(partition);
        if (index > 0) {
            return partitions.get(index - 1);
        }
        return null;
    }

    /**
     * Get the next partition in the list of partitions
     */
    private RulePartition getNextPartition(RulePartition partition) {
        // Matches by identity and returns the element after it; null when the partition is last or
        // absent.
        boolean found = false;
        for (RulePartition part : partitions) {
            if (found) {
                return part;
            }
            if (part == partition) {
                found = true;
            }
        }
        return null;
    }

    /**
     * Both spaces and newlines count; null is not whitespace.
     */
    private boolean isWhiteSpace(RulePartition p) {
        if (p != null && (p.token == Tokens.WS || p.token == Tokens.NL)) {
            return true;
        }
        return false;
    }

    /**
     * Add types which may be used as iniial expression (preceeding '.')
     * 
     * @param withFunctions
     *            - true -> include some functions
     */
    private void collectTypes(boolean withFunctions) {
        // Only user types that pass the show-permission check are offered.
        for (TypeDefinition td : ctx.getMmm().getUserTypes()) {
            if (EditabilityTester.checkTypeShowPermission(td)) {
                proposals.add(new NavRuleProposal(td));
            }
        }
        // Sorts the whole list, including anything added before, so the four functions appended
        // next always stay after the types.
        Collections.sort(proposals);
        if (withFunctions) {
            proposals.add(new NavRuleProposal(Functions.ALL_ELEMENTS));
            proposals.add(new NavRuleProposal(Functions.ASCENDING));
            proposals.add(new NavRuleProposal(Functions.DESCENDING));
            proposals.add(new NavRuleProposal(Functions.SINGLE));
        }
    }

    /**
     * Add all property names, context variables and functions
     * 
     * @param type
     *            - The related class/type - may be null
     */
    private void collectVarsPropsAndFunctions(TypeDefinition type) {

        // Properties and variables exist only for non-base types; base types still get functions
        // below.
        if (type != null && !type.isBaseType()) {

            List<NavRuleProposal> relations = new ArrayList<NavRuleProposal>();
            List<NavRuleProposal> baseProps = new ArrayList<NavRuleProposal>();

            // Visible properties are split by their own type: base-typed values go after
            // relations.
            for (PropertyDefinition pd : type.getPropDefs()) {
                if (EditabilityTester.checkPropertyShowPermission(pd)) {

                    if (pd.getType().isBaseType()) {
                        baseProps.add(new NavRuleProposal(pd));
                    } else {
                        relations.add(new NavRuleProposal(pd));
                    }
                }
            }

            List<NavRuleProposal> variables = new ArrayList<NavRuleProposal>();
            Set<String> names = new HashSet<>();
            // Variables are deduplicated by name, and the first definition returned by the context
            // wins.
            for (VariableDefinition variable : ctx.getAllVariables()) {
                if (!names.contains(variable.name)) {
                    names.add(variable.name);
                    variables.add(new NavRuleProposal(variable));
                }
            }

            // Each group is sorted separately, giving the order variables, relations, base
            // properties, then functions.
            Collections.sort(variables);
            proposals.addAll(variables);

            Collections.sort(relations);
            proposals.addAll(relations);

            Collections.sort(baseProps);
            proposals.addAll(baseProps);
        }

        if (type != null)
        {
            List<NavRuleProposal> functions = new ArrayList<NavRuleProposal>();
            for (Functions fkt : Functions.values()) {
                // A function whose text is already fully typed in current, with the caret at its
                // end, is left out.
                if (current.token != Tokens.FUNCTION
                        || !current.text.equals(fkt.getPartitionText())
                        || caret != fkt.getPartitionText().length()) {
                    functions.add(new NavRuleProposal(fkt));
                }
            }
            Collections.sort(functions);
            proposals.addAll(functions);
        }
    }

    /**
     * Add all category names, pre defined with the filter function
     */
    private void collectCategories() {
        // Entries are cast to FilterCategory; the reverse loop order does not matter because the
        // whole list is sorted afterwards.
        Object[] cats = ctx.getPFilterMgr().getCategoryNames();
        for (int i = cats.length - 1; i >= 0; i--) {
            FilterCategory cat = (FilterCategory) cats[i];
            proposals.add(new NavRuleProposal(cat));
        }
        Collections.sort(proposals);
    }

    /**
     * Add all available equation operators
     */
    private void collectEquations() {
        // Added in the order getEquationTokens returns them, without sorting.
        for (Tokens token : Tokens.getEquationTokens())
            proposals.add(new NavRuleProposal(token));
    }

    private List<MenuElement> collectAllOperators() {
        // Lazy creation of the shared cache; later calls reuse the same entries.
        if (operatorProposals == null) {
            operatorProposals = new ArrayList<MenuElement>();
            for (Tokens token : Tokens.getAllOperators()) {
                operatorProposals.add(new NavRuleProposal(token));
            }
        }
        return operatorProposals;
    }

    /**
     * Get all text values from the model, related to the current property
     */
    private void collectTextProposals() {
        PropertyDefinition pd;
        // Values are offered only when p's proposal base is a navigation segment that ends in a
        // property.
        if (p.proposalBase == null
                || (!(p.proposalBase.data instanceof NavigationSegment))
                || (pd = ((NavigationSegment) p.proposalBase.data)
                        .getResultingPropDef()) == null) {
            // no proposals for following values
            return;
        }

        // All values of that property, gathered by the evaluator across the model.
        Set<IElement> values = Evaluator.getAllValues(pd, ctx);
        List<IElement> sorted = new ArrayList<IElement>();
        sorted.addAll(values);
        try {
            // A NullPointerException from comparing values is swallowed, so the values are still
            // offered, just without a guaranteed order.
            Collections.sort(sorted);
        } catch (NullPointerException e) {
            // Nothing to do here
        }

        for (IElement value : sorted) {
            if (value != null) {
                NavRuleProposal proposal;
                // Base-typed values get a label from the property's formatter; element values
                // build their own label.
                if (pd.getType().isBaseType()) {
                    String label = FormatterFactory.getFormatter(pd).format(
                            value);
                    proposal = new NavRuleProposal(value, label);
                } else {
                    proposal = new NavRuleProposal(value);
                }
                proposals.add(proposal);
            }
        }
    }

    @Override
    public List<MenuElement> getFilteredProposals(String filter) {

        // The filter argument is ignored and rebuilt from the text before the caret.
        List<MenuElement> results = new ArrayList<MenuElement>();

        if (current == null) {
            return results;
        }

        try {
            // A caret outside current's text makes substring throw, and the result is then empty.
            filter = current.text.substring(0, caret);
        } catch (Exception e) {
            return results;
        }
        // After a name followed by whitespace, or at caret 0 in whitespace, p's text joins the
        // filter.
        if (isWhiteSpace(current) && (p.token == Tokens.NAME || caret == 0)) {
            filter = p.text + filter;

            // Example: p "na" and caret 0 in a following space move current to p with caret 2,
            // which processProposal then uses.
            if (p.token == Tokens.NAME && caret == 0) {
                current = p;
                caret = filter.length();
            }
        } else {
            filter = filter.trim();
        }

        RulePartition ptn = p;

        String currentText = ptn.text;
        // Right after a dot, opening bracket, filter or function, or after an operator, nothing
        // needs filtering.
        if (proposals.isEmpty()) {
            // nothing to do here
        } else if ((caret == current.text.length() && (ptn.token == Tokens.DOT
                || ptn.token == Tokens.FILTER_OPEN
                || ptn.token == Tokens.BRACKET_OPEN || ptn.token == Tokens.FUNCTION))
                || (ptn.token.isOperator())) {
            results.addAll(proposals);
        } else if (ptn.token == Tokens.RANGE) {
            results.addAll(proposals);
        } else if (current != null && current.token == Tokens.TEXT) {
            // A lone opening quote shows everything; a closed literal shows nothing.
            if (filter.length() == 1) {
                results.addAll(proposals);
            } else if (!filter.isEmpty() && !filter.endsWith("\"")) { //$NON-NLS-1$
                // Drops the opening quote before the case-insensitive match.
                filter = filter.substring(1, filter.length()).toLowerCase();
                for (MenuElement proposal : proposals) {
                    if (proposal.getLabel().toLowerCase().startsWith(filter)) {
                        results.add(proposal);
                    }
                }
            }
            // Compared below with the sole result; "\"abc\"" and "\"abc" both give "abc", and "\""
            // gives an empty string.
            currentText = current.text.substring(
                    1,
                    current.text.length()
                            - (current.text.length() > 1
                                    && current.text.endsWith("\"") ? 1 : 0));
        } else if (current != null
                && (current.token == Tokens.NUMBER || current.token == Tokens.DECIMAL)) {
            // An empty number shows all values; otherwise labels are matched by prefix.
            if (filter.length() == 0) {
                results.addAll(proposals);
            } else {
                for (MenuElement proposal : proposals) {
                    if (proposal.getLabel().toLowerCase().startsWith(filter)) {
                        results.add(proposal);
                    }
                }
            }
            currentText = current.text;

        } else if (filter.isEmpty()
                && (ptn.token == Tokens.NAME || ptn.token == Tokens.EMPTY
                        || ptn.token == Tokens.FUNCTION
                        || ptn.token == Tokens.BRACKET_CLOSE
                        || ptn.token == Tokens.FILTER_CLOSE || (ptn.token
                            .isOperator() && (!isWhiteSpace(current) || caret > 0)))) {
            // An empty filter after a complete token shows everything; after an operator only if
            // the caret is inside it or past the first whitespace character.
            results.addAll(proposals);
        } else if (!filter.isEmpty()) {
            // Plain case-insensitive prefix match on the label.
            for (MenuElement proposal : proposals) {
                if (proposal.getLabel().toLowerCase()
                        .startsWith(filter.toLowerCase())) {
                    results.add(proposal);
                }
            }
        }

        // A single proposal equal to what is already typed is dropped; typing "name" with only
        // "name" left gives an empty list.
        if (results.size() == 1
                && currentText.equalsIgnoreCase(((NavRuleProposal) results
                        .get(0)).text.trim())) {
            results.clear();
        }
        if (results.isEmpty()) {
            // A single space after a name with no match offers the shared operator list itself.
            if (p.token == Tokens.NAME && isWhiteSpace(current) && caret == 1) {
                results = collectAllOperators();
            } else if (p.token.isOperator()) {
                // After an operator with nothing or another operator next, the list is rebuilt as
                // types or members and shown unfiltered.
                RulePartition next = getNextPartition(current);
                if (next == null || next.token.isOperator()) {
                    proposals.clear();
                    if (td == null) {
                        collectTypes(true);
                    } else {
                        collectVarsPropsAndFunctions(td);
                    }
                    results.addAll(proposals);
                }
            }
        }
        return results;
    }

    @Override
    public int processProposal(MenuElement selectedProposal) {
        // sb collects the new full text; pos becomes the caret offset after the inserted proposal.
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        boolean found = false;
        NavRuleProposal proposal = (NavRuleProposal) selectedProposal;

        if (partitions != null) {
            // A proposal is never inserted into a dot or opening filter; it goes to the start of
            // the next partition or the end of the previous one.
            if (current.token == Tokens.DOT
                    || current.token == Tokens.FILTER_OPEN) {
                if (caret > 0) {
                    RulePartition nxt = getNextPartition(current);
                    if (nxt != null) {
                        current = nxt;
                        caret = 0;
                    }
                } else {
                    RulePartition prev = getPreviousPartition(current);
                    if (prev != null) {
                        current = prev;
                        caret = prev.text.length();
                    }
                }
            }

            // Partitions before current add to pos; all others are copied verbatim, so only
            // current's text can change.
            for (int partCntr = 0; partCntr < partitions.size(); partCntr++) {
                RulePartition x = partitions.get(partCntr);
                String text = x.text;
                if (x != current) {
                    if (!found) {
                        pos += text.length();
                    }
                    sb.append(text);
                } else {
                    // Whitespace is kept and the insertion goes after it.
                    if (x.token == Tokens.WS) {
                        sb.append(text);
                        pos += text.length();
                    }
                    String txt = proposal.text;
                    // Text proposals are quoted; the empty literal is already quoted, and pos
                    // steps back so the caret lands between the quotes.
                    if (proposal.token == Tokens.TEXT) {
                        if (txt.equals("\"\"")) {
                            pos--;
                        } else {
                            txt = "\"" + txt + "\"";
                        }
                    }
                    boolean textAdded = false;
                    // In these cases current's text is kept and the proposal follows it; otherwise
                    // the proposal replaces it, as "na" becomes "name".
                    if ((x.token == Tokens.FUNCTION && x.text.length() == caret)
                            || (isLast
                                    && caret == text.length()
                                    && !txt.toLowerCase().startsWith(
                                            text.toLowerCase()))
                            || x.token == Tokens.BRACKET_OPEN
                            || (x.token.isOperator() && caret == current.text
                                    .length())) {
                        // A proposal such as "is not" after "is" and a space replaces both,
                        // removing their text from sb and pos.
                        if (isLast && x.token == Tokens.WS) {
                            RulePartition prev = partCntr > 0 ? partitions
                                    .get(partCntr - 1) : null;
                            if (prev != null) {
                                String txt2 = prev.text;

                                if (txt.startsWith(txt2 + " ")) {
                                    sb.setLength(sb.length() - text.length() - txt2.length());
                                    pos -= text.length() + txt2.length();
                                }
                            }
                        } else {
                            pos += text.length();
                            sb.append(text);
                        }
                        textAdded = true;
                    } else if (x.token == Tokens.RANGE) {
                        // The range's own text is not copied; one dot goes before the proposal.
                        pos++;
                        sb.append(".");
                    }

                    // After an operator, a space separates the inserted text unless a kept text
                    // already starts with one.
                    if (p.token != Tokens.WS && p.token.isOperator()
                            && p.token != Tokens.RANGE
                            && !(text.startsWith(" ") && textAdded)) {
                        sb.append(" ");
                        pos++;
                    }
                    pos += txt.length();
                    sb.append(txt);

                    // A space goes after an inserted operator, or before a following operator that
                    // has none. pos moves past it only for operators.
                    RulePartition ptn = getNextPartition(current);
                    if ((proposal.token.isOperator())
                            || (ptn != null && ptn.token.isOperator())) {
                        if (ptn == null || !ptn.text.startsWith(" ")) {
                            sb.append(" ");
                        }
                        if (proposal.token.isOperator()) {
                            pos++;
                        }
                    }

                    if (x.token == Tokens.RANGE) {
                        // With the caret between the range's two characters, a second dot follows
                        // the proposal.
                        if (caret == 1) {
                            sb.append(".");
                        }
                    } else if (proposal.token.isOperand()
                            && x.token.isOperator() && caret == 0 && !isLast) {
                        // An operand inserted at the start of an operator is followed by a space
                        // and the operator's text.
                        sb.append(new StringBuilder(" ").append(text));
                    }

                    // A name chosen inside a function is chained in front of the rest of the
                    // function text with a dot.
                    if (current != null && current.token == Tokens.FUNCTION
                            && proposal.token == Tokens.NAME
                            && caret < text.length()) {
                        if (caret > 0) {
                            text = text.substring(caret);
                        }
                        sb.append(new StringBuilder(".").append(text));
                    }

                    if (current != null && proposal.token == Tokens.FUNCTION
                            && (current.token == Tokens.NAME)
                            && current.error == null) {
                        boolean doit = false;
                        // The name's text after the caret is kept only when it equals one of the
                        // proposals.
                        if (caret > 0 && caret <= text.length()) {
                            text = text.substring(caret);
                            for (MenuElement prop : proposals) {
                                if (((NavRuleProposal) prop).text.equals(text)) {
                                    doit = true;
                                    break;
                                }
                            }
                        }
                        if (doit) {
                            pos += text.length();
                            sb.append(text);
                        }
                    }

                    // A function gets a closing parenthesis unless one already follows. The caret
                    // stays before it when the function takes parameters.
                    if (proposal.token == Tokens.FUNCTION
                            && current.token != Tokens.FUNCTION
                            && (partCntr + 1 >= partitions.size() || partitions
                                    .get(partCntr + 1).token != Tokens.BRACKET_CLOSE)) {
                        sb.append(")");
                        if (proposal.function != null
                                && !proposal.function.hasParameters) {
                            pos++;
                        }
                    }
                    // Closing brackets and filters are appended after the inserted text.
                    if (x.token == Tokens.FILTER_CLOSE
                            || x.token == Tokens.BRACKET_CLOSE) {
                        sb.append(text);
                    }
                    // Stops later partitions from adding to pos.
                    found = true;
                }
            }
        }
        // With no partitions the builder stays empty, so the text becomes empty and 0 is returned.
        mgr.setText(sb.toString());
        return pos;
    }

    @Override
    public Object getSelectedElement() {
        // Text of the caret partition, or null before any calculation.
        return current != null ? current.text : null;
    }

    @Override
    public Map<String, RGB> getColorMap() {
        // Colors come from the manager, not from this class.
        return mgr.getPartitionColorMap();
    }

}
