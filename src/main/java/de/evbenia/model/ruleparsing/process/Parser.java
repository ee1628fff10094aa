package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.Logger;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Turns lexer partitions into nested RuleChains, builds priority trees over them and then runs
 * analysis. The parse state lives in instance fields shared by all recursive calls, so one
 * instance handles one parse at a time.
 */
public class Parser {
	
	/**
	 * The mode values are only compared with each other. What matters is that they differ.
	 */
	private static final int NORMAL_MODE = 0;
	private static final int BRACKET_MODE = 40;
	private static final int FILTER_MODE = 91;
	private static final int SUBELEMENT_MODE = 46;
	
	private Lexer lexer = new Lexer();
	public ValidationContext ctx;
	public TypeDefinition baseTd;
	
	private RulePartition partition;
	private RulePartition last;
	
	/**
	 * This is the operator still waiting for the next element. Operators are stored on the element
	 * that follows them, not on the one before.
	 */
	private RuleOperator operator = null;
	/**
	 * When true, the next non-blank token is expected to be an operand. Otherwise it should be an
	 * operator, a dot or a filter.
	 */
	private boolean operand = true;
	
	public Parser(ValidationContext ctx, TypeDefinition baseTd){
		this(ctx);
		this.baseTd = baseTd;
	}
	
	public Parser(ValidationContext ctx){
		this.ctx = ctx;
	}
	
	public void setLexer(Lexer lexer){
		this.lexer = lexer;
	}
	
	/**
	 * Tries to find the type definition for this type name. Returns true if the type differs from the type before or null status changes.
	 */
	public boolean setBaseType(String typeName){
		TypeDefinition td = ctx.getMmm().getUserType(typeName);
		// A change from null to null returns false. A change to null from a type, or to a
		// different type, returns true.
		boolean changed = td==null&&baseTd!=null||td!=null&&!td.equals(baseTd);
		baseTd = td;
		return changed;
	}
	
	public void setCtx(ValidationContext ctx){
		this.ctx = ctx;
	}
	
	public List<RulePartition> scan(String text){
		return lexer.scan(text);
	}
	
	/**
	 * Returns a list with atomic rule elements that contain the information which part of the rule contains which syntax error (if present).
	 */
	public List<RulePartition> parseForEditor(String rule) {
		List<RulePartition> chain = scanAndParse(rule).getPartitionChain();
		// The editor always gets at least one partition. An empty rule yields a single EMPTY one.
		if(chain.isEmpty()) chain.add(lexer.getRulePartition(Tokens.EMPTY, ""));
		return chain;
	}
	
	/**
	 * <p>The method parses a string into an IOperand using this Parser.
	 * Errors can occur at any of the separate steps:
	 * <ul>
	 * <li> Lexing splits the input into recognizable segments.</li>
	 * <li> Parsing builds the operation chain contained in the rule. At this point, the structure of brackets, filters and dot notation is validated, but not their content. Furthermore, parsing detects invalid operators.</li>
	 * <li> Analysis determines all the properties of every segment. It detects problems like invalid filter contents or functions with wrong parameters.</li>
	 * </ul>
	 * </p>
	 * <p>The parser tries to find as many syntax errors as possible. Every segment of the rule that contains a syntax error is colored red and supplied with a tooltip containing the error message.</p>
	 * <p>If multiple errors affect overlapping parts of the rule, it is possible that they cover each other. In this case, only one of the error messages will be shown by the user's editor.</p>
	 */
	public ParsedRule parseAndTest(String rule) {
		// A null or empty rule skips lexing entirely.
		if(rule == null || "".equals(rule)) return new ParsedRule(null);
		RuleChain chain = scanAndParse(rule);
		IOperand analyzed = chain.operation!=null?chain.operation.getAnalyzed():null;
		return new ParsedRule(analyzed, chain.getError());
	}
	
	/**
	 * Parses a string into an IOperand. Errors that occur at any of the steps (Lexing, Parsing, Analysis) cause the IOperand to be null.
	 */
	public IOperand parseUnchecked(String rule) {
		RuleChain chain = scanAndParse(rule);
		return chain.operation!=null?chain.operation.getAnalyzed():null;
	}
	
	public RuleChain scanAndParse(String rule){
		List<RulePartition> list = scan(rule);
		return parse(list);
	}
	
