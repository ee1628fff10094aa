package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.evaluation.entities.ElementClipboard;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.IfFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.history.entities.transactions.CreateTransaction;
import de.evbenia.model.history.entities.transactions.CutTransaction;
import de.evbenia.model.history.entities.transactions.DeleteTransaction;
import de.evbenia.model.history.entities.transactions.IfTransaction;
import de.evbenia.model.history.entities.transactions.RelateTransaction;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * The application component that handles the correspondence between the
 * {@link Evaluator} and the editing part of the GUI (take creation of model elements
 * as example): It takes a {@link NavigationSegment} as parameter, evaluates it, and
 * deals with the result of that evaluation (e.g. creates a view entry).</br>
 *
 * The clipboard functionality is handed by an embedded {@link ElementClipboard}.</p>
 * 
 *
 * @see Evaluator
 * @see ElementClipboard
 * 
 */
public class ElementEditingManager implements IApplicationComponent {
	/**
	 * Can be used to notify GUI about the following insertion of values.
	 */
	public static final EventType ABOUT_TO_WRITE = new EventType();
	
	/**
	 * Holds only the most recent registration: every register call clears it first.
	 */
	private final ElementClipboard cb = new ElementClipboard();

	/**
	 * Set only by initialize; every component lookup below goes through it, so initialize must run
	 * before any editing call.
	 */
	private Environment env;
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	public String getId() {
		return "ElementEditor";
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	public double getPriorityLevel() {
		return 3.4;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(Environment env) {
		this.env= env;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void start() {}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void dispose() {}
	
	
	/**
	 * 
	 *
	 * @return reference to the current instance of the {@link ModelHistoryManager}
	 */
	public ModelHistoryManager getHistoryManager(){
		// Callers treat a null result as having no undo history: the edit still runs, just without
		// a transaction.
		return (ModelHistoryManager) env.getComponent("HistoryManager");
	}
	

	private ModelKernelManager getKernelManager(){
		return (ModelKernelManager) env.getComponent("KernelManager");
	}
	
	/**
	 * Starts a cut transaction at the history manager.
	 * <b>Always finish transaction by {@link #finishTransaction()} </b>, preferably
	 * in a <code>finally</code>-block.
	 *
	 */
	public void startCutTransaction(){
		getHistoryManager().startCutTransaction();
	}
	
	public void startNewLineTransaction(){
		getHistoryManager().startNewLineTransaction();
	}
	
	/**
	 * Will commit a started transaction.
	 *
	 * @return <code>true</code> if a transaction was actually committed
	 */
	public boolean finishTransaction(){
		ModelHistoryManager history= getHistoryManager();
		// Yields false when no history manager exists, even though the caller's edit may have been
		// applied.
		if(history!=null && history.commitTransaction())
			return true;
		
		return false;
	}

	/**
	 * Rollback of transaction (e.g. to undo creation of an element).
	 */
	public void rollbackTransaction(){
		ModelHistoryManager history= getHistoryManager();
		if(history!=null)
			history.rollbackCurrentTransaction();
	}
	
	
	/**
	 * {@link Evaluator#setElementValue(EvaluationResultSegment, IOperand, Object, boolean, EvaluationContext)}
	 * 
	 * @param element 
	 * @param path 
	 * @param value 
	 * @param ctx For executing filter rules (restrictions).
	 * @throws EvaluationException  
	 */
	public void setElementValue(EvaluationResultSegment element, IOperand path, Object value, EvaluationContext ctx) throws EvaluationException{
		EvaluationException evaluationFailure= null;
		
		// Only a NavigationSegment path can be written to; null is rejected with the same message.
		if(path==null || !(path instanceof NavigationSegment)){
			throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath,path));
		}
		
		PropertyDefinition pd = path.getResultingPropDef();
		
		if(pd==null)
			throw new EvaluationException(new I18NMessage(EvaluationMessage.WrongPath,path));
				
		// The value is adapted before any transaction starts, so a failure here leaves no
		// transaction open.
		IFieldEntry entry= pd.adaptValue(value);
		
		ModelHistoryManager history= getHistoryManager();
		try {
			if(history!=null)
				history.startPropSetTransaction(entry,pd);
		
			Evaluator.setElementValue(element, path, entry, false, ctx);
		} catch (EvaluationException e) {
			// Kept instead of thrown so the finally block decides between rollback and commit,
			// then rethrows.
			evaluationFailure= e;
		} finally{
			if(evaluationFailure!=null){
				rollbackTransaction();
				throw evaluationFailure;
			}
			else
				finishTransaction();
		}
	}
	
	/**
	 * {@link Evaluator#newElement(EvaluationResultSegment, IOperand, EvaluationResultSegment, IOperand, EvaluationContext)}
	 * 
	 * @param parent 
	 * @param path 
	 * @param ref 
	 * @param adHocFilter 
	 * @param ctx 
	 * @return {<link EvaluationResultSegment} to which new element is related to
	 * @throws EvaluationException  
	 */
	public EvaluationResultSegment newElement(EvaluationResultSegment parent, IOperand path, EvaluationResultSegment ref, IOperand adHocFilter, EvaluationContext ctx) throws EvaluationException{
		if(path==null)
			throw new EvaluationException(EvaluationMessage.InvalidPath);
		
		ModelHistoryManager history= getHistoryManager();
		CreateTransaction tr = null;
		if(history!=null)
			tr = history.startCreateTransaction(false);
		
		try {	
			EvaluationResultSegment element = Evaluator.newElement(parent, path, ref, adHocFilter, ctx);
			// A null element leaves tr.te unset and the transaction is still finished below.
			if(tr!=null && element !=null)
				tr.te = element.getTypedElement();
			
			return element;
		}catch (EvaluationException e) {
			rollbackTransaction();
			throw new EvaluationException(this,new I18NMessage(EvaluationMessage.CannotCreate, path.getResultingType().getName()),e);
		} finally{
			// Runs after the rollback in the catch block as well, so finishTransaction is reached
			// on both paths.
			finishTransaction();
		}
	}
		
	/**
	 * Deletes the {@link EvaluationResultSegment} and all its children.
	 * 
	 * @param elements
	 * @param td the {@link TypeDefinition} at which the delete will be performed (e.g. a line base)
	 * @throws EvaluationException  
	 */
	public void deleteElements(List<EvaluationResultSegment> elements, TypeDefinition td) throws EvaluationException {
		// An empty list starts no transaction.
		if(elements.isEmpty())
			return;
		
		Message problems = Message.createCoverMessage(this, EvaluationMessage.CannotDelete);
		
		ModelHistoryManager history= getHistoryManager();
		DeleteTransaction tr = null;
		if(history!=null)
			tr = history.startDeleteTransaction();
		try {
			for(EvaluationResultSegment element: elements){
				// Climbs from the given segment towards its parents until a segment of type td is
				// found; reaching a line base first deletes nothing for this entry.
				while(element!=null){
					if(element.getType()==td){
						TypedElement te = element.getTypedElement();
						if(te!=null){
							if(history!=null)
								history.startDeleteTransaction();
							try{
								// A failure here skips deleting this element and its dependents.
								PropertyHandler.checkForControlledPaths(te, null);
								if(tr !=null)
									tr.setElement(te);
								
								getKernelManager().getTypeManager(td).deleteElement(te);
								// Dependents are deleted after the element itself, inside the same
								// nested transaction.
								deleteDependentsOfDeletedElement(te);	
								
								finishTransaction();
							}catch (EvaluationException e) {
								rollbackTransaction();
								problems.add(e.getProblems());
							}
						}
						// Stops at the first td-typed segment even when it has no typed element.
						break;
					}
					else if(element.isLineBase())
						break;
				
					element= element.getParent();
				}
			}
		}finally{
			if(!problems.isEmpty()){
				rollbackTransaction();
				throw new EvaluationException(problems);
			}
			else
				finishTransaction();
		}
	}
	
	/**
	 * Delete forward relations of given element (e.g. to delete constraints when
	 * deleting equations).
	 *
	 * @param te 
	 * @throws EvaluationException  
	 */
	private void deleteDependentsOfDeletedElement(TypedElement te) throws EvaluationException {
		// Called after te was deleted; its type and relations are still read from it here. Only
		// one level deep: dependents of dependents are not deleted.
		for(PropertyDefinition pd : te.getType().getPropDefs()){
			// if pd is a relation hosted by the deleted element's own type:
			if(pd.getType().hostType==te.getType()){
				try {
					List<TypedElement> dependents = PropertyHandler.getRelatedAsList(te, pd);
					for(TypedElement dte : dependents){
						PropertyHandler.checkForControlledPaths(dte, null);
						getKernelManager().getTypeManager(dte.getType()).deleteElement(dte);
					}
				} catch (InvalidArgumentException e) {}
			}
		}
	}
		
	public void registerElementsInClipboard(List<?> elements){
		cb.clear();
		for(Object element: elements){
			// Entries that are not segments are dropped silently.
			if(element instanceof EvaluationResultSegment)
				cb.add((EvaluationResultSegment)element);
		}
	}
	
	void registerElementInClipboard(EvaluationResultSegment element){
		cb.clear();
		cb.add(element);
	}
	
    /**
     * Mainly for passing selection as parameter to relating process.
     * 
     * @return clipboard elements
     */
    public List<EvaluationResultSegment> getClipboardElements(){
		return cb.getElements();
	}
	
    /**
     * Resets the {@link #cb}.
     *
     * @param elements 
     * @throws EvaluationException  
     */
    public void cutElements(List<EvaluationResultSegment> elements)  throws EvaluationException{
		if(elements.isEmpty())
			return;
		
		List<EvaluationResultSegment> cutElements = new ArrayList<EvaluationResultSegment>();

		ModelHistoryManager history= getHistoryManager();
		CutTransaction tr = null;
		AbstractTransaction outer = null;
		
		if(history!=null)
			outer = history.getCurrentTransaction();
		
		// Reuses a cut transaction opened through startCutTransaction, so successive calls record
		// into the same transaction.
		if(outer instanceof CutTransaction)
			tr= (CutTransaction) outer;
		else if(history!=null)
			tr = history.startCutTransaction();
		
		try {
			for(EvaluationResultSegment element: elements){
				if(tr!=null){	// set parent to cut from
					// Recorded before the cut because the parent link is cleared at the end of
					// this iteration.
					tr.setCutElement(element.getTypedElement());
					if(element.getParent()!=null)
						tr.setFromElement(element.getParent().getTypedElement());
				}
				EditRelationHandler.cutElementFromSegmentParent(element);
				cutElements.add(element);
				
				// Detaches the clipboard copy from its former parent.
				element.setParent(null);
			}
		} catch (EvaluationException e) {
			rollbackTransaction();
			throw e;
		} finally{
			finishTransaction();
		}
		// Only reached when every element was cut; on an exception the clipboard keeps its
		// previous content.
		registerElementsInClipboard(cutElements);
	}

	/**
	 * (Explicit) relate for if-function: sets source object and path upon which 
	 * navigation will be performed, to the if function control, before relating element.
	 * Relation will be added physically to result set of composite operand (to display 
	 * in GUI for example).
	 *
	 * @param element yet unrelated element (as created by {@link TypeManager#newUnrelatedElement(EvaluationContext)})
	 * @param ifPath 
	 * @param controlledPath
	 * @param ctx 
	 * @throws EvaluationException  
	 */
	public void relateIfFunction(EvaluationResultSegment element, IfFunction ifPath, String controlledPath, EvaluationContext ctx) throws EvaluationException{	
		ModelHistoryManager history= getHistoryManager();
		IfTransaction tr = null;
		try {
			if(history!=null){
				tr= history.startIfTransaction();
				tr.msg = EditRelationHandler.relateIf(element, ifPath, controlledPath, ctx);
			}
			else
				EditRelationHandler.relateIf(element, ifPath, controlledPath, ctx);
		} finally{
			// Runs whether or not relateIf throws.
			finishTransaction();
		}
	}
	
	/**
	 * {@link EditRelationHandler#getRelateCascade(TypeDefinition, EvaluationResultSegment, IOperand)}
	 * 
	 * @param targetTd 
	 * @param element 
	 * @param path 
	 * @return As given by {@link EditRelationHandler#getRelateCascade(TypeDefinition, EvaluationResultSegment, IOperand)}.
	 * @throws EvaluationException  
	 */
	public EvaluationResultSegment getRelateCascade(TypeDefinition targetTd, 
														 EvaluationResultSegment element, 
														 IOperand path) throws EvaluationException {
				
		return EditRelationHandler.getRelateCascade(targetTd, element, path);		
	}	
	
	
	/**
	 * Relates the typed element to given dangling {@link EvaluationResultSegment}.
	 * 
	 * @param cascade as given by {@link #getRelateCascade(TypeDefinition, EvaluationResultSegment, IOperand)}, preferably search result
	 * @param te may be <code>null</code> in which case existing relations will be dissolved
	 * @param ctx 
	 * 
	 * @throws EvaluationException  
	 */
	public void relateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx) throws EvaluationException{
		ModelHistoryManager history= getHistoryManager();
		CutTransaction tr = null;
		RelateTransaction tr1 = null;
		try {
			if(te==null){
				if(history!=null)
					tr = history.startCutTransaction();
				
				EditRelationHandler.cutElementFromSegmentParent(cascade);
				if(tr !=null){
					// Recorded after the cut, so the from element is whatever parent the cascade
					// still has after cutElementFromSegmentParent.
					tr.setCutElement(cascade.getTypedElement());
					if(cascade.getParent()!=null)
						tr.setFromElement(cascade.getParent().getTypedElement());
				}
			}
			else{
				if(history!=null)
					tr1 = history.startRelateTransaction();
				doRelateElement(cascade, te, ctx, tr1);
			}
		} catch (EvaluationException e) {
			rollbackTransaction();
			throw e;
		} finally{
			finishTransaction();
		}
	}
	
