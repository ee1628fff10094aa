/*
 * Maps each rule-language function name to an enum constant that holds its text, whether it takes
 * parameters, and how to build its evaluation operand. Text can be tested with isFunction, which
 * expects the name followed by an opening parenthesis, or looked up with getToken, which expects
 * the bare name. The constant found can then build a new operand through createFunction.
 * getDescription and getPartitionText derive their text from the same name field, so changing a
 * constant's name changes its lookup, matching and display text together.
 */
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.functions.AllElementsFunction;
import de.evbenia.model.evaluation.entities.functions.AscendingFunction;
import de.evbenia.model.evaluation.entities.functions.AverageFunction;
import de.evbenia.model.evaluation.entities.functions.CPathFunction;
import de.evbenia.model.evaluation.entities.functions.CheckParentsFunction;
import de.evbenia.model.evaluation.entities.functions.ColorFunction;
import de.evbenia.model.evaluation.entities.functions.ConditionFunction;
import de.evbenia.model.evaluation.entities.functions.CubeFunction;
import de.evbenia.model.evaluation.entities.functions.DateFunction;
import de.evbenia.model.evaluation.entities.functions.DayFunction;
import de.evbenia.model.evaluation.entities.functions.DescendingFunction;
import de.evbenia.model.evaluation.entities.functions.DivisibleFunction;
import de.evbenia.model.evaluation.entities.functions.EmptyFunction;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.functions.FirstFunction;
import de.evbenia.model.evaluation.entities.functions.FormatFunction;
import de.evbenia.model.evaluation.entities.functions.GetMultipleFunction;
import de.evbenia.model.evaluation.entities.functions.GetParentChainFunction;
import de.evbenia.model.evaluation.entities.functions.GetSiblingsFunction;
import de.evbenia.model.evaluation.entities.functions.GroupedByFunction;
import de.evbenia.model.evaluation.entities.functions.HasChildrenFunction;
import de.evbenia.model.evaluation.entities.functions.HasFunction;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.functions.InputFunction;
import de.evbenia.model.evaluation.entities.functions.LastChangedFunction;
import de.evbenia.model.evaluation.entities.functions.LastFunction;
import de.evbenia.model.evaluation.entities.functions.LevelFunction;
import de.evbenia.model.evaluation.entities.functions.LineAboveFunction;
import de.evbenia.model.evaluation.entities.functions.LineElementFunction;
import de.evbenia.model.evaluation.entities.functions.LineLevelBelowFunction;
import de.evbenia.model.evaluation.entities.functions.MapFunction;
import de.evbenia.model.evaluation.entities.functions.MarkSuccessFunction;
import de.evbenia.model.evaluation.entities.functions.MaxFunction;
import de.evbenia.model.evaluation.entities.functions.MembersFunction;
import de.evbenia.model.evaluation.entities.functions.MinFunction;
import de.evbenia.model.evaluation.entities.functions.ModFunction;
import de.evbenia.model.evaluation.entities.functions.MonthFunction;
import de.evbenia.model.evaluation.entities.functions.NotFunction;
import de.evbenia.model.evaluation.entities.functions.PatternFunction;
import de.evbenia.model.evaluation.entities.functions.PkFunction;
import de.evbenia.model.evaluation.entities.functions.RandomFunction;
import de.evbenia.model.evaluation.entities.functions.RoundFunction;
import de.evbenia.model.evaluation.entities.functions.ShowChildrenFunction;
import de.evbenia.model.evaluation.entities.functions.SingleFunction;
import de.evbenia.model.evaluation.entities.functions.SizeFunction;
import de.evbenia.model.evaluation.entities.functions.SortFunction;
import de.evbenia.model.evaluation.entities.functions.SqrtFunction;
import de.evbenia.model.evaluation.entities.functions.SquareFunction;
import de.evbenia.model.evaluation.entities.functions.StandardDeviationFunction;
import de.evbenia.model.evaluation.entities.functions.SubStringFunction;
import de.evbenia.model.evaluation.entities.functions.SumFunction;
import de.evbenia.model.evaluation.entities.functions.TextColorFunction;
import de.evbenia.model.evaluation.entities.functions.ThisFunction;
import de.evbenia.model.evaluation.entities.functions.ToBooleanFunction;
import de.evbenia.model.evaluation.entities.functions.ToDateFunction;
import de.evbenia.model.evaluation.entities.functions.ToMonthFunction;
import de.evbenia.model.evaluation.entities.functions.ToNumberFunction;
import de.evbenia.model.evaluation.entities.functions.ToStringFunction;
import de.evbenia.model.evaluation.entities.functions.ToYearFunction;
import de.evbenia.model.evaluation.entities.functions.TodayFunction;
import de.evbenia.model.evaluation.entities.functions.VarianceFunction;
import de.evbenia.model.evaluation.entities.functions.WeekFunction;
import de.evbenia.model.evaluation.entities.functions.YearFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * Contains all functions known to the rule parser.
 */