	/**
	 * When a variable is being initialized and analysis fails, one retry is made. The retry uses
	 * the resulting type of the first attempt as the variable's expected type. The chain from the
	 * last analysis is returned.
	 */
	protected RuleChain parse(List<RulePartition> partitions){
		RuleChain chain = parsePhase1And2(partitions);
		List<RulePartition> syntaxErrors = new ArrayList<>();
		// Errors found before analysis are recorded first, so the reset below clears only analysis
		// errors.
		for(RulePartition p:partitions) if(p.error!=null) syntaxErrors.add(p);
		for(int i=0;i<2;i++){
			Analyzer.analyze(chain, ctx, baseTd);
			List<RulePartition> errors = chain.getError();
			// A retry happens only when there are errors and a variable is being initialized.
			if(errors.isEmpty() || ctx==null || ctx.initializingVariable==null) break;
			IOperand analyzed = chain.operation!=null?chain.operation.getAnalyzed():null;
			if(analyzed==null) break;
			TypeDefinition td = analyzed.getResultingType();
			if(td==null) break;
			// The first pass seeds the variable and loops again. The second pass clears
			// expectedType and stops, so no third analysis runs.
			if(i==0){
				ctx.initializingVariable.expectedType = td;
				ctx.initializingVariable.setRule(new ParsedRule(analyzed, null));
				for(RulePartition p:partitions) if(!syntaxErrors.contains(p)) p.error = null;
			} else {
				ctx.initializingVariable.expectedType = null;
				break;
			}
		}
		return chain;
	}
	
	/**
	 * The method is synchronized because partition, last, operator and operand are instance
	 * fields. Resetting partition makes the first `last` null, so leading blanks go to the chain's
	 * leadingPartition.
	 */
	protected synchronized RuleChain parsePhase1And2(List<RulePartition> partitions){
		if(partitions==null||partitions.isEmpty()) return new RuleChain();
		partition = null;
		
		RuleChain chain = createRuleChain(partitions.iterator(), NORMAL_MODE, null);
		Prioritizer.createPriorityTrees(chain);
		
		return chain;
	}
	
	public List<RulePartition> getError(String rule){
		return scanAndParse(rule).getError();
	}
	
	/**
	 * This is a state machine that alternates between operand and operator. When wait is true, the
	 * current partition is processed again without advancing the iterator. The operator field is
	 * not reset here, so a pending operator from the caller attaches to the first element.
	 */
	private RuleChain createRuleChain(Iterator<RulePartition> partitions, int mode, RuleElement parent) {
		RuleChain chain = new RuleChain();
		RuleElement element = null;
		
		boolean wait = false;
		operand = true;
		
		ITokens type = null;
		while(wait||partitions.hasNext()){
			if(!wait){
				last = partition;
				partition = partitions.next();
				type = partition.token;
			}
			wait = false;
			
			if(type!=Tokens.WS && type!=Tokens.NL){
				if(type==null||partition==null) continue;
				
				if(operand){
					if(type.isOperand()){
						element = readOperand(chain, parent);
					} else if(type == Tokens.FUNCTION){
						element = readFunction(chain, partitions, parent);
					} else if(type == Tokens.BRACKET_OPEN){
						element = readStandaloneBracketContent(chain, partitions, parent);
					} else if(type.isOperator()){
						element = chain.newElement(null, "", operator);
						wait = true;
					} else if(type == Tokens.FILTER_OPEN){
						element = readStandaloneFilterContent(chain, partitions, parent);
					} else {
						//Unexpected token where an operand is expected: keep it as an element marked as invalid text
						element = chain.newElement(partition, partition.text, operator);
						element.setError(ValidationError.NOT_VALID_TEXT);
						wait = false;
					}
					operator = null;
					operand = false;
				} else {
					if(element==null) continue;
					
					// Only the first filter on an element becomes inFilter.
					if(type == Tokens.FILTER_OPEN && element.inFilter==null){
						element.inFilter = readFilterChain(partitions, element);
						operator = null;
						operand = false;
					} else if(type == Tokens.DOT){
						element.nextSegment = readNextChain(partitions, element);
						// A sub-element chain ends after its first element. The shared iterator
						// then continues in the caller.
						if(mode==SUBELEMENT_MODE) return chain; //end this rulechain when current element has been filled
					} else if(type.isOperator()){
						operator = new RuleOperator(type, partition);
						operand = true;
						// The operator and operand fields stay set after this return, so the
						// caller reads the next operand with this operator.
						if(mode==SUBELEMENT_MODE) return chain; //end this rulechain when current element has been filled
					} else if(type.isOperand()){
						// Two operands in a row get an EMPTY operator between them and
						// OPERATOR_EXPECTED on the second one. The second one is then processed
						// again as an operand.
						operator = new RuleOperator(Tokens.EMPTY, null);
						partition.error = ValidationError.OPERATOR_EXPECTED;
						wait = true;
						operand = true;
					} else {
						//Unexpected token after an operand: reprocess it as the start of a new operand
						operator = null;
						operand = true;
						wait = true;
					}
				}
			} else {
				// Whitespace and newlines attach to the preceding partition as spacing. With
				// nothing before them, they become the chain's leadingPartition.
				if(last!=null){
					last.setSpace(partition);
				} else {
					chain.leadingPartition = partition;
				}
			}
		}
		// A trailing operator with no operand, as in "a +", still gets an empty element, so the
		// operator remains in the chain.
		if(operator!=null){
			element = chain.newElement(null, "", operator);
			element.parent = parent;
		}
		return chain;
	}
	
