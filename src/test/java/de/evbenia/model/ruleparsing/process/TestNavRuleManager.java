/*
 * Tests NavRuleManager as the rule editor sees it, using a fresh global context per test. It
 * covers partition colours for names and the error for an unknown name. It also checks that saved
 * text is reformatted only when the rule is free of errors, and that brackets and quotes are
 * closed by smart insert. Further cases check that a rule registered with setInitialText follows
 * renames made through updatePaths. The proposal manager's name, function and value proposals are
 * checked too, including the caret offset each accepted proposal returns.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.activities.MenuElement;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.text.managed.IProposalManager;
import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** Tests the rule editor support of NavRuleManager: colouring, errors, pretty-print, smart insert, rename re-sync and proposals. */
public class TestNavRuleManager {

	/**
	 * Rebuilt by setUp before each test, so variables and renames don't leak between tests.
	 */
	private EvaluationContext ctx;

	@Before
	public void setUp() {
		ctx = ElementHelper.prepareGlobalContext();
	}

	@After
	public void tearDown() {
		// Removes the listener testProposals registers with this test as owner, so its veto does
		// not affect later tests.
		Notifier.removeListener(this);
	}

	@Test
	public void testEditRule() {
		VariableDefinition var = new VariableDefinition();
		var.name = "aVar";
		var.type = "T2";
		var.path = "T2";
		// The variable is added and parsed before the manager is built, so aVar resolves and is
		// coloured as a variable.
		ctx.validationCtx.addVariable(var);
		ctx.validationCtx.parseAllVariables();
		NavRuleManager mgr = new NavRuleManager(ElementHelper.td1, ctx.validationCtx);

		// Mixes a type, a relation, two properties, a variable and the unknown name xx.
		mgr.setText("T1.rel12_so.pdi2+aVar.pdi2+xx");
		List<String> colors = new ArrayList<>();
		for (RulePartition p : mgr.getPartitions())
			if (p.token == Tokens.NAME)
				colors.add(p.colorName);
		// Only NAME partitions are collected; xx still gets the TYPE colour although it is
		// reported as an error.
		Assert.assertEquals("[TYPE, RELATION, PROPERTY, VARIABLE, PROPERTY, TYPE]", colors.toString());
		List<RulePartition> errors = mgr.getParsedRule().errors;
		Assert.assertEquals(1, errors.size());
		Assert.assertEquals("xx", errors.get(0).text);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, errors.get(0).error);
		// While the rule has an error the saved text is kept exactly as typed.
		Assert.assertEquals("T1.rel12_so.pdi2+aVar.pdi2+xx", mgr.getTextForSave());

		mgr.setText("T1.rel12_so.pdi2+aVar.pdi2");
		Assert.assertTrue(mgr.getParsedRule().errors.isEmpty());
		// Without errors the saved text is pretty-printed, with spaces around the operator.
		Assert.assertEquals("T1.rel12_so.pdi2 + aVar.pdi2", mgr.getTextForSave());

		// Typing "(" after "sum" at offset 3 returns "()", closing the bracket, and the text
		// becomes "sum()".
		Assert.assertEquals("()", mgr.insert("sum", 3, "("));
		Assert.assertEquals("sum()", mgr.getText());
		// Typing ")" just before an existing ")" inserts nothing.
		Assert.assertEquals("", mgr.insert("sum()", 4, ")"));
		// A quote typed at the end of "pds1 = " is closed as well.
		Assert.assertEquals("\"\"", mgr.insert("pds1 = ", 7, "\""));
		Assert.assertEquals("pds1 = \"\"", mgr.getText());
	}

	@Test
	public void testRenameResync() {
		NavRuleManager mgr = new NavRuleManager(ElementHelper.td1, ctx.validationCtx);
		// setInitialText is used here so that the rule is re-synced when paths change.
		mgr.setInitialText("rel12_so.pdi2 + 1");
		// Rules are activated before each rename, and updatePaths then rewrites the text with the
		// new relation name.
		ctx.validationCtx.activateRules();
		ElementHelper.rel12_so.setName("rel");
		ctx.validationCtx.updatePaths();
		Assert.assertEquals("rel.pdi2 + 1", mgr.getText());
		ctx.validationCtx.activateRules();
		ElementHelper.rel12_so.setName("relation");
		ctx.validationCtx.updatePaths();
		Assert.assertEquals("a second rename is re-synced too", "relation.pdi2 + 1", mgr.getText());
	}

	@Test
	public void testProposals() {
		// The listener vetoes pdb2 by setting doit to false, so pdb2 must not show up among the
		// proposals.
		Notifier.addListener(new Listener(this, IAccessControlEvents.ABOUT_TO_SHOW_ELEMENT, 0) {
			@Override
			public void handleEvent(Notifier.Notification n) {
				if (n.data == ElementHelper.pdb2)
					n.doit = false;
			}
		});
		NavRuleManager mgr = new NavRuleManager(ElementHelper.td1, ctx.validationCtx);
		IProposalManager pm = mgr.getProposalManager();

		mgr.setText("rel12_so.pd");
		pm.calculateProposals(mgr.getPartitions().get(2), 2);
		List<MenuElement> list = pm.getFilteredProposals("pd");
		// The properties of the type reached through rel12_so, filtered by "pd", with the vetoed
		// pdb2 left out.
		Assert.assertEquals("[pde2, pdk2, pdd2, pdi2, pds2]", labels(list));
		// Accepting pdi2 returns 13, the length of "rel12_so.pdi2", so the caret lands after the
		// inserted name.
		Assert.assertEquals(13, pm.processProposal(list.get(3)));
		Assert.assertEquals("rel12_so.pdi2", mgr.getText());

		mgr.setText("pdi1 + su");
		pm.calculateProposals(mgr.getPartitions().get(4), 2);
		list = pm.getFilteredProposals("su");
		// Function proposals carry "()" in their label.
		Assert.assertEquals("[substring(), sum()]", labels(list));
		// "pdi1 + sum()" is 12 characters and 11 is returned, so the caret sits between the
		// brackets.
		Assert.assertEquals(11, pm.processProposal(list.get(1)));
		Assert.assertEquals("pdi1 + sum()", mgr.getText());
	}

	@Test
	public void testValueProposals() {
		NavRuleManager mgr = new NavRuleManager(ElementHelper.td1, ctx.validationCtx);
		IProposalManager pm = mgr.getProposalManager();
		mgr.setText("pds1 = \"s");
		pm.calculateProposals(mgr.getPartitions().get(4), 2);
		List<MenuElement> list = pm.getFilteredProposals("\"s");
		// Value proposals after an open quote list stored pds1 values starting with s.
		Assert.assertEquals("[string2, string3, string4, string5]", labels(list));
		// 'pds1 = "string4"' is 7 + 9 = 16 characters long, so the caret ends after the closing
		// quote.
		Assert.assertEquals(16, pm.processProposal(list.get(2)));
		Assert.assertEquals("pds1 = \"string4\"", mgr.getText());
	}

	/**
	 * Joins the proposal labels in list order for comparison as one string.
	 */
	private static String labels(List<MenuElement> list) {
		List<String> labels = new ArrayList<>();
		for (MenuElement e : list)
			labels.add(e.getLabel());
		return labels.toString();
	}
}
