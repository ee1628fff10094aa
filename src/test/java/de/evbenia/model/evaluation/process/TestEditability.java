/*
 * Builds a meta model with types Edit and Related joined by a to-many property pair that name each
 * other as reverse, plus an integer property pdi1 on Edit, inside a prepared test environment. It
 * then checks EditabilityTester.testLineRuleEditability: a null path or an empty navigation
 * segment yields InvalidPath, while paths over Edit, with or without the ascending(pdi1) step,
 * report type 6.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.environment.Environment;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test {@link EditabilityTester}
 */
public class TestEditability {
	
	/**
	 * Test {@link EditabilityTester#testLineRuleEditability(IOperand)}
	 * @throws Exception 
	 */
	@Test
	public void testSetElementValue() throws Exception {
		/**
		 * Prepare Testbed
		 */
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelHistoryManager hist = new ModelHistoryManager();
		// The history manager is registered in the environment before the editor is initialized
		// from it.
		env.addComponent(hist);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition td1 = new TypeDefinition(); td1.setName("Edit");
		TypeDefinition td2 = new TypeDefinition(); td2.setName("Related");

		mm.addType(td1); mm.addType(td2);

		PropertyDefinition hrel = new PropertyDefinition(td1, "hrel", td2);
		PropertyDefinition rrel = new PropertyDefinition(td2, "rrel", td1);
		// Each side names the other as reverse, and both are to-many.
		hrel.reverse = rrel; rrel.reverse = hrel;
		hrel.setToMany(true); rrel.setToMany(true);

		td1.id = 1; td2.id = 2;

		// The definition is not kept; the test relies on the constructor attaching it to td1 so
		// the ascending(pdi1) path can resolve it by name.
		new PropertyDefinition(td1, "pdi1", BaseTypeFactory.getIntegerType());

		/**
		 * Test
		 */
		EditabilityCheckResult result = EditabilityTester.testLineRuleEditability(null);
		Assert.assertEquals(EvaluationMessage.InvalidPath, result.error);

		result = EditabilityTester.testLineRuleEditability(new NavigationSegment(""));
		Assert.assertEquals(EvaluationMessage.InvalidPath, result.error);

		// Paths are built against the global variables context from the environment.
		IOperand path = EnvHelper.createValidPath(ctx, "Edit");
		result = EditabilityTester.testLineRuleEditability(path);
		Assert.assertEquals(6L, result.type);

		path = EnvHelper.createValidPath(ctx, "Edit.ascending(pdi1)");
		result = EditabilityTester.testLineRuleEditability(path);
		Assert.assertEquals(6L, result.type);
	}
	
}