	private RuleElement readOperand(RuleChain chain, RuleElement parent) {
		String txt = getName(partition, false);
		RuleElement element = chain.newElement(partition, txt, operator);
		handleUnaryOperator(chain);
		element.parent = parent;
		return element;
	}
	
	/**
	 * Checks if the previous {@link RuleOperator} is a unry one (-,+ or !) and handles the result
	 * @param chain
	 */
	private void handleUnaryOperator(RuleChain chain){
		// A unary operator is recognized when the EMPTY placeholder sits directly before the
		// element just added.
		RuleElement previousElement = chain.getSecongToLastEntry();
		if(previousElement!=null&& previousElement.getType()==Tokens.EMPTY){
			RuleElement element = chain.getLastEntry();
			RuleOperator op = element.getOperator();
			if(op==null) return;
			if(op.token==Tokens.PLUS||op.token==Tokens.MINUS||op.token==Tokens.NOT){
				//If next to the current element ist the empty element, then we deal with a unary operator
				element.unaryOperator = op;
				//Aufjeden Fall den EMPTY-Eintrag wegschmeissen!
				RuleElement empty = chain.entries.remove(chain.entries.size()-2);
				//Für den Fall, dass der unter dem empty-Element steht, muss es den ggf. vorhandenen kettenden Operator haben
				element.operator = empty.operator;
			} else {
				// Any other operator directly following another operator is marked invalid, except
				// RANGE.
				if(op.token!=Tokens.RANGE && (element.operator!=null && element.operator.partition!=null)){
					element.operator.partition.error = ValidationError.NOT_VALID_OPERATOR;
				}
			}
		}
	}
	
	/**
	 * The function token includes its opening bracket, so getName strips it. The closing bracket
	 * is colored as part of the function.
	 */
	private RuleElement readFunction(RuleChain chain, Iterator<RulePartition> partitions, RuleElement parent) {
		RuleElement element = chain.newElement(partition, getName(partition, true), operator);
		handleUnaryOperator(chain);
		element.parent = parent;
		operator = null;
		RuleChain inBrackets = readBracketChain(partitions, parent, BRACKET_MODE);
		
		if(inBrackets.trailingPartition!=null){
			inBrackets.trailingPartition.colorName = Tokens.FUNCTION.toString();
		}
		element.inBrackets = inBrackets;
		return element;
	}
	
	private RuleElement readStandaloneBracketContent(RuleChain chain, Iterator<RulePartition> partitions, RuleElement parent) {
		RuleElement e = chain.getLastEntry();
		// A bracket directly after a filtered element, as in "a[x](b)", means an operator is
		// missing.
		if(e!=null && e.inFilter!=null) {
			partition.error = ValidationError.OPERATOR_EXPECTED;
		}
		RuleElement element = chain.newElement(partition, "", operator);
		handleUnaryOperator(chain);
		element.parent = parent;
		operator = null;
		RulePartition leading = partition;
		
		RuleChain inBrackets = readBracketChain(partitions, parent, BRACKET_MODE);
		inBrackets.leadingPartition = leading;
		
		element.inBrackets = inBrackets;
		return element;
	}
	
