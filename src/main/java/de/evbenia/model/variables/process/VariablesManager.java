/*
 * Keeps the global variable list in one shared EvaluationContext and evaluates it. initialize must
 * run first: it builds the context, registers a loader and saver with the RepositoryPersistor when
 * one exists, and listens for the all-data-loaded event so that every variable is evaluated after
 * loading. Evaluation clears the stored values, then evaluates each variable's path against the
 * global context and stores the resulting elements. Committing gives unset ids unique random
 * values, then fires notifications whose listeners persist changes and return the change items.
 */
package de.evbenia.model.variables.process;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.variables.persistence.VariablesLoader;
import de.evbenia.model.variables.persistence.VariablesSaver;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VariablesManager implements IApplicationComponent {

	/*
	 * called when occurrences of global variables changed
	 */
	
	public static final EventType GLOBAL_VARS_CHANGED = new EventType();

	/*
	 * similar to GLOBAL_VARS_CHANGED, however, triggers only when edit of a global variable
	 * is commited. Hence, used for permanent variable changes. 
	 */
	
	public static final EventType GLOBAL_VARS_CHANGED_PERMANENTLY = new EventType();
	
	/*
	 * called when a variable validation rule changed
	 */
	
	public static final EventType VARS_RULE_CHANGED = new EventType();

	public static final EventType PERSIST_GLOBAL_VARS_CHANGES = new EventType();
	
	public static final EventType ABOUT_TO_EDIT = new EventType();

	/**
	 * Unlike the static event types, this one belongs to the instance; commitDirtyElements reads
	 * the change items from the data of the notification it fires.
	 */
	public EventType COMMIT_DIRTY_ELEMENTS = new EventType();

	private VariablesSaver saver;

	/**
	 * Set to true by applyChangeItem and persistGlobalVariables; nothing in this class resets it.
	 */
	public boolean finalDirty;

	public EvaluationContext globalContext;

	public String getId() {
		return "VariablesManager";
	}

	public double getPriorityLevel() {
		return 6;
	}

	public void initialize(Environment env) {
		// get references
		RepositoryPersistor pers = (RepositoryPersistor) env
				.getComponent("RepositoryPersistor");
		if (pers != null) {
			
			// register data loader and saver for global variables
			pers.registerDataLoader(new VariablesLoader(this));
			// saver is assigned only here, so methods that use it need a persistor to have been
			// present.
			pers.registerDataSaver((saver = new VariablesSaver(this)));
		}

		globalContext = new EvaluationContext(env);
		
		// register listener
		hookListeners();
		
	}

	public void start() {

	}
	
	public void dispose() {
		Notifier.removeListener(this);
		Notifier.removeListener(GLOBAL_VARS_CHANGED);
		Notifier.removeListener(GLOBAL_VARS_CHANGED_PERMANENTLY);
		Notifier.removeListener(PERSIST_GLOBAL_VARS_CHANGES);
	}

	public List<VariableDefinition> getVariables() {
		return globalContext.validationCtx.variables;
	}

	private void addVariable(VariableDefinition var) {
		globalContext.validationCtx.addVariable(var);
	}
	public void parseAllVariablesAfterLoad() {
		
		// parse all variable rules after loading complete
		globalContext.validationCtx.parseAllVariables();
		
	}

	public void aboutToChangeVarName() {
		
		// activate variable rules before a variable name changes
		globalContext.validationCtx.activateRules();
	}
	/**
	 * Rules are reparsed and values recomputed before the permanent-change event, so listeners see
	 * the new values.
	 */
	public void applyChangeItem() {
		finalDirty = true;
		globalContext.validationCtx.parseAllVariables();
		
		// evaluate variables
		evaluateGlobalVariables();
		Notifier.notify(GLOBAL_VARS_CHANGED_PERMANENTLY);
	}
	public void setUndoManager(UndoManager undoManager) {
		saver.setUndoManager(undoManager);
		
	}

	public List<IChangeItem> commitDirtyElements() {
		// Ids are assigned before persisting so that every saved variable has a nonzero id.
		assignIds();
		Notifier.notify(PERSIST_GLOBAL_VARS_CHANGES);
		return (List<IChangeItem>) Notifier.notify(COMMIT_DIRTY_ELEMENTS, this).data;

		
	}

	/**
	 * An id of 0 means unassigned. Existing nonzero ids are kept, even if two variables share one.
	 * Each unassigned variable draws until it gets a value that is neither 0 nor in use. For
	 * example, with {17, 42} taken, a draw of 5310 is accepted and added to the set.
	 */
	public void assignIds() {
		List<VariableDefinition> list = getVariables();
		Set<Integer> ids = new HashSet<Integer>();
		
		// get all assigned id s
		for (VariableDefinition var : list) {
			if (var.id != 0) {
				ids.add(var.id);
			}
		}
		
		for (VariableDefinition var : list) {
			// assign new id to variables with id 0
			while(var.id == 0) {
				// Math.random() is in [0, 1), so the truncated id is 0 to 9999; for example,
				// 0.53104 gives 5310.
				int id = (int) (Math.random() * 10000);
				
				// test that id is not equal to a set one, if so create new one
				if (ids.contains(id) || id == 0) {
					continue; 
				} else {
					ids.add(id);
					var.id = id;
				}
			}
		}
		
	}

	public void persistGlobalVariables() {
		saver.persistGlobalVariables();
		finalDirty = true;
		
	}

	private void hookListeners() {
		// register listener
		 Notifier.addListener(new Listener(this,
		 IDataLoader.ALL_DATA_LOADED, 6) {
		
		 public void handleEvent(Notifier.Notification event) {
			 
			 evaluateGlobalVariables();
			 
		 }});
	
		
	}

	public void evaluateGlobalVariables() {
		// clear all
		 globalContext.clearVariableValues();
		 
		 for (VariableDefinition var : getVariables()) {
			 evaluateGlobalVariable(var);  
		 }
		
	}

	public void evaluateGlobalVariable(VariableDefinition var) { 
		// Definitions that are not in the global list are ignored.
		if (!globalContext.validationCtx.variables.contains(var)) {
			return;
		} else {
			try {
				List<? extends IElement> elements = Evaluator.evaluateElement(null, var.getCorrectPath(), globalContext);
				 globalContext.setVariableValues(var, elements);
			} catch (EvaluationException e) {
				// A failed evaluation is only printed, and the variable keeps no value.
				e.printStackTrace();
			}
		}
		
		
	}

}