	/**
	 * Relate multiple elements at once (i.e. one phy. model transaction).
	 *
	 * @param targets target segments; the cascade is merged into each of them
	 * @param cascade the cascade by which the source elements are related
	 * @param sources source elements as selected by user
	 * @param copy if <code>true</code> every source is related for each target, else
	 * only the source at the target's position
	 * @throws EvaluationException  
	 */
	public void relateElements(List<EvaluationResultSegment> targets, EvaluationResultSegment cascade, List<EvaluationResultSegment> sources, boolean copy) throws EvaluationException{
		
		ModelHistoryManager history= getHistoryManager();
		RelateTransaction tr = null;
		try {
			if(history!=null)
				tr = history.startRelateTransaction();
			
			for(int ind=0; ind<targets.size(); ind++){
				EvaluationResultSegment target = targets.get(ind);
				// The same cascade is merged into every target and reused for each relate.
				Evaluator.mergeCascades(cascade, target);
				
				EvaluationContext ctx = target.lineContext;
				if(copy){
					// With copy, every source goes to every target: 2 targets and 3 sources give 6
					// relations.
					for(EvaluationResultSegment source: sources){
						TypedElement te = source.getTypedElement();
						doRelateElement(cascade, te, ctx, tr);
					}
				}
				else{
					// Without copy, sources pair with targets by index; targets past the last
					// source get nothing, and surplus sources are ignored.
					if(ind<sources.size()){
						TypedElement te = sources.get(ind).getTypedElement();
						doRelateElement(cascade, te, ctx, tr);
					}
				}
			}
		} catch (EvaluationException e) {
			rollbackTransaction();
			throw e;
		} catch(Exception ex){
			// Any other exception is rolled back and not rethrown, so the caller sees a normal
			// return.
			rollbackTransaction();
		} finally{
			finishTransaction();
		}
	}