	private RuleElement readStandaloneFilterContent(RuleChain chain, Iterator<RulePartition> partitions, RuleElement parent) {
		// A standalone filter has no partition of its own. Its opening bracket becomes the inner
		// chain's leadingPartition, and the inner chain's parent is the new element.
		RuleElement element = chain.newElement(null, "", operator);
		element.parent = parent;
		operator = null;
		RulePartition leading = partition;
		
		RuleChain inFilter = readBracketChain(partitions, element, FILTER_MODE);
		inFilter.leadingPartition = leading;
		
		element.inFilter = inFilter;
		return element;
	}
	
	
	
	
	/**
	 * Remember!
	 * Vor dem Aufruf muss der Iterator auf dem Klammerelement stehen, nicht danach!
	 * @param partitions
	 * @param parent
	 * @param mode
	 * @return
	 */
	private RuleChain readBracketChain(Iterator<RulePartition> partitions, RuleElement parent, int mode) {
		// The closing bracket is popped so that the inner chain excludes it. If the brackets are
		// unbalanced, trailing stays null and every remaining partition becomes content.
		Stack<RulePartition> subRegions = readBracketRegion(partitions, mode);
		RulePartition trailing = !subRegions.isEmpty()&&subRegions.peek().token==(mode==BRACKET_MODE?Tokens.BRACKET_CLOSE:Tokens.FILTER_CLOSE)?subRegions.pop():null;
		RuleChain chain = createRuleChain(subRegions.iterator(), NORMAL_MODE, parent);
		// Moving partition to the closing bracket makes whitespace after it attach there via
		// `last`.
		if(trailing != null) partition = trailing;
		chain.trailingPartition = trailing;
		return chain;
	}
	
	/**
	 * Remember!
	 * Vor dem Aufruf muss der Iterator auf dem Klammerelement stehen, nicht danach!
	 * @param partitions
	 * @param parent
	 * @return
	 */
	private RuleChain readFilterChain(Iterator<RulePartition> partitions, RuleElement parent) {
		Stack<RulePartition> subRegions = readBracketRegion(partitions, FILTER_MODE);
		// readBracketRegion uses a local variable, so the field still holds the opening filter
		// bracket.
		RulePartition leading = partition;
		
		RulePartition trailing = !subRegions.isEmpty()&&subRegions.peek().token==Tokens.FILTER_CLOSE?subRegions.pop():null;
		RuleChain chain = createRuleChain(subRegions.iterator(), NORMAL_MODE, parent);
		chain.leadingPartition = leading;
		if(trailing != null) partition = trailing;
		chain.trailingPartition = trailing;
		return chain;
	}
	
	/**
	 * Vor dem Aufruf muss der Iterator auf dem punkt-Element stehen, nicht danach!
	 * @param partitions
	 * @param parent
	 * @return
	 */
	private RuleChain readNextChain(Iterator<RulePartition> partitions, RuleElement parent) {
		RulePartition leading = partition;
		// This call shares the outer iterator. SUBELEMENT_MODE stops after one element, so later
		// tokens stay with the caller.
		RuleChain chain = createRuleChain(partitions, SUBELEMENT_MODE, parent);
		chain.leadingPartition = leading;
		if(chain.entries.isEmpty()){
			//error!
			
		}
		return chain;
	}
	
	/**
	 * For functions the last character is removed and the rest trimmed, so "sum (" becomes "sum".
	 * An empty function name is logged and returned as "".
	 */
	private String getName(RulePartition partition, boolean forFunction) {
		String text = partition.text;
		if(forFunction&&text.length()==0) Logger.logInternalError(this, new StringBuilder("Error-Trace: Problem with empty FUNCTION-Name for rule: '").append(lexer.getCurrentText()).append("'").toString(), new StringIndexOutOfBoundsException(), new Object[0]);
		return forFunction&&text.length()>0?text.substring(0, text.length()-1).trim():text;
	}
	
	/**
	 * Searches through the first bracket region (regardless in function/filter/normal mode)
	 * and returns its partitions (including the closing bracket, if found)
	 * @param partitions
	 * @return
	 */
	private Stack<RulePartition> readBracketRegion(Iterator<RulePartition> partitions, int startMode){
		// startMode is pushed first, so the region ends at the closer that matches it. A closer of
		// the other kind that does not match the top is kept as content without popping. Iterating
		// the returned Stack yields partitions in reading order.
		Stack<Integer> bracketLevel = new Stack<>();
		Stack<RulePartition> result = new Stack<>();
		bracketLevel.push(startMode);
		while(partitions.hasNext()){
			RulePartition partition = partitions.next();
			result.push(partition);
			ITokens type = partition.token;
			if(type==Tokens.BRACKET_OPEN||type==Tokens.FUNCTION){
				bracketLevel.push(BRACKET_MODE);
			} else if(type==Tokens.FILTER_OPEN){
				bracketLevel.push(FILTER_MODE);
			} else if(type==Tokens.BRACKET_CLOSE){
				if(bracketLevel.peek()==BRACKET_MODE){
					bracketLevel.pop();
					if(bracketLevel.isEmpty()) return result;
				}
			} else if(type==Tokens.FILTER_CLOSE){
				if(bracketLevel.peek()==FILTER_MODE){
					bracketLevel.pop();
					if(bracketLevel.isEmpty()) return result;
				}
			}
		}
		//error!
		return result;
	}
	
	
}
