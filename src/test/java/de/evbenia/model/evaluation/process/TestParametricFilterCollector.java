/*
 * Tests that ParametricFilterCollector, fed a supplier of rule paths, finds the filter categories
 * those paths use through filter(Cat1) or condition(Cat1) and lists the groups offered for each.
 * It also checks that applying a group changes what the same path evaluates to. prepare() builds a
 * fresh global context and registers two Cat1 groups, and it must run before a path naming Cat1 is
 * created. The fields big, small and global are shared between prepare() and the tests. The
 * free-text test skips prepare() because it needs no filter groups.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.filters.process.ParametricFiltersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** Collects the filter groups a rule with filter(Cat1) or condition(Cat1) offers, and applies the chosen one. */
public class TestParametricFilterCollector {

	/**
	 * The same instance is used both to file the groups in the manager and in valueApplied, so
	 * both refer to one category.
	 */
	private final FilterCategory category = new FilterCategory("Cat1");
	/**
	 * Set by prepare(); they are added big first, and the map string in testCollectAndApplyFilter
	 * expects that order.
	 */
	private NamedFilterGroup big, small;
	private EvaluationContext global;

	/** Registers the filters manager with category Cat1: groups "big" (T2: pdi2 > 4) and "small" (T2: pdi2 < 3). */
	private void prepare() {
		// Each call builds a new global context, so no group or selection carries over between
		// tests.
		global = ElementHelper.prepareGlobalContext();
		Environment env = global.validationCtx.env;
		ParametricFiltersManager pMgr = new ParametricFiltersManager();
		// The manager is registered as a component and then initialized with the environment; the
		// groups are added only after that.
		env.addComponent(pMgr);
		pMgr.initialize(env);
		big = group(pMgr, "big", "pdi2 > 4");
		small = group(pMgr, "small", "pdi2 < 3");
	}

	/**
	 * Builds a group with one TypeFilter on type T2 whose path is the given condition and appends
	 * it to the Cat1 list. Call order sets the group order the collector reports.
	 */
	private NamedFilterGroup group(ParametricFiltersManager pMgr, String name, String path) {
		NamedFilterGroup group = new NamedFilterGroup();
		group.name = name;
		TypeFilter filter = new TypeFilter();
		filter.type = "T2";
		filter.path = path;
		group.typeFilters.add(filter);
		pMgr.filters.getList(category).add(group);
		return group;
	}

	/**
	 * Evaluates the path from no start element and collects the element values in result order.
	 */
	private List<Object> values(IOperand path, EvaluationContext ctx) throws EvaluationException {
		List<Object> values = new ArrayList<>();
		for (IElement e : Evaluator.evaluateElement(null, path, ctx))
			values.add(e.getValue());
		return values;
	}

	@Test
	public void testCollectAndApplyFilter() throws EvaluationException {
		prepare();
		// The rule uses Cat1 through filter(), so it is created only after prepare() has
		// registered that category.
		IOperand path = EnvHelper.createValidPath(global, "T2.filter(Cat1).pdi2");
		EvaluationContext ctx = new EvaluationContext(global, global.validationCtx);
		// The supplier hands the collector exactly one path; initialize scans it for parametric
		// categories.
		ParametricFilterCollector collector = new ParametricFilterCollector(() -> Collections.singletonList(path));
		collector.initialize(ctx);

		// Before any choice, Cat1 offers both groups in registration order.
		Assert.assertEquals("{Cat1=[" + big + ", " + small + "]}", collector.getParameterValueMap(true).toString());
		// No group has been chosen yet, so not everything is selected; after valueApplied the same
		// call returns true.
		Assert.assertFalse(collector.isEverythingSelected(false));
		collector.valueApplied(category, big);
		Assert.assertTrue(collector.isEverythingSelected(false));
		// The category string names the applied group.
		Assert.assertEquals("big", collector.getParametricCategoryString());
		// With "big" applied, only T2 elements with pdi2 > 4 remain, and the test data gives 5, 7
		// and 10.
		Assert.assertEquals("[5, 7, 10]", values(path, ctx).toString());
	}

	@Test
	public void testConditionInFilter() throws EvaluationException {
		prepare();
		// condition(Cat1) inside a bracket filter is found as a category just like filter(Cat1).
		IOperand path = EnvHelper.createValidPath(global, "T2[condition(Cat1)].pdi2");
		EvaluationContext ctx = new EvaluationContext(global, global.validationCtx);
		ParametricFilterCollector collector = new ParametricFilterCollector(() -> Collections.singletonList(path));
		collector.initialize(ctx);

		Assert.assertEquals("[Cat1]", collector.getParameterValueMap(false).keySet().toString());
		collector.valueApplied(category, big);
		// The bracket form filters the same way as filter(), so the result matches the first test.
		Assert.assertEquals("[5, 7, 10]", values(path, ctx).toString());
	}

	@Test
	public void testFreeTextInputWithoutValueList() throws EvaluationException {
		// No filters manager is registered here; the rule only uses input().
		global = ElementHelper.prepareGlobalContext();
		IOperand path = EnvHelper.createValidPath(global, "T2[pds2 = input(\"Title\")].pdi2");
		ParametricFilterCollector collector = new ParametricFilterCollector(() -> Collections.singletonList(path));
		collector.initialize(new EvaluationContext(global, global.validationCtx));

		// An input() without a value list needs no choice, so the collector reports everything
		// selected right after initialize.
		Assert.assertTrue(collector.isEverythingSelected(false));
	}
}
