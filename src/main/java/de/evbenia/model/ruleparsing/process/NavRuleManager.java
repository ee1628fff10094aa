/*
 * Holds the text of a navigation rule being edited, parses it lazily through a Parser into a
 * cached ParsedRule, and serves editor features: partition colouring, proposals, auto-pairing of
 * quotes and brackets, and dropping property definitions into the rule. setText, setInitialText
 * and setBaseType clear the cached rule when the value actually changes, so the next getParsedRule
 * reparses. applyEdit and applyEdit2 send the change from the committed text to the current text
 * to strong or weak listeners, then commit it. getPartitions stores its result in the proposal
 * manager, and insertPartition rebuilds the text from that stored list.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.core.constants.RGB;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.text.managed.IPartition;
import de.evbenia.core.text.managed.IProposalManager;
import de.evbenia.core.text.managed.ITextManager;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.functions.Function;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NavRuleManager implements ITextManager
{
	/**
	 * Category keys written into partition colorName by getPartitions and used as keys in
	 * getPartitionColorMap.
	 */
	public static final String TYPE= "TYPE";
	public static final String RELATION= "RELATION";
	public static final String PROPERTY= "PROPERTY";
	public static final String VARIABLE= "VARIABLE";

	public static final String TEXT= "TEXT";
	public static final String NUMBER= "NUMBER";
	public static final String DECIMAL= "DECIMAL";
	public static final String FUNCTION= "FUNCTION";

	private final Parser parser;
	private final NavRuleProposalManager proposalMgr;
	
	/**
	 * Notified only by applyEdit2; entries whose listener was collected are pruned while
	 * iterating.
	 */
	private Set<WeakReference<IChangeListener>> weakListeners= new HashSet<>();
	/**
	 * Notified only by applyEdit; being a Set, adding an equal listener twice has no effect.
	 */
	private Set<IChangeListener> listeners= new HashSet<>();
	
	/**
	 * Last committed text; isTextChanged, cancel and the applyEdit methods compare against it.
	 */
	private String initialText= "";
	private String text= ""; 

	/**
	 * Parse cache; null means the current text has not been parsed yet.
	 */
	private transient ParsedRule rule;
	/**
	 * Snapshot of the text taken by the first activateRule call; null means no activation is
	 * pending.
	 */
	private String oldRule;

	public NavRuleManager(TypeDefinition td, ValidationContext ctx)
	{
		this(ctx);
		setBaseType(td);
	}

	
	public NavRuleManager(ValidationContext ctx)
	{
		this(new Parser(ctx));
	}

	
	protected NavRuleManager(Parser parser)
	{
		this.parser= parser;
		proposalMgr= new NavRuleProposalManager(parser.ctx, this);
		parser.ctx.registerRuleMgr(this);
	}


	public ValidationContext getContext()
	{
		return parser.ctx;
	}	

	
	public String getText()
	{
		return text;
	}

	
	public String getTextForSave()
	{
		return adjust(text);
	}

	
	public String getOneLineText()
	{
		String txt= "";
		ParsedRule rule= getParsedRule();
		// Falls back to the raw text when parsing failed; otherwise uses the parsed path's string
		// form.
		if(rule.hasErrors() || rule.path == null)
			txt= getText();
		else
			txt= rule.path.toString();
		// The replacement yields a literal backslash followed by n, so line breaks survive as
		// visible two-character escapes.
		return txt.replaceAll(StringUtil.CRLF, "\\\\n").trim();
	}
	
	
	public void setInitialText(String text)
	{
		if(text == null)
			text= "";
		// Sets both fields, so isTextChanged is false right after this call.
		if(!text.equals(this.text))
			reset();
		this.initialText= text;
		this.text= text;
	}
	
	
	public void setText(String text)
	{
		if(text == null)
			text= "";
		if(!text.equals(this.text))
			reset();
		this.text= text;
	}


	public void applyText(String text)
	{
		setText(text);
		applyEdit();
	}
	

	public void addListenerWeak(IChangeListener listener)
	{
		// Deduplicates by equals and drops cleared references in the same pass.
		for(Iterator<WeakReference<IChangeListener>> it= weakListeners.iterator(); it.hasNext();)
		{
			WeakReference<IChangeListener> ref= it.next();
			IChangeListener l= ref.get();
			if(l == null)
				it.remove();
			else if(l.equals(listener))
				return;
		}
		weakListeners.add(new WeakReference<>(listener));
	}

	
	public void addListener(IChangeListener listener)
	{
		listeners.add(listener);
	}

	
	public boolean applyEdit()
	{
		// Listeners get the old and new text before the commit; afterwards setInitialText finds
		// equal text and keeps the cached rule. Both branches return true.
		if(!initialText.equals(text))
		{
			for(Iterator<IChangeListener> it= listeners.iterator(); it.hasNext();)
			{
				IChangeListener l= it.next();
				l.applyEdit(initialText, text);
			}
			setInitialText(text);
			return true;
		}
		return true;
	}

	
	public boolean applyEdit2()
	{
		if(!initialText.equals(text))
		{
			for(Iterator<WeakReference<IChangeListener>> it= weakListeners.iterator(); it.hasNext();)
			{
				WeakReference<IChangeListener> ref= it.next();
				IChangeListener l= ref.get();
				if(l == null)
					it.remove();
				else
					l.applyEdit(initialText, text);
			}
			setInitialText(text);
			return true;
		}
		return true;
	}

	
	public boolean isTextChanged()
	{
		return !initialText.equals(text);
	}

	
	public void cancel()
	{
		text= initialText;
	}

	
	public void rememberCurrentText()
	{
		initialText= text;
	}
	
	
	public String adjust(String text)
	{
		RuleChain chain= parser.scanAndParse(text);
		// The text is returned unchanged unless parsing succeeds with an analyzed operation and no
		// errors.
		if(chain.operation == null || chain.operation.getAnalyzed() == null || chain.hasErrors())
			return text;
		return chain.toIndentedString();
	}


	public String insert(String text, int pos, String input)
	{
		// The input may be widened or emptied first; the caller gets back what was actually
		// inserted.
		input= adaptSpecialInserts(text, pos, input);
		setText(text.substring(0, pos) + input + text.substring(pos));
		return input;
	}

	
	private String adaptSpecialInserts(String text, int offset, String input)
	{
		if(input.length() == 1)
		{
			// Counts quotes before the cursor; an odd count means the cursor is inside a literal.
			// For text "ab" with offset 3, the prefix "ab holds one quote, so inText is true and
			// the next char is a quote, giving an empty input that steps over it. With text a and
			// offset 1 the result is a pair of quotes; inside a literal with a later, unescaped
			// closing quote it becomes quote-plus-quote, splitting the literal into a
			// concatenation.
			if("\"".equals(input))
			{
				// count quote characters to know if we are in a String literal
				String txt= text.substring(0, offset);
				int count= 0;
				for(int pos= txt.indexOf("\""); pos >= 0; pos= txt.indexOf("\"", pos+1))
				{
					count++;
				}
				boolean inText= (count%2) != 0;
				boolean closingExists= text.indexOf("\"",offset+1) > 0;
				if(offset < text.length() && text.charAt(offset) == '"')
				{
					if(inText)
						input= "";
					else
						input= "\"\"+";
				}
				else if(!inText)
					input= "\"\"";
				else if(inText && closingExists && text.charAt(offset-1) != '\\')
					input= "\"+\"";
			}
			else if(")".equals(input) && offset < text.length() && text.charAt(offset) == ')')
			{
				// A closing bracket typed before an identical one inserts nothing, so it is not
				// doubled.
				input= "";
			}
			else if("]".equals(input) && offset < text.length() && text.charAt(offset) == ']')
			{
				input= "";
			}
			else if(text.length() == offset || text.charAt(offset) == ' ')
			{
				if("(".equals(input))
					input= "()";
				else if("[".equals(input))
					input= "[]";
			}
		}
		return input;
	}
	
	
	public void activateRule()
	{
		// Only the first call snapshots the text; later calls do nothing until
		// takeOverActivatedIndentString clears the snapshot.
		if(oldRule == null)
		{
			oldRule= text;
			getParsedRule();
		}
	}
	
	
	public boolean takeOverActivatedIndentString()
	{
		if(rule == null)
			getParsedRule();
		IOperand path= rule.getCorrectPath();
		// setInitialText replaces both committed and current text with the parsed path.
		if(path != null)
			setInitialText(path.toString());
		String activatedRule= oldRule;
		oldRule= null;
		// Returns true only when the resulting text is non-empty and differs from the snapshot
		// taken at activation.
		if(getText().equals(activatedRule) || getText().isEmpty())
			return false;
		return true;
	}


	public TypeDefinition getBaseType()
	{
		return parser.baseTd;
	}
	
	
	public void setBaseType(TypeDefinition td)
	{
		// Resets on any change of base type, including to or from null.
		if(td == null && parser.baseTd != null || td != null && !td.equals(parser.baseTd))
			reset();
		parser.baseTd= td;
	}


	public void setBaseType(String typeName)
	{
		if(parser.setBaseType(typeName))
		{
			reset();
		}
	}
	

	public void reset()
	{
		rule= null;
	}


	public ParsedRule getParsedRule()
	{
		// Locks on the shared parser, as getPartitions does, so parsing runs one call at a time
		// per parser.
		synchronized(parser)
		{
			if(rule == null)
				rule= parser.parseAndTest(text);
			return rule;
		}
	}

	
	public IOperand getCorrectPath()
	{
		return getParsedRule().getCorrectPath();
	}


	public boolean isRuleAvailable()
	{
		if(rule != null)
			return true;
		return false;
	}
	

	public List<RulePartition> getPartitions()
	{
		synchronized(parser)
		{
			List<RulePartition> partitions= parser.parseForEditor(text);
			// A segment bound to a variable becomes VARIABLE; one without a property is a TYPE; a
			// base-typed property is PROPERTY; any other property is RELATION. Other partitions
			// keep their colorName.
			for(RulePartition partition : partitions)
			{
				if(partition.data instanceof NavigationSegment)
				{
					if(((NavigationSegment)partition.data).var != null)
						partition.colorName= VARIABLE; 
					else 
					{
						PropertyDefinition pd= ((NavigationSegment)partition.data).getSegmentPropDef();
						if(pd == null)
							partition.colorName= TYPE;
						else if(pd.getType().isBaseType())
							partition.colorName= PROPERTY;
						else
							partition.colorName= RELATION;
					}
				}
			}
			// Kept for proposals and for insertPartition during drops.
			proposalMgr.partitions= partitions;
			return partitions;
		}
	}

	
	public boolean needRefresh(IPartition p, String text)
	{
		List<RulePartition> list= parser.scan(text);
		// Refresh is skipped only when p is error-free and the new text scans to exactly one
		// partition with p's token.
		if(p == null || p.getError() != null || list.size() != 1 || ((RulePartition)p).token != list.get(0).token)
			return true;
		return false;
	}


	public IProposalManager getProposalManager()
	{
		return proposalMgr;
	}


	/**
	 * Static, so built once and shared by every instance; NUMBER and DECIMAL share a colour.
	 */
	private static Map<String, RGB> map= null;
	public Map<String, RGB> getPartitionColorMap()
	{
		if(map == null)
		{
			map= new HashMap<>();
			map.put(TYPE, new RGB(0, 0, 255));
			map.put(RELATION, new RGB(0, 144, 0));
			map.put(PROPERTY, new RGB(0, 144, 255));
			map.put(VARIABLE, new RGB(207, 92, 10));
			map.put(TEXT, new RGB(107, 107, 107));
			map.put(NUMBER, new RGB(245, 67, 189));
			map.put(DECIMAL, new RGB(245, 67, 189));
			map.put(FUNCTION, new RGB(179, 146, 38));
		}
		return map;
	}


	public void handleDropedElements(ActivityContext sourceCtx, IPartition partition, int offset, boolean copy, boolean link, int pos)
	{
		Object src= sourceCtx.primaryElement;
		RulePartition p= (RulePartition) partition;

		// Unwraps nested wrappers down to the real element.
		while(src instanceof IDataWrapper)
			src= ((IDataWrapper)src).getElement();

		if(src instanceof PropertyDefinition)
		{
			PropertyDefinition pd= (PropertyDefinition) src;
			if(p == null)
			{
				// navigation path is empty
				TypeDefinition td= getBaseType();
				// Owner is compared by identity; with an empty path a matching property replaces
				// the whole text.
				if(td != null && pd.getOwner() == td)
				{
					setText(pd.getName());
				}
			}
			else if(p.token == Tokens.NAME)
			{
				// A NAME partition is expected to carry a NavigationSegment and a FUNCTION
				// partition a Function.
				TypeDefinition td= ((NavigationSegment)p.data).getBaseType();
				if(td != null && pd.getOwner() == td)
				{
					insertPartition(p, pd.getName(), offset);
				}
			}
			else if(p.token == Tokens.FUNCTION)
			{
				TypeDefinition td= ((Function)p.data).getBaseType();
				if(td != null && pd.getOwner() == td)
				{
					insertPartition(p, pd.getName(), offset);
				}
			}
		}
	}


	private void insertPartition(RulePartition partition, String txt, int offset)
	{
		List<RulePartition> partitions= proposalMgr.partitions;
		StringBuilder sb= new StringBuilder();
		if(partitions != null)
		{
			// Reassembles the text from the cached partitions, replacing only the target
			// partition.
			for(int i= 0; i < partitions.size(); i++)
			{
				RulePartition x= partitions.get(i);
				String text= x.getText();
				if(x != partition)
					sb.append(text);
				else
				{
					if(x.token == Tokens.FUNCTION)
					{
						// If the offset is not at the end of the function's text, the name and a
						// dot go before it; for text count() and offset 7 the name is appended
						// after it. A non-function target is replaced by the name.
						if(x.text.length() != offset)
						{
							sb.append(txt).append(".");
							sb.append(text);
						}
						else
						{
							sb.append(text);
							sb.append(txt);
						}
					}
					else
						sb.append(txt);
				}
			}
		}
		else
		{
			// Without cached partitions the text becomes just the name.
			sb.append(txt);
		}
		// setText clears the cached rule, so the new text is reparsed on demand.
		setText(sb.toString());
	}
}