public enum Functions {

	/**
	 * Each constant passes its rule text and parameter flag to the constructor and overrides
	 * createFunction with its own operand class. A new function needs all three parts, plus a name
	 * that no other constant uses, or getToken will return whichever constant comes first.
	 */
	ALL_ELEMENTS("allElements", true) {
		@Override
		public IOperand createFunction() {
			// Passing this gives the new operand the constant that created it, together with that
			// constant's name and hasParameters values.
			return new AllElementsFunction(this);
		}
	},
	ASCENDING("ascending", true) {
		@Override
		public IOperand createFunction() {
			return new AscendingFunction(this);
		}
	},
	AVERAGE("average", true) {
		@Override
		public IOperand createFunction() {
			return new AverageFunction(this);
		}
	},
	CHECKPARENTS("checkParents", true) {
		@Override
		public IOperand createFunction() {
			return new CheckParentsFunction(this);
		}
	},
	COLOR("color", true) {
		@Override
		public IOperand createFunction() {
			return new ColorFunction(this);
		}
	},
	CONDITION("condition", true) {
		@Override
		public IOperand createFunction() {
			return new ConditionFunction(this);
		}
	},
	/**
	 * The rule text keeps the mixed case "cPath" because getToken compares with equals, so "cpath"
	 * or "CPATH" would not find this constant.
	 */
	CPATH("cPath", true) {
		@Override
		public IOperand createFunction() {
			return new CPathFunction(this);
		}
	},
	CUBE("cube", true) {
		@Override
		public IOperand createFunction() {
			return new CubeFunction(this);
		}
	},
	DATE("date", true) {
		@Override
		public IOperand createFunction() {
			return new DateFunction(this);
		}
	},
	DAY("day", true) {
		@Override
		public IOperand createFunction() {
			return new DayFunction(this);
		}
	},
	DESCENDING("descending", true) {
		@Override
		public IOperand createFunction() {
			return new DescendingFunction(this);
		}
	},
	DIVISIBLE("divisible", true) {
		@Override
		public IOperand createFunction() {
			return new DivisibleFunction(this);
		}
	},
	EMPTY("empty", true) {
		@Override
		public IOperand createFunction() {
			return new EmptyFunction(this);
		}
	},
	FILTER("filter", true) {
		@Override
		public IOperand createFunction() {
			return new FilterFunction(this);
		}
	},
	/**
	 * The false flag marks functions used without parameters, such as first() or last().
	 * Everything declared with true allows parameters.
	 */
	FIRST("first", false) {
		@Override
		public IOperand createFunction() {
			return new FirstFunction(this);
		}
	},
	FORMAT("format", true) {
		@Override
		public IOperand createFunction() {
			return new FormatFunction(this);
		}
	},
	GETMULTIPLE("getMultiple", true) {
		@Override
		public IOperand createFunction() {
			return new GetMultipleFunction(this);
		}
	},
	/**
	 * Like the other multi-word names, this one is camel case in rule text ("getParentChain")
	 * while the constant has no separators.
	 */
	GETPARENTCHAIN("getParentChain", false) {
		@Override
		public IOperand createFunction() {
			return new GetParentChainFunction(this);
		}
	},
	GETSIBLINGS("getSiblings", false) {
		@Override
		public IOperand createFunction() {
			return new GetSiblingsFunction(this);
		}
	},
	GROUPEDBY("groupedBy", true) {
		@Override
		public IOperand createFunction() {
			return new GroupedByFunction(this);
		}
	},
	HAS("has", true) {
		@Override
		public IOperand createFunction() {
			return new HasFunction(this);
		}
	},
	HASCHILDREN("hasChildren", false) {
		@Override
		public IOperand createFunction() {
			return new HasChildrenFunction(this);
		}
	},
	IF("if", true) {
		@Override
		public IOperand createFunction() {
			return new IfFunction(this);
		}
	},
	INPUT("input", true) {
		@Override
		public IOperand createFunction() {
			return new InputFunction(this);
		}
	},
	LAST("last", false) {
		@Override
		public IOperand createFunction() {
			return new LastFunction(this);
		}
	},
	LASTCHANGED("lastChanged", false) {
		@Override
		public IOperand createFunction() {
			return new LastChangedFunction(this);
		}
	},
	LEVEL("level", false) {
		@Override
		public IOperand createFunction() {
			return new LevelFunction(this);
		}
	},
	LINEABOVE("lineAbove", false) {
		@Override
		public IOperand createFunction() {
			return new LineAboveFunction(this);
		}
	},
	LINEELEMENT("lineElement", true) {
		@Override
		public IOperand createFunction() {
			return new LineElementFunction(this);
		}
	},
	LINELEVELBELOW("lineLevelBelow", true) {
		@Override
		public IOperand createFunction() {
			return new LineLevelBelowFunction(this);
		}
	},
	MAP("map", true) {
		@Override
		public IOperand createFunction() {
			return new MapFunction(this);
		}
	},
	MAX("max", true) {
		@Override
		public IOperand createFunction() {
			return new MaxFunction(this);
		}
	},
	/**
	 * Declared after MAX although it sorts before it alphabetically. Declaration order only
	 * matters to getToken and isFunction, which scan values() in this order and stop at the first
	 * match.
	 */
	MARKSUCCESS("markSuccess", false) {
		@Override
		public IOperand createFunction() {
			return new MarkSuccessFunction(this);
		}
	},
	MEMBERS("members", true) {
		@Override
		public IOperand createFunction() {
			return new MembersFunction(this);
		}
	},
	MIN("min", true) {
		@Override
		public IOperand createFunction() {
			return new MinFunction(this);
		}
	},
	MOD("mod", true) {
		@Override
		public IOperand createFunction() {
			return new ModFunction(this);
		}
	},
	MONTH("month", true) {
		@Override
		public IOperand createFunction() {
			return new MonthFunction(this);
		}
	},
	NOT("not", true) {
		@Override
		public IOperand createFunction() {
			return new NotFunction(this);
		}
	},
	PATTERN("pattern", true) {
		@Override
		public IOperand createFunction() {
			return new PatternFunction(this);
		}
	},
	PK("pk", false) {
		@Override
		public IOperand createFunction() {
			return new PkFunction(this);
		}
	},
	/**
	 * Takes no parameters, like TODAY. What its operand returns is decided inside RandomFunction.
	 */
	RANDOM("random", false) {
		@Override
		public IOperand createFunction() {
			return new RandomFunction(this);
		}
	},
	ROUND("round", true) {
		@Override
		public IOperand createFunction() {
			return new RoundFunction(this);
		}
	},
	SHOWCHILDREN("showChildren", false) {
		@Override
		public IOperand createFunction() {
			return new ShowChildrenFunction(this);
		}
	},
	SIZE("size", false) {
		@Override
		public IOperand createFunction() {
			return new SizeFunction(this);
		}
	},
	SINGLE("single", true) {
		@Override
		public IOperand createFunction() {
			return new SingleFunction(this);
		}
	},
	SORT("sort", true) {
		@Override
		public IOperand createFunction() {
			return new SortFunction(this);
		}
	},
	SQRT("sqrt", true) {
		@Override
		public IOperand createFunction() {
			return new SqrtFunction(this);
		}
	},
	SQUARE("square", true) {
		@Override
		public IOperand createFunction() {
			return new SquareFunction(this);
		}
	},
	STANDARDDEVIATION("standardDeviation", true) {
		@Override
		public IOperand createFunction() {
			return new StandardDeviationFunction(this);
		}
	},
	SUBSTRING("substring", true) {
		@Override
		public IOperand createFunction() {
			// The constant is SUBSTRING and the rule text is "substring", but the operand class is
			// SubStringFunction. Only the name string has to match rule text.
			return new SubStringFunction(this);
		}
	},
	SUM("sum", true) {
		@Override
		public IOperand createFunction() {
			return new SumFunction(this);
		}
	},
	TEXTCOLOR("textColor", true) {
		@Override
		public IOperand createFunction() {
			return new TextColorFunction(this);
		}
	},
	/**
	 * The rule text "this" is just a string key here. It has no link to the Java keyword used on
	 * the next lines.
	 */
	THIS("this", true) {
		@Override
		public IOperand createFunction() {
			return new ThisFunction(this);
		}
	},
	TODAY("today", false) {
		@Override
		public IOperand createFunction() {
			return new TodayFunction(this);
		}
	},
	TOBOOLEAN("toBoolean", true) {
		@Override
		public IOperand createFunction() {
			return new ToBooleanFunction(this);
		}
	},
	TODATE("toDate", true) {
		@Override
		public IOperand createFunction() {
			return new ToDateFunction(this);
		}
	},
	TOMONTH("toMonth", true) {
		@Override
		public IOperand createFunction() {
			return new ToMonthFunction(this);
		}
	},
	TONUMBER("toNumber", true) {
		@Override
		public IOperand createFunction() {
			return new ToNumberFunction(this);
		}
	},
	/**
	 * The rule text "toString" is unrelated to Java's toString method. Calling toString() on this
	 * constant still returns "TOSTRING", the enum identifier.
	 */
	TOSTRING("toString", true) {
		@Override
		public IOperand createFunction() {
			return new ToStringFunction(this);
		}
	},
	TOYEAR("toYear", true) {
		@Override
		public IOperand createFunction() {
			return new ToYearFunction(this);
		}
	},
	VARIANCE("variance", true) {
		@Override
		public IOperand createFunction() {
			return new VarianceFunction(this);
		}
	},
	WEEK("week", true) {
		@Override
		public IOperand createFunction() {
			return new WeekFunction(this);
		}
	},
	/**
	 * This last constant ends with a semicolon, which closes the constant list so the fields and
	 * methods below can follow.
	 */
	YEAR("year", true) {
		@Override
		public IOperand createFunction() {
			return new YearFunction(this);
		}
	};

