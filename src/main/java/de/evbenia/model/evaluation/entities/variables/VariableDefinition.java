/*
 * Holds one named variable's parsed rule and answers its path, base type, resulting type and
 * property definition by asking that rule, each null while no rule is set. Validity is checked
 * through the rule's path operand and cached, with a flag that stops the check from re-entering
 * itself.
 */
package de.evbenia.model.evaluation.entities.variables;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

/**
 * Internal variable representation; it encapsulates the parsed rule
 * of the variable and has some additional logic.
 */
public class VariableDefinition {
    public int id;
    public String name = ""; //$NON-NLS-1$
    public String type = ""; //$NON-NLS-1$
    public String path = ""; //$NON-NLS-1$
    
    private ParsedRule rule;
    public TypeDefinition td;
    public boolean validating;
    private boolean testedValid;

    public TypeDefinition expectedType;

    /**
     * Returns true at once while a check is already running, so a path that leads back to this
     * variable does not recurse forever; only a successful result is cached, so an invalid
     * variable is checked again on each call.
     */
    public boolean isValid() {
        if (validating || testedValid) { return true; }
        IOperand op = getCorrectPath();
        if (op == null) { return false; }
        validating = true;
        if (op.isValid()) { testedValid = true; }
        validating = false;
        return testedValid;
    }

    public ParsedRule getRule() { return rule; }
    /**
     * Clears the cached result so the new rule is validated afresh.
     */
    public void setRule(ParsedRule rule) { testedValid = false; this.rule = rule; }

    public IOperand getCorrectPath() {
        return rule != null ? rule.getCorrectPath() : null;
    }

    public TypeDefinition getBaseType() {
        return rule != null ? rule.getBaseType() : null;
    }

    public TypeDefinition getResultingType() {
        // An expected type, when set, overrides the type the rule computes.
        return expectedType != null ? expectedType : rule != null ? rule.getResultingType() : null;
    }

    public PropertyDefinition getResultingPropDef() {
        return rule != null ? rule.getResultingPropDef() : null;
    }

    @Override public String toString() {
        return new StringBuilder("Var: ").append(name)
                                .append("={").append(type).append(".}").append(path).toString();
    }
}
