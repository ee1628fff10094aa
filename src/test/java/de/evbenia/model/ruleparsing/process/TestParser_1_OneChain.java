/*
 * Checks how the Lexer splits one flat rule text into partitions, and how Parser.parsePhase1And2
 * turns them into a RuleChain. A RuleChain holds a flat list of RuleElement entries plus a tree of
 * RuleOperation nodes grouped by OperationPriorities. Each test scans a string and checks the
 * partition count and selected tokens. It then parses with a new Parser and checks four things:
 * the chain's normalized toString, that getPartitionChain gives back the scanned partitions, each
 * entry's name, type, operator and partition, and that the operation tree holds the same entries
 * as the flat list. The operator written before an operand is attached to that operand's entry, so
 * operators and operands share one list. checkPartitionChain compares two partition lists by token
 * and text at each position.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The class has no fields and no setup method; every test builds its own Lexer and Parser, so no
 * state is shared between tests and their order does not matter.
 */
public class TestParser_1_OneChain {

	@Test
	public void testScanEmpty() {
		Lexer scanner = new Lexer();
		// An empty input yields zero partitions, and the parser must still return a chain object
		// rather than fail on it.
		List<RulePartition> partitionChain1 = scanner.scan("");
		assertEquals(0, partitionChain1.size());
		// Every test here passes null to the Parser constructor, and phase 1 and 2 parsing still
		// produces complete results with it.
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// With no entries the chain prints as empty text and keeps an empty partition list; the
		// operation is null, not an empty operation, so code reading the tree must handle null for
		// empty input.
		assertEquals("", segmentedElementChain.toString());
		assertEquals(0, segmentedElementChain.getPartitionChain().size());
		assertEquals(0, segmentedElementChain.entries.size());
		assertNull(segmentedElementChain.operation);
	}

