/*
 * Test support that builds an environment with the metamodel, kernel, element-editing and
 * variables managers, and turns rule strings into operands through the parser, failing the running
 * test when a rule does not parse cleanly. Call prepareTestEnvironment first, since the path
 * helpers need an EvaluationContext from that setup.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.environment.Environment;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import org.junit.Assert;

/**
 * Provides utility method for setting up the test environment.
 *
 * 
 */
public class EnvHelper{

	public static Environment prepareTestEnvironment(){
		Environment env= TestEnvironment.getInstance();
		MetaModelManager mmm = new MetaModelManager();
		env.addComponent(mmm);
		ModelKernelManager mgr= new ModelKernelManager();
		env.addComponent(mgr);
		ElementEditingManager eMgr= new ElementEditingManager();
		env.addComponent(eMgr);
		VariablesManager vMgr= new VariablesManager();
		env.addComponent(vMgr);
		
		// All four components are registered before any is initialized, so each initialize call
		// receives an environment that already holds every component.
		mmm.initialize(env);
		mgr.initialize(env);
		eMgr.initialize(env);
		vMgr.initialize(env);
		
		return env;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param rule
	 * @return {@link IOperand} of evaluates to without errors
	 */
	public static IOperand createValidPath(EvaluationContext ctx, String rule){
		// Passes a null base type on to the parser.
		return createValidPath(ctx, null, rule);
	}
	
	/**
	 * 
	 * @param ctx
	 * @param base 
	 * @param rule
	 * @return {@link IOperand} of evaluates to without errors
	 */
	public static IOperand createValidPath(EvaluationContext ctx, TypeDefinition base, String rule){
		ParsedRule pRule = createParsedRule(ctx, base, rule);
		// Errors are checked before the operand, so a rule with errors reports its error list
		// rather than the missing-operand message.
		if(!pRule.errors.isEmpty())
			Assert.fail("Rule has error: "+rule+": "+pRule.errors);
		if(pRule.path==null)
			Assert.fail("Could not create operand for: "+rule);
		return pRule.path;
	}

	public static ParsedRule createParsedRule(EvaluationContext ctx,
			TypeDefinition base, String rule) {
		// The parser validates against the context's validation context and the optional base
		// type.
		Parser p= new Parser(ctx.validationCtx,base);
		return p.parseAndTest(rule);
	}
}