	/**
	 * This is a separate field from Enum.name(). For SUM, this field holds "sum" while name()
	 * returns "SUM", and every lookup and text method here uses the field.
	 */
	public final String name;

	/**
	 * Tells whether the function may take parameters. It is set once in the constructor from the
	 * second argument and is not declared final.
	 */
	public boolean hasParameters;

	/**
	 * Constructor for all functions.
	 * @param name
	 *            text representation.
	 * @param hasParameters
	 *            true if parameters are allowed.
	 */
	Functions(final String name, final boolean hasParameters) {
		// The constructor runs once per constant when the enum class is initialised, so both
		// fields are filled before any static method can read them.
		this.name = name;
		this.hasParameters = hasParameters;
	}

	/**
	 * Returns the function by the textual description.
	 * @param text
	 *            description
	 * @return suitable function
	 */
	public static Functions getToken(final String text) {
		// A null argument returns null instead of throwing, so callers handle an unknown name and
		// a missing name the same way.
		if (text != null) {
			// Linear scan over every constant in declaration order. values() returns a new array
			// copy on each call.
			for (final Functions token : values()) {
				// An exact, case-sensitive match on the bare name. "sum" returns SUM, while "Sum"
				// or "sum(" fall through to the null result.
				if (text.equals(token.name)) {
					return token;
				}
			}
		}

		// Reached for null input and for any text that matches no constant, so callers must check
		// for null before using the result.
		return null;
	}

