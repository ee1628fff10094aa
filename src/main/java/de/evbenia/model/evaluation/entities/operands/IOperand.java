package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.List;

/**
 * Every operand supposed to handle the termini and procedures
 * required to be present in a datatype-related cascading query.
 *
 *	Comprehensive operand definition:
 *
 *	OPERAND       = RuleOperand | NavigationSegment
 * RuleOperand   = SingleOperand | MultiOperand
 * SingleOparand = Constant | Unary
 * MultiOperand  = BooleanOperation
 *                 | ComparisonStatement
 *                 | Calculation
 *                 | Concatenation
 *                 | Range
 *                 | Function
 *                 | Rule
 * Constant      = IdOperand | TextOperand | NumberOperand
 * Unary         = (-/+/NOT) [Paren [BooleanOperation]]
 *
 * SEGMENT       = NavigationSegment { BackLink } [ PROPERTY ] succ SEGMENT
 * NavigationSegment = constant [ PROPERTY ] succ NavigationSegment
 * Backlink      = "->" constant ":" (functionName)
 * Property		 = "." constant{. constant }[succ SEGMENT]
 * Subset        = Paren [SiestaStatement] Sub_paren
 *
 */
public interface IOperand {

	/**
	 * @return the priority of this {@link IOperand}, may depend
	 * 			on contained other operands
	 */
	public OperationPriorities getPriority();

	/**
	 * Display name of this operand. MultiOperand.equalsThis compares operands by it, and
	 * NavigationSegment derives its hash code from it.
	 */
	public String getName();

	/**
	 * Enclosing operand. A non-function MultiOperand that has a parent wraps its printed text in
	 * brackets.
	 */
	public IOperand getParent();

	public void setParent(IOperand parent);

	/**
	 * @return true if this segment contains a filter
	 */
	public boolean hasFilter();

	/**
	 * Filter that NavigationSegment.evaluateSegment applies last, after the segment's elements
	 * have been collected.
	 */
	public SegmentFilter getFilter();

	public void setFilter(SegmentFilter filter);

	/**
	 * @return the {@link IOperand} of the next {@link NavigationSegment},
	 * 			or null
	 */
	public IOperand getNextSegment();

	/**
	 * For a {@link MultiOperand}, the next regular {@link NavigationSegment}
	 * is needed.
	 *
	 * @return
	 */
	public IOperand getNextRegularSegment();

	/**
	 * For a {@link MultiOperand}, the last relevant
	 * {@link NavigationSegment} is needed.
	 *
	 * @return
	 */
	public IOperand getLastRelevantSegment();

	/**
	 * For a {@link MultiOperand}, the next relevant
	 * {@link NavigationSegment} is needed.
	 *
	 * @return
	 */
	public IOperand getThisOrNextRelevantSegment();

	/**
	 * Following segment of a navigation path. NavigationSegment.equalsThis also compares following
	 * segments.
	 */
	public void setNextSegment(IOperand nextSegment);

	/**
	 * Before being assigned as operand to another one,
	 * derived operators may need adaption as their meaning
	 * changed with that assignment. E.g. ".name" in nested rule:
	 * "forename == relation.{[LIFE_PARTNER] .getLastName() == lastName}"
	 * devolves to "relation.{LIFE_PARTNER}.getLastName() == lastName"
	 *
	 * @param operand the IOperand that is proposed to become the
	 * 					this operators sibling
	 * @return this operator's replacer, or unchanged this
	 */
	public IOperand adaptOperand(IOperand operand);

	/**
	 * Before being added to a {@link MultiOperand} as operator,
	 * derived operators may need adaption as their meaning
	 * changed with that addition. E.g. "." in nested rule:
	 * "relation.{[LIFE_PARTNER] forename == NP_personResult.{[NP_PERSON] .getName()}}.getForename()"
	 * devolves to "relation.{LIFE_PARTNER}.getForename()"
	 *
	 * @param token the ITokens that is proposed to become the
	 * 			specified operand's operator
	 * @return an adapted {@link ITokens} if needed, unchanged otherwise
	 */
	public ITokens adaptToken(ITokens token);

	/**
	 * @param td the previous segment's {@link TypeDefinition}
	 * @param inputRefs convenience counting input parameter to
	 * 			count only operands bound to a real parameter
	 * @return the property's {@link TypeDefinition}
	 */
	public TypeDefinition getParameterBase(
			TypeDefinition td, int inputRefs );

