/*
 * Tests how the rule Parser handles square-bracket filters, and what it produces for both the
 * analyzed operand tree and the RuleElement tree. Each test builds a Parser over ElementHelper's
 * validation context, sometimes with a start type, and parses a short rule. It then checks the
 * analyzed NavigationSegment: its filter condition, next segment and parent links. It also checks
 * the RuleElement chains nested under inFilter, inBrackets and nextSegment. Invalid input shows up
 * as errors on partitions, read through getError, hasErrors or a partition's error field.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.EmptyFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Test class for {@link Parser} focusing on filters.
 *
 */
public class TestParserAnalyseFilters {

	@Test
	public void testEmptyPath() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("");

		// An empty rule yields no entries and a null operation, so callers reading chain.operation
		// must handle null for blank input.
		assertEquals(0, chain.entries.size());
		assertNull(chain.operation);
	}

	@Test
	public void testFilterGoodTypeName() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("T2[pdb2]");

		assertEquals(1, chain.entries.size());

		// The filter belongs to the T2 segment itself, so pd stays null and no next segment
		// exists. The filter's condition is its own NavigationSegment, resolved to pdb2.
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td2, seg.getBaseType());
		assertNull(seg.pd);
		assertEquals(ElementHelper.pdb2, (((NavigationSegment)seg.filter.condition).pd));

		assertNull(seg.getNextSegment());

		RuleElement element = chain.entries.get(0);
		assertNull(element.partition.error);

		// The text inside the brackets is parsed into a separate RuleChain stored in inFilter
		// rather than in the outer chain.
		chain = element.inFilter;

		assertEquals(1, chain.entries.size());

		//Ensure regular parent-child relations
		RuleElement element1 = chain.entries.get(0);
		// Elements inside a filter point back to the element that owns the filter through parent.
		assertEquals(element, element1.parent);
	}

	@Test
	public void testFilterWrongType() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("T2[pds2]");

		assertEquals(1, chain.entries.size());

		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td2, seg.getBaseType());
		assertNull(seg.pd);
		// With a filter whose type is rejected, the segment keeps no filter at all. The problem
		// surfaces only as one NOT_VALID_FILTER_TYPE partition error on the chain, while the chain
		// still holds its single entry.
		assertNull(seg.filter);

		assertNull(seg.getNextSegment());

		List<RulePartition> errors = chain.getError();
		assertEquals(1, errors.size());
		assertEquals(ValidationError.NOT_VALID_FILTER_TYPE, errors.get(0).error);
	}

	@Test
	public void testFilterFunction() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("T2[empty(pdk2)]");

		assertEquals(1, chain.entries.size());

		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td2, seg.getBaseType());
		assertNull(seg.pd);
		// A function call inside the filter becomes the condition itself; the function's first
		// operand is the segment resolved to pdk2.
		assertEquals(ElementHelper.pdk2, (((NavigationSegment) ((EmptyFunction)seg.filter.condition).operands.get(0)).pd));

		assertNull(seg.getNextSegment());

		RuleElement element = chain.entries.get(0);
		assertNull(element.partition.error);

		chain = element.inFilter;

		assertEquals(1, chain.entries.size());

		//Ensure regular parent-child relations
		RuleElement element1 = chain.entries.get(0);
		assertEquals("empty", element1.name);
		assertEquals(element, element1.parent);

		chain = element1.inBrackets;

		assertEquals(1, chain.entries.size());

		RuleElement element2 = chain.entries.get(0);
		assertEquals("pdk2", element2.name);
		// The name inside the function's brackets has the outer T2 element as its parent, not the
		// empty element. Function brackets therefore add no parenting level.
		assertEquals(element, element2.parent);
	}

	@Test
	public void testFilterWithoutPathName() {
		// Supplying td1 as the start type lets a rule begin directly with a filter and no path
		// name.
		Parser parser = new Parser(ElementHelper.prepareValContext(),ElementHelper.td1);
		RuleChain chain = parser.scanAndParse("[pdb1]");

		assertEquals(1, chain.entries.size());
		// Printing the chain reproduces the input text unchanged.
		assertEquals("[pdb1]", chain.toIndentedString());

		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td1, seg.getBaseType());
		// A filter without a leading name gives a segment with an empty name that is treated as a
		// property segment. Its base type comes from the start type td1.
		assertEquals("", seg.name);
		assertTrue(seg.treatAsPropertySegment);
		assertEquals(ElementHelper.pdb1, (((NavigationSegment)seg.filter.condition).pd));

		assertNull(seg.getNextSegment());

		assertFalse(chain.hasErrors());

		RuleElement element = chain.entries.get(0);

		chain = element.inFilter;

		assertEquals(1, chain.entries.size());

		//Ensure regular parent-child relations
		RuleElement element1 = chain.entries.get(0);
		assertEquals(element, element1.parent);
	}

	@Test
	public void testEmptyFilterGoodTypeName() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("T2[]");

		assertEquals(1, chain.entries.size());

		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td2, seg.getBaseType());
		assertNull(seg.pd);
		// Empty brackets leave the segment without a filter and raise no error on the element.
		assertNull(seg.filter);

		assertNull(seg.getNextSegment());

		RuleElement element = chain.entries.get(0);
		assertNull(element.partition.error);

		List<RulePartition> list = element.inFilter.getPartitionChain();
		// The filter chain still holds two partitions even with nothing between the brackets.
		assertEquals(2, list.size());
	}

	@Test
	public void testFilterAfterInteger() {
		Parser parser = new Parser(ElementHelper.prepareValContext(),ElementHelper.td1);
		RuleChain chain = parser.scanAndParse("1[pdb1]");

		assertEquals(1, chain.entries.size());

		// The number before the bracket is still analyzed as a NumberOperand; the filter does not
		// turn it into an error.
		assertTrue(chain.operation.getAnalyzed() instanceof NumberOperand);

		RuleElement element = chain.entries.get(0);
		assertNull(element.partition.error);

		List<RulePartition> list = element.inFilter.getPartitionChain();
		// The filter chain here has three partitions, and the name in the middle (index 1) carries
		// NOT_VALID_ELEMENT_NAME. The outer number element itself has no error.
		assertEquals(3, list.size());
		RulePartition partition = list.get(1);
		assertEquals(Tokens.NAME, partition.token);
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, partition.error);
	}

	@Test
	public void testFilterAfterDecimal() {
		Parser parser = new Parser(ElementHelper.prepareValContext(),ElementHelper.td1);
		RuleChain chain = parser.scanAndParse("1.1[pdb1]");

		assertEquals(1, chain.entries.size());

		// A decimal literal behaves like the integer case: it stays a NumberOperand and only the
		// name in its filter is flagged.
		assertTrue(chain.operation.getAnalyzed() instanceof NumberOperand);

		RuleElement element = chain.entries.get(0);
		assertNull(element.partition.error);

		List<RulePartition> list = element.inFilter.getPartitionChain();
		assertEquals(3, list.size());
		RulePartition partition = list.get(1);
		assertEquals(Tokens.NAME, partition.token);
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, partition.error);
	}

	@Test
	public void testFilterAfterText() {
		Parser parser = new Parser(ElementHelper.prepareValContext(),ElementHelper.td1);
		RuleChain chain = parser.scanAndParse("\"abcde\"[pdb1]");

		assertEquals(1, chain.entries.size());

		// A text literal followed by a filter follows the same pattern, with the filter's name
		// flagged at index 1.
		assertTrue(chain.operation.getAnalyzed() instanceof TextOperand);

		RuleElement element = chain.entries.get(0);
		assertNull(element.partition.error);

		List<RulePartition> list = element.inFilter.getPartitionChain();
		assertEquals(3, list.size());
		RulePartition partition = list.get(1);
		assertEquals(Tokens.NAME, partition.token);
		assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, partition.error);
	}

	@Test
	public void testRangeFilter() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("T2.pdi2[2..4]");

		assertEquals(1, chain.entries.size());

		// In T2.pdi2[2..4] the filter attaches to the second segment, pdi2, so the first segment's
		// filter is null.
		NavigationSegment seg = (NavigationSegment) chain.entries.get(0).getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td2, seg.getBaseType());
		assertNull(seg.pd);
		assertNull(seg.filter);
		NavigationSegment seg2 = (NavigationSegment) seg.getNextSegment();
		assertEquals(seg, seg2.parent);
		assertEquals(ElementHelper.td2, seg2.getBaseType());
		assertEquals(ElementHelper.pdi2, seg2.pd);
		assertNull(seg2.getNextSegment());

		// The range is stored as parallel operand and operator lists, where operators.get(i) is
		// the operator in front of operand i. For 2..4, operand 0 is 2 with a null operator, and
		// operand 1 is 4, preceded by the RANGE token.
		RangeOperation condition = (RangeOperation) seg2.filter.condition;
		assertTrue(((NumberOperand) condition.operands.get(0)).getIntValue() == 2);
		assertEquals(null, condition.operators.get(0));
		assertTrue(((NumberOperand) condition.operands.get(1)).getIntValue() == 4);
		assertEquals(Tokens.RANGE, condition.operators.get(1).token);

		RuleElement element = chain.entries.get(0);
		// The part after the dot lives in the element's nextSegment chain, and its element's
		// parent is the T2 element.
		chain = element.nextSegment;

		assertEquals(1, chain.entries.size());
		//Ensure regular parent-child relations
		RuleElement element1 = chain.entries.get(0);
		assertEquals(element, element1.parent);
	}

	@Test
	public void testRangeOpListIncludingVariable() {
		ValidationContext ctx = ElementHelper.prepareValContext();
		VariableDefinition var = new VariableDefinition();
		var.name = "var";
		var.type = ElementHelper.td1.getName();
		var.path = "pdi1";

		ctx.addVariable(var);
		// The variable var of type td1 with path pdi1 is added and the context's variables are
		// parsed before the Parser is built. That lets the name var inside the filter resolve to a
		// segment.
		ctx.parseAllVariables();

		Parser parser = new Parser(ctx, ElementHelper.td2);
		RuleChain chain = parser.scanAndParse("T2[var, 3]");

		assertEquals(1, chain.entries.size());

		NavigationSegment t2 = (NavigationSegment) chain.entries.get(0).getAnalyzed();
		assertNull(t2.parent);
		assertEquals(ElementHelper.td2, t2.getBaseType());

		chain = chain.entries.get(0).inFilter;

		// A comma in the filter yields one filter entry per item, here two.
		assertEquals(2, chain.entries.size());

		NavigationSegment seg = (NavigationSegment)chain.entries.get(0).getAnalyzed();
		// The variable segment's parent is the T2 segment, but its base type td1 comes from the
		// variable's definition.
		assertEquals(t2, seg.parent);

		assertEquals(ElementHelper.td1, seg.getBaseType());
		assertEquals("var", seg.var.name);
		assertEquals(ElementHelper.td1, seg.var.getBaseType());
		// The variable resolves its path pdi1 to that property definition.
		assertEquals(ElementHelper.pdi1, seg.var.getResultingPropDef());

		IOperand number = chain.entries.get(1).getAnalyzed();
		assertTrue(number instanceof NumberOperand);
		assertEquals("3", number.toString());

		SegmentFilter filter = t2.filter;

		OperandsList ops = (OperandsList) filter.condition;

		assertEquals(2, ops.operands.size());

		// The OperandsList condition holds the very objects analyzed for each filter entry, in
		// filter order.
		assertEquals(seg, ops.operands.get(0));
		assertEquals(number, ops.operands.get(1));
	}

	@Test
	public void testRangeSingleNumber() {
		Parser parser = new Parser(ElementHelper.prepareValContext());
		RuleChain chain = parser.scanAndParse("T2[3]");

		assertEquals(1, chain.entries.size());


		NavigationSegment seg = (NavigationSegment) chain.entries.get(0).getAnalyzed();
		assertNull(seg.parent);
		assertEquals(ElementHelper.td2, seg.getBaseType());
		assertNull(seg.pd);

		// A single number in brackets becomes the condition directly, with no range or list
		// wrapped around it.
		assertTrue(seg.filter.condition instanceof NumberOperand);
	}

	@Test
	public void testIncomplete1() {
		Lexer lexer = new Lexer();

		List<RulePartition> list = lexer.scan("part[");
		// The lexer stops at the unclosed bracket with two partitions, the name and the opening
		// bracket.
		assertEquals(2, list.size());

		Parser parser = new Parser(ElementHelper.prepareValContext());
		// Parsing this unterminated input completes and returns a chain.
		RuleChain chain = parser.parse(list);

		List<RulePartition> partitions = chain.getPartitionChain();
		assertEquals(2, partitions.size());
		assertEquals(Tokens.NAME, partitions.get(0).token);
		assertEquals("part", partitions.get(0).text);
		assertEquals(Tokens.FILTER_OPEN, partitions.get(1).token);

		RuleOperation ast = chain.operation;
		assertEquals(1, ast.entries.size());
		// Missing content after the bracket leaves one single-item operation whose segment is
		// named part and carries no filter.
		assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);

		NavigationSegment part = (NavigationSegment) ast.getAnalyzed();
		assertEquals("part", part.name);
		assertNull(part.filter);
	}
}