	@Test
	public void testSingleName() {
		Lexer scanner = new Lexer();
		// A bare name with no operators or blanks becomes exactly one NAME partition.
		List<RulePartition> partitionChain1 = scanner.scan("aaa");
		assertEquals(1, partitionChain1.size());
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// For one operand the chain's text equals the input unchanged, since there is no operator
		// spacing to normalize.
		assertEquals("aaa", segmentedElementChain.toString());
		assertEquals(1, segmentedElementChain.getPartitionChain().size());
		assertEquals(1, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		// The entry refers back to the partition the lexer produced, compared here with equals
		// against the first scanned partition.
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		// A lone operand has no leading operator, and its bracket contents, filter and next
		// segment are all null rather than empty objects.
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("aaa", entry1.toString());
		// Even a single element is wrapped in an operation, with SINGLE_ITEM priority and the
		// element itself as its only entry, so the tree always has a root once there is at least
		// one entry.
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.SINGLE_ITEM, operation.priority);
		assertEquals(1, operation.entries.size());
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testExpression() {
		Lexer scanner = new Lexer();
		// Without spaces the lexer still splits at the operator, giving name, EQUALS and name as 3
		// partitions.
		List<RulePartition> partitionChain1 = scanner.scan("xxxx=aaa");
		assertEquals(3, partitionChain1.size());
		assertEquals(Tokens.EQUALS, partitionChain1.get(1).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// toString normalizes spacing: it inserts one blank on each side of '=' even though the
		// input had none.
		assertEquals("xxxx = aaa", segmentedElementChain.toString());
		// No partition is added or lost during parsing; the chain reports the same count the lexer
		// returned.
		assertEquals(partitionChain1.size(), segmentedElementChain.getPartitionChain().size());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("xxxx", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("xxxx", entry1.toString());

		// The second entry carries the '=' operator. Its operator points at partition 1, while its
		// own partition is partition 2, so an operand owns the operator written before it.
		entry1 = segmentedElementChain.entries.get(1);
		assertEquals(partitionChain1.get(2), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.EQUALS, op.token);
		assertEquals(partitionChain1.get(1), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		// An entry's own toString starts with its operator and a blank, giving '= aaa' for the
		// right-hand operand.
		assertEquals("= aaa", entry1.toString());

		// Two operands joined by '=' form one EQUATION operation. Its entries are the same
		// elements as the chain's entries, in the same order.
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.EQUATION, operation.priority);
		assertEquals(2, operation.entries.size());
		entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testExpression2() {
		Lexer scanner = new Lexer();
		// Each run of blanks becomes its own WS partition, so 'xxxx > aaa' splits into 5: name,
		// WS, GT, WS and name.
		List<RulePartition> partitionChain1 = scanner.scan("xxxx > aaa");
		assertEquals(5, partitionChain1.size());
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		assertEquals("xxxx > aaa", segmentedElementChain.toString());
		// The chain keeps the whitespace partitions too, so getPartitionChain has the lexer's full
		// count even though entries skip them.
		assertEquals(partitionChain1.size(), segmentedElementChain.getPartitionChain().size());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("xxxx", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("xxxx", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		// Both WS partitions are skipped when indexing: the operand after '>' is the partition at
		// index 4, and its operator is the one at index 2.
		assertEquals(partitionChain1.get(4), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.GT, op.token);
		assertEquals(partitionChain1.get(2), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("> aaa", entry1.toString());
	}

	@Test
	public void testEquation2() {
		Lexer scanner = new Lexer();
		// Two comparison operators in a row, '=' and '>', end up in one flat EQUATION operation
		// with three entries, not in nested pairs.
		List<RulePartition> partitionChain1 = scanner.scan("xxxx = aaa > bbb");
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// Whitespace partitions are compared here as well, because checkPartitionChain walks every
		// position.
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(3, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.EQUATION, operation.priority);
		assertEquals(3, operation.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(2);
		oentry1 = operation.entries.get(2);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testExpression3() {
		Lexer scanner = new Lexer();
		// '..' lexes as one RANGE token, with a WS partition on each side.
		List<RulePartition> partitionChain1 = scanner.scan("aaa .. 12");
		assertEquals(5, partitionChain1.size());
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// Unlike comparisons, a range prints with no blanks around it, so 'aaa .. 12' comes back
		// as 'aaa..12'.
		assertEquals("aaa..12", segmentedElementChain.toString());
		assertEquals(partitionChain1.size(), segmentedElementChain.getPartitionChain().size());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("aaa", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		assertEquals(partitionChain1.get(4), entry1.partition);
		assertEquals("12", entry1.name);
		// Plain digits give the NUMBER type, which is distinct from NAME.
		assertEquals(Tokens.NUMBER, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.RANGE, op.token);
		assertEquals(partitionChain1.get(2), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		// The entry's own text also has no blank after the range operator: '..12', not '.. 12'.
		assertEquals("..12", entry1.toString());

		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		// RANGE has its own priority level, and the two ends of the range are its entries.
		assertEquals(OperationPriorities.RANGE, operation.priority);
		assertEquals(2, operation.entries.size());
		entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testExpression4() {
		Lexer scanner = new Lexer();
		// '&' splits 'aaa&bbb' into three partitions even without spaces, giving 7 partitions in
		// total.
		List<RulePartition> partitionChain1 = scanner.scan("xxxx > aaa&bbb");
		assertEquals(7, partitionChain1.size());
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// Output inserts blanks around '&' just as around '>'.
		assertEquals("xxxx > aaa & bbb", segmentedElementChain.toString());
		assertEquals(partitionChain1.size(), segmentedElementChain.getPartitionChain().size());
		// The flat list keeps all three operands side by side, each carrying the operator that
		// precedes it; this test does not inspect the operation tree.
		assertEquals(3, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("xxxx", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("xxxx", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		assertEquals(partitionChain1.get(4), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.GT, op.token);
		assertEquals(partitionChain1.get(2), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("> aaa", entry1.toString());

		entry1 = segmentedElementChain.entries.get(2);
		assertEquals(partitionChain1.get(6), entry1.partition);
		assertEquals("bbb", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		op = entry1.getOperator();
		assertEquals(Tokens.AND, op.token);
		assertEquals(partitionChain1.get(5), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("& bbb", entry1.toString());
	}

	@Test
	public void testParameter() {
		Lexer scanner = new Lexer();
		// The input mixes commas, a function call with empty brackets, a decimal and an integer,
		// for 12 partitions. 'empty(' is one FUNCTION partition and ')' is a separate
		// BRACKET_CLOSE.
		List<RulePartition> partitionChain1 = scanner.scan("aaa , empty(), 12.2, 34");
		assertEquals(12, partitionChain1.size());
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		assertEquals(Tokens.BRACKET_CLOSE, partitionChain1.get(5).token);
		assertEquals(Tokens.WS, partitionChain1.get(7).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// A comma prints with a blank after it but none before, so 'aaa , empty()' normalizes to
		// 'aaa, empty()'.
		assertEquals("aaa, empty(), 12.2, 34", segmentedElementChain.toString());
		// Each partition is checked by token and text, which shows the chain reproduces the lexer
		// output exactly, including the one-blank WS texts.
		List<RulePartition> actualParts = segmentedElementChain.getPartitionChain();
		assertEquals(partitionChain1.size(), actualParts.size());
		RulePartition ap = actualParts.get(0);
		assertEquals(Tokens.NAME, ap.token);
		assertEquals("aaa", ap.text);
		ap = actualParts.get(1);
		assertEquals(Tokens.WS, ap.token);
		assertEquals(" ", ap.text);
		ap = actualParts.get(2);
		assertEquals(Tokens.COMMA, ap.token);
		assertEquals(",", ap.text);
		ap = actualParts.get(3);
		assertEquals(Tokens.WS, ap.token);
		assertEquals(" ", ap.text);
		ap = actualParts.get(4);
		assertEquals(Tokens.FUNCTION, ap.token);
		// The FUNCTION partition text includes its opening bracket, which is why no BRACKET_OPEN
		// partition appears in the list.
		assertEquals("empty(", ap.text);
		ap = actualParts.get(5);
		assertEquals(Tokens.BRACKET_CLOSE, ap.token);
		assertEquals(")", ap.text);
		ap = actualParts.get(6);
		assertEquals(Tokens.COMMA, ap.token);
		assertEquals(",", ap.text);
		ap = actualParts.get(7);
		assertEquals(Tokens.WS, ap.token);
		assertEquals(" ", ap.text);
		ap = actualParts.get(8);
		assertEquals(Tokens.DECIMAL, ap.token);
		assertEquals("12.2", ap.text);
		ap = actualParts.get(9);
		assertEquals(Tokens.COMMA, ap.token);
		assertEquals(",", ap.text);
		ap = actualParts.get(10);
		assertEquals(Tokens.WS, ap.token);
		assertEquals(" ", ap.text);
		ap = actualParts.get(11);
		assertEquals(Tokens.NUMBER, ap.token);
		assertEquals("34", ap.text);
		// Twelve partitions collapse to four entries: the blanks, the commas and the closing
		// bracket are not entries of their own.
		assertEquals(4, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		// A comma list forms one PARAMETER operation, with one entry per listed item.
		assertEquals(OperationPriorities.PARAMETER, operation.priority);
		assertEquals(4, operation.entries.size());

		RuleElement entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("aaa", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
		assertEquals(partitionChain1.get(4), entry1.partition);
		// The entry name drops the bracket that the partition text has: 'empty', not 'empty('.
		assertEquals("empty", entry1.name);
		assertEquals(Tokens.FUNCTION, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.COMMA, op.token);
		assertEquals(partitionChain1.get(2), op.partition);
		// Empty brackets give an inBrackets chain that exists but has zero entries, unlike plain
		// operands, where inBrackets is null.
		assertEquals(0, entry1.inBrackets.entries.size());
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		// The entry's text puts the comma first and closes the bracket itself, giving ', empty()'.
		assertEquals(", empty()", entry1.toString());

		entry1 = segmentedElementChain.entries.get(2);
		oentry1 = operation.entries.get(2);
		assertEquals(entry1, oentry1);
		assertEquals(partitionChain1.get(8), entry1.partition);
		assertEquals("12.2", entry1.name);
		assertEquals(Tokens.DECIMAL, entry1.getType());
		op = entry1.getOperator();
		assertEquals(Tokens.COMMA, op.token);
		// The ')' at index 5 is not an entry. The comma at index 6, directly after it, becomes the
		// operator of '12.2'.
		assertEquals(partitionChain1.get(6), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals(", 12.2", entry1.toString());

		entry1 = segmentedElementChain.entries.get(3);
		oentry1 = operation.entries.get(3);
		assertEquals(entry1, oentry1);
		assertEquals(partitionChain1.get(11), entry1.partition);
		assertEquals("34", entry1.name);
		// '34' has no dot, so it is typed NUMBER, while '12.2' is DECIMAL.
		assertEquals(Tokens.NUMBER, entry1.getType());
		op = entry1.getOperator();
		assertEquals(Tokens.COMMA, op.token);
		assertEquals(partitionChain1.get(9), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals(", 34", entry1.toString());
	}

	@Test
	public void testUnaryOperation1() {
		Lexer scanner = new Lexer();
		// A leading minus with no left operand lexes as MINUS followed by NUMBER, 2 partitions.
		List<RulePartition> partitionChain1 = scanner.scan("-4");
		assertEquals(2, partitionChain1.size());
		assertEquals(Tokens.MINUS, partitionChain1.get(0).token);
		assertEquals(Tokens.NUMBER, partitionChain1.get(1).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		assertEquals("-4", segmentedElementChain.toString());
		List<RulePartition> cpPartitionChain1 = segmentedElementChain.getPartitionChain();
		assertEquals(2, cpPartitionChain1.size());
		assertEquals("-", cpPartitionChain1.get(0).text);
		assertEquals("4", cpPartitionChain1.get(1).text);
		// The sign does not produce an entry of its own; the whole '-4' is one entry.
		assertEquals(1, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		// The entry's partition is the number, not the minus. The minus is held separately in
		// unaryOperator, and getOperator is null because there is no binary operator.
		assertEquals(partitionChain1.get(1), entry1.partition);
		assertEquals("-", entry1.unaryOperator.partition.text);
		assertEquals("4", entry1.name);
		assertEquals("-4", entry1.toString());
		assertEquals(Tokens.NUMBER, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		// For a single element the indented form equals the plain text '-4'.
		assertEquals("-4", entry1.toIndentedString());
	}

	@Test
	public void testUnaryOperation2() {
		Lexer scanner = new Lexer();
		// Leading whitespace becomes its own WS partition with a text of two blanks.
		List<RulePartition> partitionChain1 = scanner.scan("  -4");
		assertEquals(3, partitionChain1.size());
		assertEquals(Tokens.WS, partitionChain1.get(0).token);
		assertEquals(Tokens.MINUS, partitionChain1.get(1).token);
		assertEquals(Tokens.NUMBER, partitionChain1.get(2).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// The leading blanks are kept in the partition chain but dropped from toString, so the
		// output starts at the sign.
		assertEquals("-4", segmentedElementChain.toString());
		List<RulePartition> cpPartitionChain1 = segmentedElementChain.getPartitionChain();
		assertEquals(3, cpPartitionChain1.size());
		assertEquals("  ", cpPartitionChain1.get(0).text);
		assertEquals("-", cpPartitionChain1.get(1).text);
		assertEquals("4", cpPartitionChain1.get(2).text);
		assertEquals(1, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		// The entry points at the number partition at index 2; the leading WS and the minus are
		// not entries.
		assertEquals(partitionChain1.get(2), entry1.partition);
		assertEquals("-", entry1.unaryOperator.partition.text);
		assertEquals("4", entry1.name);
		assertEquals("-4", entry1.toString());
		assertEquals(Tokens.NUMBER, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("-4", entry1.toIndentedString());
	}

	@Test
	public void testUnaryOperation3() {
		Lexer scanner = new Lexer();
		// After '=' the minus is taken as a unary sign, not as subtraction, so there are still
		// only 2 entries.
		List<RulePartition> partitionChain1 = scanner.scan("aaa = -4");
		assertEquals(6, partitionChain1.size());
		assertEquals(Tokens.NAME, partitionChain1.get(0).token);
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.EQUALS, partitionChain1.get(2).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		assertEquals(Tokens.MINUS, partitionChain1.get(4).token);
		assertEquals(Tokens.NUMBER, partitionChain1.get(5).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		assertEquals("aaa = -4", segmentedElementChain.toString());
		List<RulePartition> cpPartitionChain1 = segmentedElementChain.getPartitionChain();
		assertEquals(6, cpPartitionChain1.size());
		assertEquals("aaa", cpPartitionChain1.get(0).text);
		assertEquals(" ", cpPartitionChain1.get(1).text);
		assertEquals("=", cpPartitionChain1.get(2).text);
		assertEquals(" ", cpPartitionChain1.get(3).text);
		assertEquals("-", cpPartitionChain1.get(4).text);
		assertEquals("4", cpPartitionChain1.get(5).text);
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("aaa", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		// The second entry holds both a binary operator, '=' at index 2, and a unary '-' from
		// index 4. Its toString '= -4' puts the sign directly before the number.
		assertEquals(partitionChain1.get(5), entry1.partition);
		assertEquals("-", entry1.unaryOperator.partition.text);
		assertEquals("4", entry1.name);
		assertEquals("= -4", entry1.toString());
		assertEquals(Tokens.NUMBER, entry1.getType());
		assertEquals(partitionChain1.get(2), entry1.getOperator().partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		// The indented form of the whole chain matches its plain text for this flat equation.
		assertEquals("aaa = -4", segmentedElementChain.toIndentedString());
	}

	@Test
	public void testUnaryOperation3b() {
		Lexer scanner = new Lexer();
		// Two blanks after '=' still form a single WS partition, so the count stays at 6 and only
		// that partition's text changes.
		List<RulePartition> partitionChain1 = scanner.scan("aaa =  -4");
		assertEquals(6, partitionChain1.size());
		assertEquals(Tokens.NAME, partitionChain1.get(0).token);
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.EQUALS, partitionChain1.get(2).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		assertEquals(Tokens.MINUS, partitionChain1.get(4).token);
		assertEquals(Tokens.NUMBER, partitionChain1.get(5).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		assertEquals("aaa = -4", segmentedElementChain.toString());
		List<RulePartition> cpPartitionChain1 = segmentedElementChain.getPartitionChain();
		assertEquals(6, cpPartitionChain1.size());
		assertEquals("aaa", cpPartitionChain1.get(0).text);
		assertEquals(" ", cpPartitionChain1.get(1).text);
		assertEquals("=", cpPartitionChain1.get(2).text);
		// The chain keeps the original two-blank text even though toString shows one blank.
		assertEquals("  ", cpPartitionChain1.get(3).text);
		assertEquals("-", cpPartitionChain1.get(4).text);
		assertEquals("4", cpPartitionChain1.get(5).text);
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("aaa", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("aaa", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		assertEquals(partitionChain1.get(5), entry1.partition);
		assertEquals("-", entry1.unaryOperator.partition.text);
		assertEquals("4", entry1.name);
		assertEquals("= -4", entry1.toString());
		assertEquals(Tokens.NUMBER, entry1.getType());
		assertEquals(partitionChain1.get(2), entry1.getOperator().partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("aaa = -4", segmentedElementChain.toIndentedString());
	}

	@Test
	public void testUnaryOperation4() {
		Lexer scanner = new Lexer();
		// A blank between '-' and '4' adds a WS partition, 7 in total, but the output still puts
		// the sign directly before the number as '-4'.
		List<RulePartition> partitionChain1 = scanner.scan("aaa = - 4");
		assertEquals(7, partitionChain1.size());
		assertEquals(Tokens.NAME, partitionChain1.get(0).token);
		assertEquals(Tokens.WS, partitionChain1.get(1).token);
		assertEquals(Tokens.EQUALS, partitionChain1.get(2).token);
		assertEquals(Tokens.WS, partitionChain1.get(3).token);
		assertEquals(Tokens.MINUS, partitionChain1.get(4).token);
		assertEquals(Tokens.WS, partitionChain1.get(5).token);
		assertEquals(Tokens.NUMBER, partitionChain1.get(6).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		assertEquals("aaa = -4", segmentedElementChain.toString());
		List<RulePartition> cpPartitionChain1 = segmentedElementChain.getPartitionChain();
		assertEquals(7, cpPartitionChain1.size());
		assertEquals("aaa", cpPartitionChain1.get(0).text);
		assertEquals(" ", cpPartitionChain1.get(1).text);
		assertEquals("=", cpPartitionChain1.get(2).text);
		assertEquals(" ", cpPartitionChain1.get(3).text);
		assertEquals("-", cpPartitionChain1.get(4).text);
		assertEquals(" ", cpPartitionChain1.get(5).text);
		assertEquals("4", cpPartitionChain1.get(6).text);
		// The indented form matches too, so neither output shows the blank after the unary sign.
		assertEquals("aaa = -4", segmentedElementChain.toIndentedString());
	}

	@Test
	public void testOr() {
		Lexer scanner = new Lexer();
		// '|' between two operands groups them under OR priority.
		List<RulePartition> partitionChain1 = scanner.scan("aaa | 12");

		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.OR, operation.priority);
		assertEquals(2, operation.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testAnd() {
		Lexer scanner = new Lexer();
		// '&' between two operands groups them under AND priority.
		List<RulePartition> partitionChain1 = scanner.scan("aaa & 12");

		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.AND, operation.priority);
		assertEquals(2, operation.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testAdd() {
		Lexer scanner = new Lexer();
		// '+' gives ADD priority; the second half shows that '-' maps to the same level.
		List<RulePartition> partitionChain1 = scanner.scan("aaa + 12");

		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.ADD, operation.priority);
		assertEquals(2, operation.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);

		// The same Lexer instance scans a second input. Between two operands '-' is binary, unlike
		// the unary cases where it follows '=' or starts the input.
		partitionChain1 = scanner.scan("aaa - 12");
		segmentedElementChain = new Parser(null).parsePhase1And2(partitionChain1);
		assertEquals(2, segmentedElementChain.entries.size());
		operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.ADD, operation.priority);
		assertEquals(2, operation.entries.size());
		entry1 = segmentedElementChain.entries.get(0);
		oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testMult() {
		Lexer scanner = new Lexer();
		// '*' gives MULT priority.
		List<RulePartition> partitionChain1 = scanner.scan("aaa * 12");

		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.MULT, operation.priority);
		assertEquals(2, operation.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);

		// '/' shares MULT priority with '*', as '-' shares ADD with '+'.
		partitionChain1 = scanner.scan("aaa / 12");
		segmentedElementChain = new Parser(null).parsePhase1And2(partitionChain1);
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.MULT, operation.priority);
		assertEquals(2, operation.entries.size());
		entry1 = segmentedElementChain.entries.get(0);
		oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testFullBlown() {
		Lexer scanner = new Lexer();
		// The input is 28 partitions. For example, index 4 is the blank after the first comma, and
		// '>..' at index 12 is a single token, not '>' followed by a range.
		List<RulePartition> partitionChain1 = scanner.scan(
				"3..5, prop1!=prop2 |prop3 >.. \"ABCDE\"& count1- count2 >17&boolProp,prop4");
		assertEquals(28, partitionChain1.size());
		assertEquals(Tokens.WS, partitionChain1.get(4).token);
		assertEquals(Tokens.WS, partitionChain1.get(8).token);
		assertEquals(Tokens.WS, partitionChain1.get(11).token);
		assertEquals(Tokens.WS, partitionChain1.get(13).token);
		assertEquals(Tokens.WS, partitionChain1.get(16).token);
		assertEquals(Tokens.WS, partitionChain1.get(19).token);
		assertEquals(Tokens.WS, partitionChain1.get(21).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// The normalized text shows the spacing rules together: '..' has no blanks, '>..' and the
		// other binary operators have one on each side, and ',' has one blank after only.
		assertEquals("3..5, prop1 != prop2 | prop3 >.. \"ABCDE\" & count1 - count2 > 17 & boolProp, prop4",
				segmentedElementChain.toString());
		assertEquals(partitionChain1.size(), segmentedElementChain.getPartitionChain().size());
		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		// The tree shows binding from loosest to tightest as PARAMETER, OR, AND, EQUATION, ADD.
		// The top comma list has three items; the middle item is an OR of an EQUATION and an AND.
		RuleOperation op = segmentedElementChain.operation;
		assertEquals(OperationPriorities.PARAMETER, op.priority);
		assertEquals(3, op.entries.size());
		// Nested operations sit directly among a parent operation's entries next to plain
		// elements, so a cast is needed to step down the tree.
		RuleOperation op1 = (RuleOperation) op.entries.get(0);
		assertEquals(OperationPriorities.RANGE, op1.priority);
		assertEquals(2, op1.entries.size());
		// The flat list still holds all 11 operands in input order, however deeply the tree nests
		// them.
		assertEquals(11, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("3", entry1.name);
		assertEquals(Tokens.NUMBER, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("3", entry1.toString());
		IRuleElement oentry1 = op1.entries.get(0);
		assertEquals(entry1, oentry1);

		// The range's upper end is entry 1; its operator and partition are checked further below.
		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = op1.entries.get(1);
		assertEquals(entry1, oentry1);

		op1 = (RuleOperation) op.entries.get(1);
		assertEquals(OperationPriorities.OR, op1.priority);
		assertEquals(2, op1.entries.size());
		RuleOperation op2 = (RuleOperation) op1.entries.get(0);
		// 'prop1 != prop2' binds tighter than '|', so it is an EQUATION nested as the OR's first
		// operand.
		assertEquals(OperationPriorities.EQUATION, op2.priority);
		assertEquals(2, op2.entries.size());

		entry1 = segmentedElementChain.entries.get(1);
		assertEquals(partitionChain1.get(2), entry1.partition);
		assertEquals("5", entry1.name);
		assertEquals(Tokens.NUMBER, entry1.getType());
		RuleOperator operator = entry1.getOperator();
		assertEquals(Tokens.RANGE, operator.token);
		assertEquals(partitionChain1.get(1), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("..5", entry1.toString());

		// In the flat list prop1 keeps the comma as its operator, even though the tree places it
		// two levels down, inside the EQUATION under OR.
		entry1 = segmentedElementChain.entries.get(2);
		assertEquals(partitionChain1.get(5), entry1.partition);
		assertEquals("prop1", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		assertEquals(Tokens.COMMA, operator.token);
		assertEquals(partitionChain1.get(3), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals(", prop1", entry1.toString());
		oentry1 = op2.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(3);
		oentry1 = op2.entries.get(1);
		assertEquals(entry1, oentry1);

		// The AND has three entries because both '&' signs in that part of the input are at the
		// same level and are merged into one operation.
		op2 = (RuleOperation) op1.entries.get(1);
		assertEquals(OperationPriorities.AND, op2.priority);
		assertEquals(3, op2.entries.size());
		RuleOperation op3 = (RuleOperation) op2.entries.get(0);
		assertEquals(OperationPriorities.EQUATION, op3.priority);
		assertEquals(2, op3.entries.size());

		entry1 = segmentedElementChain.entries.get(3);
		assertEquals(partitionChain1.get(7), entry1.partition);
		assertEquals("prop2", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		// '!=' lexes as one NOT_EQUALS token, at index 6.
		assertEquals(Tokens.NOT_EQUALS, operator.token);
		assertEquals(partitionChain1.get(6), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("!= prop2", entry1.toString());

		entry1 = segmentedElementChain.entries.get(4);
		assertEquals(partitionChain1.get(10), entry1.partition);
		assertEquals("prop3", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		assertEquals(Tokens.OR, operator.token);
		assertEquals(partitionChain1.get(9), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		// prop3's operator is the '|', yet in the tree prop3 is the left side of the first
		// EQUATION under AND.
		assertEquals("| prop3", entry1.toString());

		oentry1 = op3.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(5);
		oentry1 = op3.entries.get(1);
		assertEquals(entry1, oentry1);

		// The second AND item is 'count1 - count2 > 17', an EQUATION whose left side is an ADD, so
		// subtraction binds tighter than '>'.
		op3 = (RuleOperation) op2.entries.get(1);
		assertEquals(OperationPriorities.EQUATION, op3.priority);
		assertEquals(2, op3.entries.size());

		RuleOperation op4 = (RuleOperation) op3.entries.get(0);
		assertEquals(OperationPriorities.ADD, op4.priority);
		assertEquals(2, op4.entries.size());

		entry1 = segmentedElementChain.entries.get(5);
		assertEquals(partitionChain1.get(14), entry1.partition);
		// A quoted literal keeps its quotes in the entry name and is typed TEXT.
		assertEquals("\"ABCDE\"", entry1.name);
		assertEquals(Tokens.TEXT, entry1.getType());
		operator = entry1.getOperator();
		// The STARTS_WITH operator is grouped at EQUATION priority, like '=' and '!='.
		assertEquals(Tokens.STARTS_WITH, operator.token);
		assertEquals(partitionChain1.get(12), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals(">.. \"ABCDE\"", entry1.toString());

		entry1 = segmentedElementChain.entries.get(6);
		assertEquals(partitionChain1.get(17), entry1.partition);
		assertEquals("count1", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		assertEquals(Tokens.AND, operator.token);
		assertEquals(partitionChain1.get(15), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("& count1", entry1.toString());

		oentry1 = op4.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(7);
		oentry1 = op4.entries.get(1);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(7);
		assertEquals(partitionChain1.get(20), entry1.partition);
		assertEquals("count2", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		// Here '-' follows a name, so it is a binary MINUS stored as count2's operator, not a
		// unary sign; the blank after it is partition 19.
		assertEquals(Tokens.MINUS, operator.token);
		assertEquals(partitionChain1.get(18), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("- count2", entry1.toString());

		entry1 = segmentedElementChain.entries.get(8);
		assertEquals(partitionChain1.get(23), entry1.partition);
		assertEquals("17", entry1.name);
		assertEquals(Tokens.NUMBER, entry1.getType());
		operator = entry1.getOperator();
		assertEquals(Tokens.GT, operator.token);
		assertEquals(partitionChain1.get(22), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("> 17", entry1.toString());

		// '17' is the right side of the EQUATION whose left side is the ADD operation.
		oentry1 = op3.entries.get(1);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(9);
		assertEquals(partitionChain1.get(25), entry1.partition);
		assertEquals("boolProp", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		assertEquals(Tokens.AND, operator.token);
		assertEquals(partitionChain1.get(24), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);

		// boolProp, after the second '&', is the third entry of the AND, at the same level as the
		// two EQUATIONs.
		oentry1 = op2.entries.get(2);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(10);
		assertEquals(partitionChain1.get(27), entry1.partition);
		assertEquals("prop4", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		operator = entry1.getOperator();
		assertEquals(Tokens.COMMA, operator.token);
		assertEquals(partitionChain1.get(26), operator.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals(", prop4", entry1.toString());

		// prop4, after the last comma, is the third item of the top PARAMETER operation.
		oentry1 = op.entries.get(2);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testIncomplete() {
		Lexer scanner = new Lexer();
		// An operator with nothing after it still yields a second entry, of type EMPTY, so the
		// EQUATION keeps its two operands.
		List<RulePartition> partitionChain1 = scanner.scan("xxxx=");
		assertEquals(2, partitionChain1.size());
		assertEquals(Tokens.EQUALS, partitionChain1.get(1).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// The output ends with the blank after '=', because the EMPTY entry prints as nothing.
		assertEquals("xxxx = ", segmentedElementChain.toString());
		// The EMPTY entry adds no partition; the chain still has only the 2 scanned ones.
		assertEquals(2, segmentedElementChain.getPartitionChain().size());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(partitionChain1.get(0), entry1.partition);
		assertEquals("xxxx", entry1.name);
		assertEquals(Tokens.NAME, entry1.getType());
		assertNull(entry1.getOperator());
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("xxxx", entry1.toString());

		entry1 = segmentedElementChain.entries.get(1);
		// The placeholder has no partition assertion, only its type and the EQUALS operator it
		// carries.
		assertEquals(Tokens.EMPTY, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.EQUALS, op.token);
		assertEquals(partitionChain1.get(1), op.partition);
		assertNull(entry1.inBrackets);
		assertNull(entry1.inFilter);
		assertNull(entry1.nextSegment);
		assertEquals("= ", entry1.toString());

		checkPartitionChain(partitionChain1, segmentedElementChain.getPartitionChain());
		assertEquals(2, segmentedElementChain.entries.size());
		RuleOperation operation = segmentedElementChain.operation;
		assertEquals(OperationPriorities.EQUATION, operation.priority);
		assertEquals(2, operation.entries.size());
		entry1 = segmentedElementChain.entries.get(0);
		IRuleElement oentry1 = operation.entries.get(0);
		assertEquals(entry1, oentry1);

		entry1 = segmentedElementChain.entries.get(1);
		oentry1 = operation.entries.get(1);
		assertEquals(entry1, oentry1);
	}

	@Test
	public void testIncompleteExpression() {
		Lexer scanner = new Lexer();
		// An operator with nothing before it: the parser adds an EMPTY first entry and flags the
		// operator's partition with NOT_VALID_OPERATOR, instead of reading '*' as a unary sign.
		List<RulePartition> partitionChain1 = scanner.scan("*5");
		assertEquals(2, partitionChain1.size());
		assertEquals(Tokens.MULT, partitionChain1.get(0).token);
		assertEquals(Tokens.NUMBER, partitionChain1.get(1).token);
		Parser parser1 = new Parser(null);
		// PARSE the lexems to simple segmented elements 
		RuleChain segmentedElementChain = parser1.parsePhase1And2(partitionChain1);
		// The missing left side prints as nothing, so '*5' becomes '* 5' with the usual blank
		// after the operator.
		assertEquals("* 5", segmentedElementChain.toString());
		assertEquals(2, segmentedElementChain.getPartitionChain().size());
		// There are 2 entries though the input has only one operand; the extra one is the EMPTY
		// placeholder.
		assertEquals(2, segmentedElementChain.entries.size());
		RuleElement entry1 = segmentedElementChain.entries.get(0);
		assertEquals(Tokens.EMPTY, entry1.getType());
		entry1 = segmentedElementChain.entries.get(1);
		assertEquals(Tokens.NUMBER, entry1.getType());
		RuleOperator op = entry1.getOperator();
		assertEquals(Tokens.MULT, op.token);
		// The error is recorded on the partition object and parsing still returns a chain, rather
		// than throwing.
		assertEquals(ValidationError.NOT_VALID_OPERATOR, op.partition.error);
		assertEquals("* 5", segmentedElementChain.toIndentedString());
	}

	///////////////////////////
	// support
	///////////////////////////


	/**
	 * tests if the two chains have the same tokens and texts
	 */
	private void checkPartitionChain(List<RulePartition> rulePartitions1,
			List<RulePartition> actualCpPartitionChain1) {
		// The loop runs over the expected list's length. A shorter actual list fails with an index
		// exception before the size check, and a longer one is caught only by the final assertion.
		for (int i = 0; i < rulePartitions1.size(); i++) {
			RulePartition ep = rulePartitions1.get(i);
			RulePartition ap = actualCpPartitionChain1.get(i);
			// Each message carries the index, so a failure points to the first position where the
			// lists differ.
			assertEquals("token failed for "+i, ep.token, ap.token);
			assertEquals("text failed for "+i, ep.text, ap.text);
		}
		// The size is checked last, after every expected position has been compared.
		assertEquals(rulePartitions1.size(), actualCpPartitionChain1.size());
	}

}