	/**
	 * @param inputRefs convenience counting input parameter to
	 * 			return only operands bound to a real parameter
	 * @return the parent {@link NavigationSegment} statement
	 * 			this parameter operand is embedded in
	 */
	public IOperand getParameterParent( int inputRefs );

	/**
	 * Needs to be called directly after the filter conditions
	 *
	 * @param typeDef the base {@link TypeDefinition}
	 * @throws ValidationFailedException
	 *
	 */
	public void initialize( TypeDefinition typeDef,
			ValidationContext ctx )
					throws ValidationFailedException;

	/**
	 * Efficient shortcut during evaluation.
	 *
	 * @return true if this segment only selects instances of the same
	 *         data type
	 */
	public boolean isTypeSegment();

	/**
	 * Has to be called after initializing to determine the source
	 * type of this segments {@link PropertyDefinition}.
	 *
	 * @return the source {@link TypeDefinition}
	 */
	public TypeDefinition getBaseType();

	/**
	 * @return null if type segment
	 * 		   the selected property {@link TypeDefinition}
	 * 			otherwise
	 */
	public TypeDefinition getResultingType();

	/**
	 * May return filtering type if filter is applied
	 *
	 * @return null if type segment, property type otherwise
	 */
	public TypeDefinition getSegmentType();

	/**
	 * @return null if type segment or filtering segment,
	 *  		 the selected property definition otherwise
	 */
	public PropertyDefinition getResultingPropDef();

	/**
	 * @return null if type segment, property or filtering segment
	 */
	public PropertyDefinition getSegmentPropDef();

	/**
	 * @return true if no property mistake has been made.
	 */
	public boolean isValid();

	/**
	 * @return true if no property mistake has been made.
	 */
	public boolean isValidSegment();

	public boolean isEditable();

	/**
	 * For a variable segment, NavigationSegment answers the numeric, boolean and date segment
	 * checks by calling the matching type check on the variable's path.
	 */
	public boolean isNumericType();

	public boolean isNumericSegment();

	public boolean isNegative();

	/**
	 * Cache unary_not and unary_minus tokens to prepend them
	 *
	 * @param token to be saved
	 */
	public void setUnary( ITokens token );

	public boolean isBooleanType();

	public boolean isBooleanSegment();

	public boolean isDateType();

	public boolean isDateSegment();

	/**
	 * @return true if operations containing this operand have to
	 * 			be performed in cascading mode
	 */
	public boolean isToManyRelationPath();

	/**
	 * @return true if the specified operand is identical to
	 * 			the operand currently specified as owner type
	 */
	public boolean equalsSegment( IOperand o_otherSegment );

	/**
	 * A property segment without a property definition reports false unless it is a variable whose
	 * path creates result segments.
	 */
	public boolean isCreatingResultSegment();

	/**
	 * There are two core contexts of evaluation with different outcome demands. When
	 * rules are built for selecting via properties, relations and complex filters, all
	 * evaluation results in boolean values in the end. Multiple different properties will
	 * be merged into one ergo the mode has to be cascading. {@link TextOperand}s ,
	 * {@link NumberOperand}s and other operands that determine boolean output by comparison
	 * do have to respect this.
	 *
	 * Rules determining the user view of model instances can contain direct
	 * property access, providing values for the viewed instance's rows. In this case
	 * multiple properties are treated as single most and all types are possible.
	 * In this context the "NOT" operator loses its boolean focus, as there is no
	 * evidence present which value should be inverted otherwise.
	 *
	 * @return the evaluated elements
	 */
	public List<IElement> evaluate( List<IElement> input, EvaluationContext ctx )
			throws EvaluationException;

	/**
	 * A segment reduces the evaluated input by applying a property
	 * rule to it.
	 *
	 * The segments property selection might be accompanied by a
	 * filter, abbreviated "succ". This is applied to selected
	 * instances if present.
	 *
	 * @return try to collect values of navigated property segments
	 */
	public List<IElement> evaluateSegment( List<IElement> input, EvaluationContext ctx )
			throws EvaluationException;

	/**
	 * @param elements the elements to be filtered
	 * @return the elements passing this segment's filter
	 */
	public List<IElement> applyFilter( List<IElement> elements, EvaluationContext ctx )
			throws EvaluationException;

	/**
	 * Identity check for every {@link IOperand}, including operators,
	 * unaries and braces. Implementations not overriding it fall back
	 * to equals().
	 *
	 * @param p_otherOperand
	 */
	default boolean equalsThis( IOperand p_otherOperand ){
		return this.equals( p_otherOperand );
	}

}
