/*
 * Tests that rule text passed through Parser.scanAndParse yields a RuleChain whose entries and top
 * RuleOperation analyze into evaluation objects: boolean, number and navigation operands, AND,
 * equation and multiplicative operations, and functions. Each test builds its Parser from
 * ElementHelper.prepareValContext() and ElementHelper.td1. An analyzed operation keeps operands
 * and operators in parallel lists: operator slot 0 is null, and operator i joins operand i to the
 * one before it. The flat list from getPartitionChain carries each token's text, its
 * ValidationError and its proposalBase. Invalid or incomplete input is reported through partition
 * errors or a null getAnalyzed result.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.functions.EmptyFunction;
import de.evbenia.model.evaluation.entities.functions.PkFunction;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operations.AndOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.MultiplicativeOperation;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Operations from parsing to analysis.
 *
 */
public class TestParserAnalyseOperations {

	/**
	 * "true & false" gives one entry per literal, and the AND operation's analyzed form must hold
	 * those same operand objects, so analysis reuses the entries' results.
	 */
	@Test
	public void testAnd()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		
		RuleChain chain = parser.scanAndParse("true & false");
		Assert.assertEquals(2, chain.entries.size());
		// Each cast is also a check: if an entry analyzed to another type, the ClassCastException
		// would fail the test.
		BooleanOperand b1 = (BooleanOperand)chain.entries.get(0).getAnalyzed();
		BooleanOperand b2 = (BooleanOperand)chain.entries.get(1).getAnalyzed();
		
		// The priority on the RuleOperation names the operation kind before analysis, so it is
		// checked first and the cast that follows is expected to match it.
		Assert.assertEquals(OperationPriorities.AND, chain.operation.priority);
		AndOperation op = (AndOperation)chain.operation.getAnalyzed();
		
		Assert.assertEquals(b1, op.operands.get(0));
		// Slot 0 of operators is null because nothing precedes the first operand; this keeps
		// operators index-aligned with operands.
		Assert.assertEquals(null, op.operators.get(0));
	
