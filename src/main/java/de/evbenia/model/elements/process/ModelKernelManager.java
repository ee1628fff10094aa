package de.evbenia.model.elements.process;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.persistence.TablesLoader;
import de.evbenia.model.elements.persistence.TablesSaver;
import de.evbenia.model.elements.process.events.ElementCreatedEvent;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.elements.process.events.PropertyChangedEvent;
import de.evbenia.model.elements.process.events.UnrelateEvent;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Central component of the Application Kernel dealing with all models elements 
 * and property values.
 *
 */
public class ModelKernelManager implements IApplicationComponent {

	private Environment env;
	
	private MetaModelManager mmm;
	
	private ModelHistoryManager hMgr;
	
	private final Map<TypeDefinition, TypeManager> typeManagers = new HashMap<>();
	
	/** Saver of the table data, also contributing interim files */
	public TablesSaver saver;
	
	public String getId() {
		return "KernelManager";
	}

	public double getPriorityLevel() {
		return 3.1;
	}

	@Override
	public void initialize(Environment environment) {
		this.env = environment;
		// Without a RepositoryPersistor no loader or saver is registered and saver stays null.
		RepositoryPersistor pers = (RepositoryPersistor)env.getComponent("RepositoryPersistor");
		
		mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		if(pers!=null){
			pers.registerDataLoader(new TablesLoader(mmm.getMetaModel(), this));
			pers.registerDataSaver(saver=new TablesSaver(this));
			pers.registerInterimFileContributor(saver);
		}
		
		/* Once all data is loaded, pass the history manager to the saver and hook the listeners */
		Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 6) {
			public void handleEvent(Notifier.Notification notification) {				
				if(saver!=null)
					saver.setHistoryManager(hMgr);
				// Listeners are only added after loading, so events raised while loading never
				// mark types dirty. Each ALL_DATA_LOADED notification adds another set.
				hookListeners();
			}
		});
	}
	
	@Override
	public void start() {
		hMgr = (ModelHistoryManager)env.getComponent("HistoryManager");
	}
	
	public void dispose() {
		Notifier.removeListener(this);
	}
	
	/**
	 * Registers all listener.
	 */
	public void hookListeners(){
		
		Notifier.addListener(new Listener(this, ElementCreatedEvent.TYPE, 4) {
			public void handleEvent(Notifier.Notification event) {
				ElementCreatedEvent ece = (ElementCreatedEvent)event.event;
				getTypeManager(ece.te.getType()).markDirty();
			}
		});
		
		Notifier.addListener(new Listener(this, ElementDeletedEvent.TYPE, 4) {
			public void handleEvent(Notifier.Notification event) {
				ElementDeletedEvent ede = (ElementDeletedEvent)event.event;
				TypeDefinition td = ede.te.getType();
				getTypeManager(td).markDirty();
				// Types with a property of the deleted element's type are also marked for saving.
				markRelatedTypesDirty(td, false);
			}
		});
		
		Notifier.addListener(new Listener(this, PropertyChangedEvent.TYPE, 4) {
			public void handleEvent(Notifier.Notification event) {
				PropertyChangedEvent pce = (PropertyChangedEvent)event.event;
				getTypeManager(pce.te.getType()).markDirty();
			}
		});
		
		Notifier.addListener(new Listener(this, UnrelateEvent.TYPE, 4) {
			public void handleEvent(Notifier.Notification event) {
				UnrelateEvent ue = (UnrelateEvent)event.event;
				// Only the type of the first element is marked dirty.
				getTypeManager(ue.first.getType()).markDirty();
			}
		});
		
	}
	
	/**
	 * Returns the type manager in the current KernelManager by its id.
	 * @param id
	 * @return the type manager or null if there is no matching type
	 */
	public TypeManager getTypeManager(int id){
		// Null when the meta model has no user type with this id.
		return getTypeManager(mmm.getMetaModel().getUserType(id));
	}
	
	/**
	 * Returns the type manager in the current KernelManager by its index.
	 * @param index
	 * @return the type manager or null if there is no matching type
	 */
	public TypeManager getTypeManagerByIndex(int index){
		return getTypeManager(mmm.getMetaModel().getUserTypeByIndex(index));
	}
	
	/**
	 * Returns the type manager in the current KernelManager by the given type object.
	 * @param td
	 * @return the type manager or null if there is no matching type
	 */
	public synchronized TypeManager getTypeManager(TypeDefinition td){
		
		// For any non-null type a manager is created on first request, so only a null type yields
		// null.
		if(td==null)
			return null;
		
		TypeManager tm = typeManagers.get(td);
		if(tm!=null)
			return tm;
		
		tm = new TypeManager(td);
		typeManagers.put(td, tm);
		return tm;
	}
	
	/**
	 * Returns all dirty TypeManager and resets their dirty state.
	 * @return the dirty type managers
	 */
	public List<TypeManager> getDirtyTypeManagers(){
		List<TypeManager> list = new ArrayList<>();
		for(TypeManager tm : typeManagers.values()){
			// Checking resets the state, so a second call returns an empty list until something
			// changes again.
			if(tm.checkAndResetDirtyState())
				list.add(tm);
		}
		return list;
	}
	
	/**
	 * @return true if the history manager has undoable transactions
	 */
	public boolean isDirty(){
		// hMgr is only set in start(); before that this call throws NullPointerException.
		return hMgr.hasUndoTransactions();
	}
	
	/**
	 * @return true if there are any final dirty TypeManagers in this KernelManager
	 */
	public boolean isFinalDirty(){
		boolean dirty = false;
		for(TypeManager tm : typeManagers.values())
			dirty |= tm.isFinalDirty();
		return dirty;
	}
	
	/**
	 * Resets all final dirty Type Managers.
	 */
	public void clearFinalDirty(){
		for(TypeManager tm : typeManagers.values())
			tm.clearFinalDirty();
	}
	
	/**
	 * The type itself has been modified.
	 * Then, all related types must also be persisted.
	 * @param td the type which has been modified
	 * @param fromCR if the Type has been modified by the CR or if it is touched by an undo of the CR
	 */
	public void markRelatedTypesDirty(TypeDefinition td, boolean fromCR){
		// Types are compared by identity, across every property of every user type.
		for(TypeDefinition rtd : mmm.getUserTypes()){
    		for(PropertyDefinition rpd : rtd.getPropDefs()) {
    			if(rpd.getType()==td) {
    				if(fromCR)
    					getTypeManager(rpd.getOwner()).markDirtyFromCR();
    				else
    					getTypeManager(rpd.getOwner()).markDirty();
    			}
    		}
		}
	}
	
	/**
	 * @return a list with the ids of all types, which are marked to be deleted. 
	 */
	public List<Integer> getTypesToBeDeleted(){
		List<Integer> list = new ArrayList<>();
		for(TypeManager tm : typeManagers.values()){
			// Only types that already have a manager can appear in this list.
			if(tm.toBeDeleted)
				list.add(tm.getType().id);
		}
		return list;
	}

}
