/*
 * Tests RuleAnalyser's dependency checks on parsed rule paths. containsType and containsProperty
 * look inside bracket filters, and containsVariable and containsProperty follow variables nested
 * in other variables. containsProperty on an if() condition also depends on the element list
 * passed in. Variables are registered first and parsed together, because one of them refers to
 * another.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EnvHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** Finds the types, variables and properties a rule depends on, through filters, variables and if() conditions. */
public class TestRuleAnalyser {

	/**
	 * Passed as the element list when the check should not be restricted to particular elements.
	 */
	private static final List<TypedElement> NONE = Collections.emptyList();

	/**
	 * Registers a T2 variable without parsing it; the caller parses once all variables exist,
	 * since "names" refers to "big".
	 */
	private static VariableDefinition variable(EvaluationContext ctx, String name, String path) {
		VariableDefinition var = new VariableDefinition();
		var.name = name;
		var.type = "T2";
		var.path = path;
		ctx.validationCtx.addVariable(var);
		return var;
	}

	@Test
	public void testContains() {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		IOperand path = EnvHelper.createValidPath(ctx, "T1[rel13_rm.pdi3 > 5]");
		// The filter navigates rel13_rm to T3, so T3 counts as contained and T2, which the rule
		// never reaches, does not.
		Assert.assertTrue(RuleAnalyser.containsType(path, ElementHelper.td3, ctx));
		Assert.assertFalse(RuleAnalyser.containsType(path, ElementHelper.td2, ctx));
		Assert.assertTrue(RuleAnalyser.containsProperty(path, ElementHelper.pdi3, NONE, ctx));

		VariableDefinition big = variable(ctx, "big", "T2[pdi2 > 4]");
		VariableDefinition all = variable(ctx, "all", "T2");
		// "names" is built on "big", so analysing names must follow big into its path.
		variable(ctx, "names", "big.pds2");
		ctx.validationCtx.parseAllVariables();
		path = EnvHelper.createValidPath(ctx, "names");
		Assert.assertTrue(RuleAnalyser.containsVariable(path, big, ctx));
		// "all" is defined but not used by names, so it is not contained.
		Assert.assertFalse(RuleAnalyser.containsVariable(path, all, ctx));
		// pdi2 is reached through the filter inside big, while pdi3 appears nowhere in the chain.
		Assert.assertTrue(RuleAnalyser.containsProperty(path, ElementHelper.pdi2, NONE, ctx));
		Assert.assertFalse(RuleAnalyser.containsProperty(path, ElementHelper.pdi3, NONE, ctx));
	}

	@Test
	public void testContainsPropertyInIf() {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		IOperand path = EnvHelper.createValidPath(ctx, ElementHelper.td1, "if(rel13_rm.pdi3 = 10, \"yes\", \"no\")");
		// The same condition is found when tei3_1 is among the elements passed but not with tei3_2
		// alone, so the answer depends on that list.
		Assert.assertTrue(RuleAnalyser.containsProperty(path, ElementHelper.rel13_rm, Arrays.asList(ElementHelper.tei3_2, ElementHelper.tei3_1), ctx));
		Assert.assertFalse(RuleAnalyser.containsProperty(path, ElementHelper.rel13_rm, Arrays.asList(ElementHelper.tei3_2), ctx));
	}
}