	private void doRelateElement(EvaluationResultSegment cascade, TypedElement te, EvaluationContext ctx, RelateTransaction tr) throws EvaluationException {
		EditRelationHandler.relateElement(cascade, te, ctx);
		if(tr !=null){
			// Recorded after relating, so the transaction holds the cascade's typed element as it
			// is after the relate.
			tr.setRelElement(cascade.getTypedElement());
			if(cascade.getParent()!=null)
				tr.setBaseElement(cascade.getParent().getTypedElement());
		}
	}
	
	/**
	 * Creates a {@link EvaluationResultSegment} that will eventually be related 
	 * to the given line or to a super line.
	 *
	 * @param source source element which is to be related
	 * @param target target of the relation
	 * @param reference reference element
	 * @return as given by {@link EditRelationHandler#getLineRelationCascade(EvaluationResultSegment, EvaluationResultSegment, EvaluationResultSegment)}
	 * @throws EvaluationException  
	 */
	public EvaluationResultSegment getLineRelationCascade(EvaluationResultSegment source, EvaluationResultSegment target, EvaluationResultSegment reference) throws EvaluationException {
		return EditRelationHandler.getLineRelationCascade(source, target, reference);
	}	
	
	
	/**
	 * Using currently selected elements as source objects, relate these by the given
	 * cascade as given by {@link #getLineRelationCascade(EvaluationResultSegment, EvaluationResultSegment, EvaluationResultSegment)}
	 * (returns <code>null</code> if the cascade is <code>null</code>).
	 *
	 * @param cascade as given by {@link #getLineRelationCascade(EvaluationResultSegment, EvaluationResultSegment, EvaluationResultSegment)}
	 * @param parent its line context is used for relating
	 * @param sources each of them will be related by the cascade
	 * @param reference reference element for the relation
	 * @param after if <code>true</code> relation is placed after the reference
	 * @param copy if <code>false</code> source objects may be cut from their line
	 * @param replace if <code>true</code> only the first source object is related, replacing the reference
	 * @return The {@link EvaluationResultSegment} to which the relation was actually set to (e.g. for refreshing
	 * the view and selecting the corresponding element).
	 * @throws EvaluationException  
	 */
	public EvaluationResultSegment relateElements(EvaluationResultSegment cascade, 
															  EvaluationResultSegment parent, 
															  List<EvaluationResultSegment> sources, 
															  EvaluationResultSegment reference, 
															  boolean after,
															  boolean copy, 
															  boolean replace)  throws EvaluationException{
		
		Message problems = Message.createCoverMessage(this, EvaluationMessage.LinkingFailed);
		
		ModelHistoryManager history= getHistoryManager();
	
		RelateTransaction tr = null;
		// Started before the null check, so a null cascade still passes through the finally block.
		if(history!=null)
			tr = history.startRelateTransaction();
		try {
			EvaluationResultSegment toSelect=null;
			EvaluationResultSegment newRef= reference;
			
			if(cascade==null)
				return null;
			
			EvaluationResultSegment segment= cascade;
			
			Iterator<EvaluationResultSegment> it= sources.iterator();
			while(it.hasNext()){
				EvaluationResultSegment source = it.next();

				try{

					if(!copy){
						// cut source from its line if it belongs to a different element of the target's line type:
						EvaluationResultSegment sourceObj=source.getLineParent();
						EvaluationResultSegment targetObj=cascade.getLineParent();
						// Cuts only when both line parents have the same type but are different
						// elements, compared with equals.
						if(sourceObj !=null && targetObj!=null && sourceObj.getType()==targetObj.getType() && !sourceObj.getElement().equals(targetObj.getElement())){
							EditRelationHandler.cutElementFromSegmentParent(findLineChildElement(source));
						}
					}


					// A failing source is collected in problems and the loop moves on to the next
					// source.
					EditRelationHandler.relateElement(segment, source.getTypedElement(), newRef, after, replace, parent.lineContext);

					// Only the first source that relates without exception is recorded and
					// returned.
					if(toSelect==null){
						toSelect= segment;
						if(tr !=null){
							tr.replace = replace;
							tr.setRelElement(segment.getTypedElement());
							if(segment.getParent()!=null){
								if(replace)
									tr.setBaseElement(newRef.getTypedElement());
								else
									tr.setBaseElement(segment.getParent().getTypedElement());
							}
						}
					}
					
					// With replace, the loop ends after the first success; sources that failed
					// before it were already skipped.
					if(replace)
						break;
					
					// further sources are placed after the previous one:
					if(sources.size()>1)
						after= true;

					// prepare a new segment for the next source:
					if(it.hasNext()){
						// Chains the sources: with A, B and C, A goes next to the reference, B
						// after A's segment and C after B's.
						newRef = segment;
						segment = new EvaluationResultSegment(segment.getParent(), segment.operand, null);
					}
				}catch (EvaluationException e) {
					problems.add(e.getProblems());
				}
			}
			// The finally block can still throw, which replaces this return value; then every
			// relation made here is rolled back, including those that succeeded.
			return toSelect;
		}finally{
			if (!problems.isEmpty())
				rollbackTransaction();
			else
				finishTransaction();
			
			if (!problems.isEmpty())
				throw new EvaluationException(problems);
		}
	
	}

	/**
	 * Ignores multiple occurrences of line child elements.
	 *
	 * @param elements 
	 * @return all line child objects of given list of {@link EvaluationResultSegment}
	 */
	public List<EvaluationResultSegment> findLineChildElements(List<EvaluationResultSegment> elements) {
		List<EvaluationResultSegment> toUse = new ArrayList<EvaluationResultSegment>();
		for(EvaluationResultSegment element:elements){
			EvaluationResultSegment lineChild = findLineChildElement(element);
			// Duplicates are found with contains, so equality follows the segments' equals.
			if(lineChild!=null && !toUse.contains(lineChild))
				toUse.add(lineChild);
		}
		return toUse;
	}
	
	
	/**
	 * Starts at the nearest line base at or above element, itself included, and returns the first
	 * segment from there upward whose parent is a line base. Returns null if there is none.
	 */
	private EvaluationResultSegment findLineChildElement(EvaluationResultSegment element) {
		// find line base:
		while(element!=null){
			if(element.isLineBase())
				break;
			element = element.getParent();
		}
		
		// get child:
		while(element!=null){
			if(element.getParent()!=null){
				if(element.getParent().isLineBase())
					return element;
			}
			element = element.getParent();
		}
		return null;
	}
	
}
