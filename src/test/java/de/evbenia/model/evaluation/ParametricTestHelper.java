/*
 * JUnit helpers that build a fresh fixture with ElementHelper.prepareGlobalContext, unless a
 * context is passed in. They then either evaluate a path operand built by
 * EnvHelper.createValidPath, or parse a rule with Parser and compare its string forms against
 * expected text. Failures surface as JUnit assertion errors, and the error tests expect exact
 * messages and keys.
 */
package de.evbenia.model.evaluation;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ParametricTestHelper {

	/**
	 * Builds a new fixture on every call and evaluates from a null start element.
	 */
	public List<IElement> rightTest(String textToParse) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		return rightTest(ctx,null, textToParse);
	}

	public List<IElement> rightTest(EvaluationContext ctx, IElement element, String textToParse) {
		IOperand operand = EnvHelper.createValidPath(ctx, textToParse);
		try {
			return Evaluator.evaluateElement(element, operand, ctx);
		} catch (EvaluationException e) {
			// fail throws an AssertionError, so the return below is never reached.
			fail(e.getMessage());
			return null;
		}
	}
	
	@Deprecated
	public void toStringTest(String expected, String textToParse) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		IOperand operand = EnvHelper.createValidPath(ctx, textToParse);
		assertEquals(expected, operand.toString());
	}
	
	public void toIndentedStringTest(String rule, String analysed, String indented, String partitions) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		toIndentedStringTest(ctx, null, rule, analysed, indented, partitions);
	}
	
	public void toIndentedStringTest(TypeDefinition base, String rule, String analysed, String indented, String partitions) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		toIndentedStringTest(ctx, base, rule, analysed, indented, partitions);
	}
	
	public void toIndentedStringTest(EvaluationContext ctx, TypeDefinition base, String rule, String analysed, String indented, String partitions) {
		// base may be null, as the four-argument overload passes it.
		RuleChain chain = new Parser(ctx.validationCtx, base).scanAndParse(rule);
		// A rule that parses to no operation is compared as the text NO OPERATOR, so tests can
		// assert that outcome.
		String result = chain.operation != null ? chain.operation.getAnalyzed().toString() : "NO OPERATOR";
		// Checks run in the order analysed, partitions, indented, so a mismatch reports the first
		// of these that differs.
		assertEquals(analysed, result);
		List<RulePartition> partitionList = chain.getPartitionChain();
		assertEquals(partitions, partitionList.toString());
		assertEquals(indented, chain.toIndentedString());
	}
	
	public void errorStringTest(String rule, String txt, String indented, String partitions) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		// Parses without a base type and checks the partition chain and then the indented string,
		// with no analysed operation compared.
		RuleChain chain = new Parser(ctx.validationCtx, null).scanAndParse(rule);
		List<RulePartition> partitionList = chain.getPartitionChain();
		assertEquals(partitions, partitionList.toString());
		assertEquals(indented, chain.toIndentedString());
	}
	
	@Deprecated
	public void errorValidationTest(String textToParse, ValidationError... errorTexts) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		ParsedRule pRule = EnvHelper.createParsedRule(ctx, null, textToParse) ;
		assertTrue( "should return an error", pRule.hasErrors() );
		List<RulePartition> errors = pRule.errors;
			assertEquals("num of errors" , errorTexts.length, errors.size());
		for (int i = 0; i < errorTexts.length; i++) {
			// Errors must match in count and order; an expected ValidationError X is compared
			// against the key ValidationError.X.Text.
			assertEquals("ValidationError."+ errorTexts[i] +".Text", errors.get(i).getError().getKey());
		}
	}
	
	public void errorEvaluationTest(String textToParse, String errorText) {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		IOperand operand = EnvHelper.createValidPath(ctx, textToParse) ;
		try {
			Evaluator.evaluateElement( null, operand, ctx);
			// fail throws an AssertionError, which the EvaluationException catch does not take, so
			// a missing error fails the test instead of reaching the message check.
			fail( " An error should occur here" );
		} catch (EvaluationException e) {
			assertEquals( errorText, e.getMessage() );
		}

	}
	
}