		Assert.assertEquals(b2, op.operands.get(1));
		Assert.assertEquals(Tokens.AND, op.operators.get(1).token);
	}
	
	@Test
	public void testEquation1()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		
		RuleChain chain = parser.scanAndParse("T1.pdi1 = 2");
		Assert.assertEquals(2, chain.entries.size());
		NavigationSegment seg = (NavigationSegment)chain.entries.get(0).getAnalyzed();
		NumberOperand num = (NumberOperand)chain.entries.get(1).getAnalyzed();
		
		Assert.assertEquals(OperationPriorities.EQUATION, chain.operation.priority);
		EquationOperation op = (EquationOperation)chain.operation.getAnalyzed();
		
		Assert.assertEquals(seg, op.operands.get(0));
		Assert.assertEquals(null, op.operators.get(0));
	
		Assert.assertEquals(num, op.operands.get(1));
		Assert.assertEquals(Tokens.EQUALS, op.operators.get(1).token);
	
		// The same Parser instance parses a second text, so scanAndParse can be called repeatedly
		// on one parser. Three chained equalities still parse into three number entries, but the
		// equation is not analyzed and getAnalyzed returns null.
		chain = parser.scanAndParse("10 = 10 = 5");
		Assert.assertEquals(3, chain.entries.size());
		// These casts only confirm that each entry analyzes to a NumberOperand, even though the
		// whole equation does not.
		NumberOperand num1 = (NumberOperand)chain.entries.get(0).getAnalyzed();
		NumberOperand num2 = (NumberOperand)chain.entries.get(1).getAnalyzed();
		NumberOperand num3 = (NumberOperand)chain.entries.get(2).getAnalyzed();
		
		Assert.assertNull(chain.operation.getAnalyzed());
	}
	
	/**
	 * nested operations
	 */
	@Test
	public void testEquation2a()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// The parenthesized comparison counts as one entry, so there are two entries, and the
		// nested operation becomes the second operand. toString reproduces the input here.
		RuleChain chain = parser.scanAndParse("T1.pdb1 = (2 > 3)");
		Assert.assertEquals("T1.pdb1 = (2 > 3)", chain.operation.getAnalyzed().toString());
		
		Assert.assertEquals(2, chain.entries.size());
		
		Assert.assertEquals(OperationPriorities.EQUATION, chain.operation.priority);
		EquationOperation op = (EquationOperation)chain.operation.getAnalyzed();
		Assert.assertTrue(op.operands.get(0) instanceof NavigationSegment);
		
		// The comparison ">" is analyzed as an EquationOperation too; only the operator token (GT
		// versus EQUALS) tells comparisons apart.
		EquationOperation op2 = (EquationOperation)op.operands.get(1);
		
		Assert.assertEquals(Tokens.EQUALS, op.operators.get(1).token);
		Assert.assertEquals(2, ((NumberOperand)op2.operands.get(0)).getIntValue());
		Assert.assertEquals(3, ((NumberOperand)op2.operands.get(1)).getIntValue());
		Assert.assertEquals(Tokens.GT, op2.operators.get(1).token);
	}
	
	/**
	 * nested operations
	 */
	@Test
	public void testEquation2b()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// This is the mirror case, with the parenthesized equation on the left side of "!=".
		RuleChain chain = parser.scanAndParse("(T1.pdi1 = 2) != true");	
		IOperand analyzed = chain.operation.getAnalyzed();
		Assert.assertEquals("(T1.pdi1 = 2) != true", analyzed.toString());
		
		Assert.assertEquals(2, chain.entries.size());
		
		Assert.assertEquals(OperationPriorities.EQUATION, chain.operation.priority);
		EquationOperation op = (EquationOperation)chain.operation.getAnalyzed();
		
		Assert.assertEquals(Tokens.NOT_EQUALS, op.operators.get(1).token);
		
		EquationOperation op2 = (EquationOperation)op.operands.get(0);
		
		// Here toString of a BooleanOperand gives its literal text "true".
		Assert.assertEquals("true", ((BooleanOperand)op.operands.get(1)).toString());
		
		Assert.assertTrue(op2.operands.get(0) instanceof NavigationSegment);
		Assert.assertEquals(2, ((NumberOperand)op2.operands.get(1)).getIntValue());
		Assert.assertEquals(Tokens.EQUALS, op2.operators.get(1).token);
	}
	
	
	
	/**
	 * two level chain
	 */
	@Test
	public void testEquation3()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// A bracketed filter after T1; toString normalizes spacing, printing "pds1 = " where the
		// input had "pds1=".
		RuleChain chain = parser.scanAndParse("T1[pds1=\"string3\"]");
		
		IOperand analyzed = chain.operation.getAnalyzed();
		Assert.assertEquals("T1[pds1 = \"string3\"]", analyzed.toString());

		List<RulePartition> ptns = chain.getPartitionChain();
		// Partition 0 has no proposal base, partitions 1 to 3 are based on it, and partition 4 is
		// based on partition 2, so proposals inside the filter can refer to an inner partition.
		Assert.assertEquals(6, ptns.size());
		
		RulePartition p0 = ptns.get(0);
		Assert.assertEquals(null, p0.proposalBase);
		RulePartition p1 = ptns.get(1);
		Assert.assertEquals(p0, p1.proposalBase);
		RulePartition p2 = ptns.get(2);
		Assert.assertEquals(p0, p2.proposalBase);
		Assert.assertEquals(p0, ptns.get(3).proposalBase);
		Assert.assertEquals(p2, ptns.get(4).proposalBase);
	}
	
	/**
	 * two level chain
	 */
	@Test
	public void testEquation3a()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// Adding "& true" inside the filter raises the partition count from 6 to 10, while the
		// first five proposal bases stay as in testEquation3.
		RuleChain chain = parser.scanAndParse("T1[pds1=\"string3\" & true]");
		
		IOperand analyzed = chain.operation.getAnalyzed();
		Assert.assertEquals("T1[pds1 = \"string3\" & true]", analyzed.toString());

		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(10, ptns.size());
		RulePartition p0 = ptns.get(0);
		Assert.assertEquals(null, p0.proposalBase);
		RulePartition p1 = ptns.get(1);
		Assert.assertEquals(p0, p1.proposalBase);
		RulePartition p2 = ptns.get(2);
		Assert.assertEquals(p0, p2.proposalBase);
		Assert.assertEquals(p0, ptns.get(3).proposalBase);
		Assert.assertEquals(p2, ptns.get(4).proposalBase);
	}
	
	/**
	 * try to cascade (this is syntactically correct but never valid (=> error both for evaluation and input assistance).
	 */
	@Test
	public void testCascadedEquations()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// Without the parentheses of testEquation2a, "= 2 > 3" gives three entries at equation
		// priority, and analysis returns null. The errors are attached to partitions instead of
		// being thrown: partition 6 gets OPERAND_TYPES_DONT_MATCH and partition 10 gets
		// NOT_ALLOWED_TOO_MANY_RELATIONS.
		RuleChain chain = parser.scanAndParse("T1.pdb1 = 2 > 3");	
		
		Assert.assertEquals(3, chain.entries.size());
		Assert.assertEquals(OperationPriorities.EQUATION, chain.operation.priority);

		Assert.assertNull(chain.operation.getAnalyzed());
		List<RulePartition> partitions = chain.getPartitionChain();
		Assert.assertEquals(11, partitions.size());
		Assert.assertEquals(ValidationError.OPERAND_TYPES_DONT_MATCH, partitions.get(6).error);
		Assert.assertEquals(ValidationError.NOT_ALLOWED_TOO_MANY_RELATIONS, partitions.get(10).error);
	}

	
	@Test
	public void testCascaded() 
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// The whole bracketed expression stays inside one top-level entry; its contents are
		// reached later through inFilter.
		RuleChain chain = parser.scanAndParse("T1[pdi1 > pdi1 + rel12_so.pdi2]");
		Assert.assertEquals(1, chain.entries.size());
		
		List<RulePartition> ptns = chain.getPartitionChain();
		// From index 3 to 9, partitions alternate between a null base and p0. The navigation step
		// at index 10 is based on p0, and partitions 11 and 12 are based on that step, not on p0.
		Assert.assertEquals(14, ptns.size());
		RulePartition p0 = ptns.get(0);
		Assert.assertEquals(null, p0.proposalBase);
		Assert.assertEquals("[", ptns.get(1).text);
		Assert.assertEquals(p0, ptns.get(1).proposalBase);
		Assert.assertEquals(p0, ptns.get(2).proposalBase);
		Assert.assertEquals(null, ptns.get(3).proposalBase);

		Assert.assertEquals(p0, ptns.get(4).proposalBase);
		Assert.assertEquals(null, ptns.get(5).proposalBase);
		Assert.assertEquals(p0, ptns.get(6).proposalBase);
		
		Assert.assertEquals(null, ptns.get(7).proposalBase);
		Assert.assertEquals(p0, ptns.get(8).proposalBase);
		Assert.assertEquals(null, ptns.get(9).proposalBase);
		
		RulePartition p1 = ptns.get(10);
		Assert.assertEquals(p0, p1.proposalBase);
		Assert.assertEquals(p1, ptns.get(11).proposalBase);
		Assert.assertEquals(p1, ptns.get(12).proposalBase);
		
		// For this single-line input, toIndentedString returns exactly the source text.
		Assert.assertEquals("T1[pdi1 > pdi1 + rel12_so.pdi2]", chain.toIndentedString());
		
		RuleElement element = chain.entries.get(0);
		// The filter chain's top operation has two entries, and its second entry is the additive
		// RuleOperation, so "+" is grouped beneath ">".
		chain = element.inFilter;
		
		Assert.assertEquals(2, chain.operation.size());
		RuleElement element1 = (RuleElement)chain.operation.getEntry(0);
		Assert.assertEquals("pdi1", element1.name);
		// Elements inside the filter take the filtered element as parent, not the filter chain.
		Assert.assertEquals(element, element1.parent);
		
		RuleOperation op2 = (RuleOperation)chain.operation.getEntry(1);
		Assert.assertEquals(2, op2.size());
		element1 = (RuleElement)op2.getEntry(0);
		Assert.assertEquals("pdi1", element1.name);
		Assert.assertEquals(element, element1.parent);
		element1 = (RuleElement)op2.getEntry(1);
		Assert.assertEquals("rel12_so", element1.name);
		Assert.assertEquals(element, element1.parent);
		
		// After the dot, the navigation continues in nextSegment, whose element has the relation
		// element as its parent.
		RuleElement element2 = element1.nextSegment.entries.get(0);
		Assert.assertEquals("pdi2", element2.name);
		Assert.assertEquals(element1, element2.parent);
	}
	
	@Test
	public void testStartSecondOp()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// A trailing "+" with no right operand still parses: two entries, with OPERAND_EXPECTED on
		// the "+" partition and the trailing space kept in the output.
		RuleChain chain = parser.scanAndParse("T1.pdi1 + ");
		
		Assert.assertEquals(2, chain.entries.size());
		
		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(6, ptns.size());
		RulePartition p0 = ptns.get(0);
		Assert.assertEquals(null, p0.proposalBase);
		
		Assert.assertEquals(".", ptns.get(1).text);
		Assert.assertEquals(p0, ptns.get(1).proposalBase);
		Assert.assertEquals("pdi1", ptns.get(2).text);
		Assert.assertEquals(p0, ptns.get(2).proposalBase);
		Assert.assertEquals(null, ptns.get(3).proposalBase);
		
		Assert.assertEquals("+", ptns.get(4).text);
		// At top level the dangling operator has no proposal base; inside a filter (next test) the
		// same partition is based on p0.
		Assert.assertEquals(null, ptns.get(4).proposalBase);
		Assert.assertEquals(ValidationError.OPERAND_EXPECTED, ptns.get(4).error);
		
		Assert.assertEquals(null, ptns.get(5).proposalBase);
		
		Assert.assertEquals("T1.pdi1 + ", chain.toIndentedString());
	}
	
	@Test
	public void testStartSecondOp2()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// This is the same dangling "+" inside a filter, so the closing "]" still gets its own
		// partition after the error.
		RuleChain chain = parser.scanAndParse("T1[pdi1 + ]");
		
		Assert.assertEquals(1, chain.entries.size());
		
		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(7, ptns.size());
		RulePartition p0 = ptns.get(0);
		Assert.assertEquals(null, p0.proposalBase);
		
		Assert.assertEquals("[", ptns.get(1).text);
		Assert.assertEquals(p0, ptns.get(1).proposalBase);
		Assert.assertEquals("pdi1", ptns.get(2).text);
		Assert.assertEquals(p0, ptns.get(2).proposalBase);
		Assert.assertEquals(null, ptns.get(3).proposalBase);
		
		Assert.assertEquals("+", ptns.get(4).text);
		Assert.assertEquals(p0, ptns.get(4).proposalBase);
		Assert.assertEquals(ValidationError.OPERAND_EXPECTED, ptns.get(4).error);
		
		Assert.assertEquals(null, ptns.get(5).proposalBase);
		Assert.assertEquals("]", ptns.get(6).text);
		
		Assert.assertEquals("T1[pdi1 + ]", chain.toIndentedString());
	}
	
	@Test
	public void testUnaryPlusWithFunction()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// Unary plus is its own partition, the function name and its opening parenthesis form one
		// partition "pk(", and the analyzed result is the PkFunction itself rather than a wrapping
		// operation.
		RuleChain chain = parser.scanAndParse("+pk()");
		
		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(3, ptns.size());
		RulePartition p0 = ptns.get(0);
		Assert.assertEquals("+", p0.text);
		Assert.assertEquals("pk(", ptns.get(1).text);
		Assert.assertEquals(")", ptns.get(2).text);	
		
		Assert.assertTrue(chain.operation.getAnalyzed() instanceof PkFunction);
		
		Assert.assertEquals("+pk()", chain.toIndentedString());
	}
	
	@Test
	public void testIncompleteWithFunction()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// Unlike testStartSecondOp, the output normalizes spacing to "pk() + ", adding spaces
		// around the operator.
		RuleChain chain = parser.scanAndParse("pk()+");
		
		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(3, ptns.size());
		Assert.assertEquals("pk(", ptns.get(0).text);
		Assert.assertEquals(")", ptns.get(1).text);
		RulePartition p2 = ptns.get(2);
		Assert.assertEquals("+", p2.text);
		
		// The error is checked through its getKey lookup string instead of the enum constant.
		Assert.assertEquals("ValidationError.OPERAND_EXPECTED.Text", p2.error.getKey());
		
		Assert.assertEquals("pk() + ", chain.toIndentedString());
	}
	
	@Test
	public void testMinusBeforeNumFunction()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// A minus before the number is folded into its value (-1), while a minus before the
		// function sets that operand's isNegative flag. All six tokens keep separate partitions,
		// and none of them has an error.
		RuleChain chain = parser.scanAndParse("-1*-pk()");
		
		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(6, ptns.size());
		
		Assert.assertEquals("-", ptns.get(0).text);
		Assert.assertNull(ptns.get(0).error);
		
		Assert.assertEquals("1", ptns.get(1).text);
		Assert.assertNull(ptns.get(1).error);
		
		Assert.assertEquals("*", ptns.get(2).text);
		Assert.assertNull(ptns.get(2).error);
		
		Assert.assertEquals("-", ptns.get(3).text);
		Assert.assertNull(ptns.get(3).error);
		
		Assert.assertEquals("pk(", ptns.get(4).text);
		Assert.assertNull(ptns.get(4).error);
		Assert.assertEquals(")", ptns.get(5).text);	
		Assert.assertNull(ptns.get(5).error);
		
		// Even with two unary minus signs, only "*" appears as an operator, at index 1, so unary
		// signs never enter the operators list.
		MultiplicativeOperation op = (MultiplicativeOperation)chain.operation.getAnalyzed();
		
		Assert.assertEquals(-1, ((NumberOperand)op.operands.get(0)).getIntValue());
		Assert.assertNull(op.operators.get(0));
		Assert.assertTrue(op.operands.get(1) instanceof PkFunction);
		Assert.assertTrue(op.operands.get(1).isNegative());
		Assert.assertEquals(Tokens.MULT, op.operators.get(1).token);
		
		Assert.assertEquals("-1 * -pk()", chain.toIndentedString());
	}
	
	@Test
	public void testNotBeforeBooleanFunction()
	{
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
		// "!" before a boolean function uses the same isNegative flag that a minus sets on a
		// numeric function.
		RuleChain chain = parser.scanAndParse("!empty()");
		
		List<RulePartition> ptns = chain.getPartitionChain();
		Assert.assertEquals(3, ptns.size());
		
		Assert.assertEquals("!", ptns.get(0).text);
		Assert.assertNull(ptns.get(0).error);
		
		Assert.assertEquals("empty(", ptns.get(1).text);
		Assert.assertEquals(")", ptns.get(2).text);	
		
		EmptyFunction op = (EmptyFunction)chain.operation.getAnalyzed();
		
		Assert.assertTrue(op.isNegative());
		
		Assert.assertEquals("!empty()", chain.toIndentedString());
	}
}
