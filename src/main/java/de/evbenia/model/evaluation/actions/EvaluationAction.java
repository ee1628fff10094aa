package de.evbenia.model.evaluation.actions;

import de.evbenia.core.actions.IActionHandler;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.startup.StartUpManager;

import java.util.Date;
import java.util.List;

/**
 * root of all {@link IActionHandler} which use the model evaluation functionality. <code>EvaluationAction</code> provides
 * some central fields and methods to simplify the execution of such an action.
 */
public abstract class EvaluationAction implements IActionHandler {
	protected Environment env;
	protected ModelKernelManager mgr;
	protected MetaModelManager mmm;
	protected VariablesManager vMgr;
	protected EvaluationContext ctx;
	protected Parser parser;
	protected ElementEditingManager editor;
	
	@Override
	public String getActionDescription() {
		// An empty description is the default; subclasses that want one must override this.
		return "";
	}
	
	/**
	 * initializes all central fields and objects
	 */
	protected void initialize(){
		// Only the first call looks up the components; later calls are no-ops because env is
		// already set. Call this before using any of the protected fields.
		if (env==null){
			env=StartUpManager.getDefault().getEnv();
			mgr=(ModelKernelManager)env.getComponent("KernelManager");
			mmm=(MetaModelManager)env.getComponent("MetaModelManager");
			vMgr=(VariablesManager)env.getComponent("VariablesManager");
			// The global context of the variables manager becomes the default context, and the
			// parser validates against that same context's validation context.
			ctx=vMgr.globalContext;
			parser=new Parser(ctx.validationCtx);
			editor=(ElementEditingManager)env.getComponent("ElementEditor");
		}
	}

	/**
	 * evaluates the <b>path</b> along this base.
	 * 
	 * @param base
	 *            the base of this path
	 * @param path
	 *            the path to follow
	 * @return the {@link List} of matching {@link IElement elements}
	 * @throws EvaluationException an exception occurred during evaluation e.g. an operation is not defined (e.g. assigning
	 * a string to an integer property).
	 */
	protected List<IElement> evaluateList(EvaluationResultSegment base, String path) throws EvaluationException{
		return evaluateList(base, getOperand(base, path));
	}
	
	/**
	 * evaluates the {@link IOperand} along this base.
	 * 
	 * @param base
	 *            the base of this operand
	 * @param op
	 *            the path to follow
	 * @return the {@link List} of matching {@link IElement elements}
	 * @throws EvaluationException an exception occurred during the evaluation of the given operand.
	 */
	protected List<IElement> evaluateList(EvaluationResultSegment base, IOperand op) throws EvaluationException{
		// A base with its own line context is evaluated in that context; a null base, or one
		// without a line context, falls back to the global ctx.
		return Evaluator.evaluateElement(base, op, (base!=null && base.lineContext!=null)?base.lineContext:ctx);
	}
	
	/**
	 * evaluates the <b>path</b> along this base and returns the unique result.
	 * 
	 * @param base
	 *            the base of this path
	 * @param path
	 *            the path to follow
	 * @return the matching {@link EvaluationResultSegment element}
	 * @throws EvaluationException {@link #evaluateList(EvaluationResultSegment, String)}
	 */
	protected EvaluationResultSegment evaluateElement(EvaluationResultSegment base, String path) throws EvaluationException {
		List<IElement> list = evaluateList(base, path);
		// Only the first match is returned, cast to EvaluationResultSegment; further matches are
		// ignored, and no match gives null.
		return (!list.isEmpty())?(EvaluationResultSegment)list.get(0):null;
	}	  
	
	/**
	 * evaluates the <b>path</b> along this base. Calls {@link #evaluateList(EvaluationResultSegment, String)} and returns the {@link IElement}s
	 * String value. 
	 * @param base
	 *            the base of this path
	 * @param path
	 *            the path to follow (axis1.prop.axis2.prop)
	 * @return the String value or an empty String if the path had no match.
	 * @throws EvaluationException {@link #evaluateList(EvaluationResultSegment, String)}
	 */
	protected String evaluateString(EvaluationResultSegment base, String path) throws EvaluationException{
		List<IElement> list = evaluateList(base, path);
		// As with the other typed getters, only the first match counts.
		return (!list.isEmpty())?list.get(0).getStringValue():"";
	}
	