	/**
	 * Check if a text represents one of the functions.
	 * @param text
	 *            text
	 * @return true if function else false
	 */
	public static boolean isFunction(final String text) {
		// Unlike getToken, the argument must not be null, because text.equals is called on it and
		// would throw NullPointerException.
		for (final Functions token : Functions.values()) {
			// Compares against the partition text (name plus "("), not the bare name. "sum("
			// returns true, but "sum" and "sum()" return false. This lets a word used as a plain
			// identifier be told apart from a function call.
			if (text.equals(token.getPartitionText())) {
				return true;
			}
		}

		// Returned when no constant's name followed by "(" equals the text exactly. Surrounding
		// spaces, or a space before the parenthesis, also lead here.
		return false;
	}

	/**
	 * Provides a textual description of the function.
	 * @return description
	 */
	public String getDescription() {
		// Appends empty parentheses to the name, so SUM gives "sum()" and FIRST gives "first()",
		// whether or not the function takes parameters.
		return this.name + "()";
	}

	/**
	 * Provides the text for the partitioner.
	 * @return text
	 */
	public String getPartitionText() {
		// Appends only the opening parenthesis, so SUM gives "sum(". This is the exact string
		// isFunction compares against, and the two must change together.
		return this.name + "(";
	}

	/**
	 * Creates an operand from the function.
	 * @return Function operand
	 */
	public IOperand createFunction() {
		// A fallback for the enum type itself. Every constant declared above overrides it to
		// return a new operand, so null comes back only from a constant added without its own
		// override.
		return null;
	}

}
