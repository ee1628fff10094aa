package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/********************************************************************************
 * Tests the analysis of navigation segments
 *
 * Test CASE: single NS
 * - good type name
 * - good prop name
 * - number
 * - text
 * - wrong name
 *
 * Test CASE: nested NS
 * - wrong name
 * - type name with . at end
 * - 2 times the same type name
 * - property name is the same name as target type of segment
 * - sequential type target 
 ********************************************************************************/
public class TestParserAnalyseNavSegments {

	@Test
	public void testSingleGoodTypeName() {

		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("T2");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Analyze operation
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		// Without a context type, a type name becomes the base type and no property is set.
		Assert.assertEquals(ElementHelper.td2, seg.getBaseType());
		Assert.assertNull(seg.pd);
		Assert.assertNull(seg.filter);
		Assert.assertNull(seg.getNextSegment());

		// Check the partition
		RuleElement element = chain.entries.get(0);
		Assert.assertNull(element.partition.error);

	}

	@Test
	public void testSingleGoodPropName() {

		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);

		// Scan the rule
		RuleChain chain = parser.scanAndParse("pdd1");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Analyze operation
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		// With a context type, the base type is that context type, not the property's target.
		Assert.assertEquals(ElementHelper.td1, seg.getBaseType());
		Assert.assertEquals(ElementHelper.pdd1, seg.pd);
		Assert.assertNull(seg.filter);
		Assert.assertNull(seg.getNextSegment());

		// Check the partition
		RuleElement element = chain.entries.get(0);
		Assert.assertNull(element.partition.error);

	}

	@Test
	public void testSingleInteger() {

		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("1");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check the operation
		Assert.assertTrue(chain.operation.getAnalyzed() instanceof NumberOperand);

		// Check the partition
		RuleElement element = chain.entries.get(0);
		Assert.assertNull(element.partition.error);

	}

	@Test
	public void testSingleDecimal() {

		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("1.1");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check the operation
		Assert.assertTrue(chain.operation.getAnalyzed() instanceof NumberOperand);

		// Check the partition
		RuleElement element = chain.entries.get(0);
		// The dot between digits gives a single number entry, not a navigation with two segments.
		Assert.assertNull(element.partition.error);

	}

	@Test
	public void testSingleText() {

		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("\"abcde\"");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check the operation
		Assert.assertTrue(chain.operation.getAnalyzed() instanceof TextOperand);

		// Check the partition
		RuleElement element = chain.entries.get(0);
		// The quotes make this one text operand, so the content is never looked up as a name.
		Assert.assertNull(element.partition.error);
	}

	@Test
	public void testSingleWrongName() {
		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("aaa");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check navigation segment
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		// An unknown name still yields a navigation segment rather than failing; it just stays
		// unresolved and the error sits on the partition.
		Assert.assertNull(seg.getBaseType());
		Assert.assertNull(seg.pd);
		Assert.assertNull(seg.filter);
		Assert.assertNull(seg.getNextSegment());

		// Check the partition
		RuleElement element = chain.entries.get(0);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, element.partition.error);

	}

	@Test
	public void testCascadedWrongName() {
		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("aaa.bbb");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check navigation segment
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		Assert.assertNull(seg.getBaseType());
		Assert.assertNull(seg.pd);
		Assert.assertNull(seg.filter);
		Assert.assertNull(seg.getNextSegment());

		// Check the partition
		List<RulePartition> errors = chain.getError();
		// One entry still yields exactly three errors, all of the same kind, and no next segment
		// is built after the unknown first name.
		Assert.assertEquals(3, errors.size());
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, errors.get(0).error);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, errors.get(1).error);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, errors.get(2).error);
	}

	@Test
	public void testTypeNameWithDot() {
		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("T2.");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check navigation segment
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		Assert.assertEquals(ElementHelper.td2, seg.getBaseType());
		Assert.assertNull(seg.pd);
		Assert.assertNull(seg.filter);
		Assert.assertNull(seg.getNextSegment());

		// Check the partition
		List<RulePartition> errors = chain.getError();
		// A trailing dot neither adds an empty next segment nor raises an error.
		Assert.assertEquals(0, errors.size());
	}

	@Test
	public void testTwoTimesType() {
		// Registration
		Parser parser = new Parser(ElementHelper.prepareValContext());

		// Scan the rule
		RuleChain chain = parser.scanAndParse("T2.T2");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check navigation segment
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		Assert.assertEquals(ElementHelper.td2, seg.getBaseType());
		Assert.assertNull(seg.pd);
		Assert.assertNull(seg.filter);
		Assert.assertNull(seg.getNextSegment());

		// Check the partition
		List<RulePartition> errors = chain.getError();
		// get(0) fails on an empty list, so this also requires at least one error; the repeated
		// type is rejected and not chained.
		RulePartition partition = errors.get(0);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, partition.error);
	}

	@Test
	public void testSamePropNameAsTypeName() {
		// Registration
		ValidationContext context = ElementHelper.prepareValContext();
		TypeDefinition td1 = ElementHelper.td1;
		TypeDefinition td2 = ElementHelper.td2;
		// The analyzed property must equal this definition: with td1 as context, "T2" resolves to
		// td1's property named T2, not to the type T2.
		PropertyDefinition rel = new PropertyDefinition(td1, "T2", td2);
		PropertyDefinition pd = ElementHelper.pds2;

		// Scan the rule
		Parser parser = new Parser(context, td1);
		RuleChain chain = parser.scanAndParse("T2.pds2");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check the first navigation segment
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		Assert.assertEquals(td1, seg.getBaseType());
		// The first segment is flagged as a property segment even though its text is also a type
		// name.
		Assert.assertTrue(seg.treatAsPropertySegment);
		Assert.assertEquals(rel, seg.pd);

		// Check next navigation segment
		NavigationSegment next = (NavigationSegment) seg.getNextSegment();
		Assert.assertEquals("pds2", next.name);
		// After a property segment, the next segment's base type is the property's target (td2),
		// not the context type td1.
		Assert.assertEquals(td2, next.getBaseType());
		Assert.assertEquals(pd, next.pd);

		// Check errors
		Assert.assertTrue(chain.getError().isEmpty());
	}
	
	@Test
	public void testTypeSegment() {

		// Registration
		ValidationContext context = ElementHelper.prepareValContext();
		TypeDefinition td1 = ElementHelper.td1;
		PropertyDefinition pd = ElementHelper.pds1;

		// Scan the rule
		Parser parser = new Parser(context, td1);
		RuleChain chain = parser.scanAndParse("T1.pds1");

		// Check the results
		Assert.assertEquals(1, chain.entries.size());

		// Check the first navigation segment
		NavigationSegment seg = (NavigationSegment) chain.operation.getAnalyzed();

		// Check NS properties
		Assert.assertNull(seg.parent);
		Assert.assertEquals(td1, seg.getBaseType());
		// Without a matching property, "T1" is read as the type itself, so no property is set and
		// the next segment keeps td1 as its base type.
		Assert.assertFalse(seg.treatAsPropertySegment);
		Assert.assertNull(seg.pd);

		// Check next navigation segment
		NavigationSegment next = (NavigationSegment) seg.getNextSegment();
		Assert.assertEquals("pds1", next.name);
		Assert.assertEquals(td1, next.getBaseType());
		Assert.assertEquals(pd, next.pd);

		// Check errors
		Assert.assertTrue(chain.getError().isEmpty());
	}

}