	/**
	 * evaluates the <b>path</b> along this base. Calls {@link #evaluateList(EvaluationResultSegment, String)} and returns the {@link IElement}s
	 * number value as integer.
	 * @param base
	 *            the base of this path
	 * @param path
	 *            the path to follow (axis1.prop.axis2.prop)
	 * @return the number value or 0 if the path had no match.
	 * @throws EvaluationException {@link #evaluateList(EvaluationResultSegment, String)}
	 */
	protected int evaluateInteger(EvaluationResultSegment base, String path) throws EvaluationException{
		List<IElement> list = evaluateList(base, path);
		// intValue() truncates the number, e.g. 2.7 becomes 2 and -2.7 becomes -2. No match gives
		// 0, which is the same as a real 0.
		return (!list.isEmpty())?list.get(0).getNumberValue().intValue():0;
	}
	
	/**
	 * evaluates the <b>path</b> along this base. Calls {@link #evaluateList(EvaluationResultSegment, String)} and returns the {@link IElement}s
	 * boolean value.
	 * @param base
	 *            the base of this path
	 * @param path
	 *            the path to follow (axis1.prop.axis2.prop)
	 * @return the boolean value or false if the path had no match.
	 * @throws EvaluationException {@link #evaluateList(EvaluationResultSegment, String)}
	 */
	protected boolean evaluateBoolean(EvaluationResultSegment base, String path) throws EvaluationException{
		List<IElement> list = evaluateList(base, path);
		return (!list.isEmpty())?list.get(0).getBooleanValue():false;
	}
	
	/**
	 * evaluates the <b>path</b> along this base. Calls {@link #evaluateList(EvaluationResultSegment, String)} and returns the {@link IElement}s
	 * date value.
	 * @param base
	 *            the base of this path
	 * @param path
	 *            the path to follow (axis1.prop.axis2.prop)
	 * @return the date value or 0 (Long) if the path had no match.
	 * @throws EvaluationException {@link #evaluateList(EvaluationResultSegment, String)}
	 */
	protected long evaluateDate(EvaluationResultSegment base, String path) throws EvaluationException {
		List<IElement> list=evaluateList(base, path);
		// The value of the first match must be a Date, or the cast throws ClassCastException. No
		// match gives 0L, which is the same as a date at the epoch.
		return (!list.isEmpty())?((Date)list.get(0).getValue()).getTime():0L;
	}

	/**
	 * Acts as a wrapper for
	 * {@link ElementEditingManager#setElementValue(EvaluationResultSegment, IOperand, Object, EvaluationContext)} by
	 * passing the target path and the current context.
	 * 
	 * @param element the base for this operation
	 * @param path the path by which the target element is found (below the base). (axis1.axis2.prop1.prop2)
	 * @param value the value as primitive type (Double, Boolean, String, Date, or IElement)
	 * 
	 * @throws EvaluationException an exception occurred during the operation e.g. the rule for the path is invalid.
	 */
	protected void setElementValue(EvaluationResultSegment element, String path, Object value) throws EvaluationException{
		IOperand rule = getOperand(element, path);
		// The global ctx is always passed here, even when the element has a line context, unlike
		// evaluateList.
		editor.setElementValue(element, rule, value, ctx);
	}
	
	/**
	 * Acts as a wrapper for
	 * {@link ElementEditingManager#newElement} by
	 * creating the path rule and passing the current context.
	 * 
	 * @param parent the base for this action
	 * @param path  the path to the new element (must contain the final type at the end (axis1.axis2or!prop)
	 * @return the created element or null if failed
	 * @throws EvaluationException an exception occurred during the evaluation of target value(s)
	 */
	protected EvaluationResultSegment newElement(EvaluationResultSegment parent, String path) throws EvaluationException{
		IOperand rule = getOperand(parent, path);
		// The path is parsed against the parent's type, and the global ctx is passed.
		return editor.newElement(parent, rule, null, null, ctx);
	}
	
	/**
	 * returns a parsed rule, made from the path and the current type definition of the element.
	 */
	protected ParsedRule getRule(EvaluationResultSegment base, String path){
		// A null base parses the path with no base type.
		TypeDefinition td = (base!=null)?base.getType():null;
		return getRule(td, path);
	}
	
	protected ParsedRule getRule(TypeDefinition td, String path){
		// The shared parser's baseTd is changed before each parse, so calls on the same action
		// must not overlap.
		parser.baseTd=td;
		return parser.parseAndTest(path);
	}
	
	/**
	 * Returns the path as an {@link IOperand} for the element.
	 */
	protected IOperand getOperand(EvaluationResultSegment base, String path){
		return getRule(base, path).getCorrectPath();
	}
}
