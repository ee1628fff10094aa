package de.evbenia.model.metamodel.process;

import de.evbenia.core.accessControl.IAdminHistoryDataRecord;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.MapOfSets;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.persistence.MetaModelExporter;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.metamodel.persistence.MetaModelSaver;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all manipulations on the metamodel. Marks and changes TypeDefinitions and their PropertyDefinitions.
 */
public class MetaModelManager implements IApplicationComponent {

	public static final EventType TYPE_DELETED = new EventType();
	public static final EventType TYPELIST_CHANGED = new EventType();
	public static final EventType PROPERTY_DELETED = new EventType();
	public static final EventType MM_CHANGED = new EventType();
	public static final EventType ABOUT_TO_EDIT = new EventType();
	public static EventType COMMIT_DIRTY_ELEMENT = new EventType();

	private MetaModel mm;
	private Environment env;

	public MetaModelLoader loader;
	/** Set true, if new ids were assigned or a new type was created. */
	public boolean dirty;

	public boolean finalDirty;

	public Set<Integer> tdIds = new HashSet<Integer>();

	public MapOfSets<Integer, Integer> pdIds = new MapOfSets<Integer, Integer>();

	public MetaModelManager() { }
	public String getId() { return "MetaModelManager"; }
	public double getPriorityLevel() { return 3.0; }

	public void initialize(Environment env) {
		this.env = env;
		RepositoryPersistor pers = (RepositoryPersistor)env.getComponent("RepositoryPersistor");
		if (pers != null) {
			pers.registerDataLoader(loader = new MetaModelLoader(this));
			pers.registerDataSaver(new MetaModelSaver(this));
		}
		hookListeners();
	}
	
	public void start() {	}
	
	public void dispose() {
		Notifier.removeListener(this);
	}

	/**
	 * Creates an empty metamodel on first access so callers never receive null.
	 */
	public synchronized MetaModel getMetaModel() {
		if (mm == null) {
			mm = new MetaModel();
		}
		return mm;
	}

	/**
	 * Exports the metamodel to the file, with the stylesheet mm.xsl beside it, named after the repository folder.
	 */
	public void exportMetamodel(String fileName) {
		try {
			// The last argument is the name of the folder that contains the repository file. An
			// IOException is only logged, not passed on to the caller.
			MetaModelExporter.exportMetamodel(new Resource(new File(fileName).getAbsoluteFile()), getMetaModel(),
					env.policy.getRepositoryFile().getParentFile().getName());
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot export the metamodel.", e);
		}
	}

	/**
	 * Notifies the listeners to commit their dirty elements and assigns ids to new elements.
	 * @return the records delivered by the notification, or null if there is no list
	 */
	public List<IAdminHistoryDataRecord> commitDirtyElements() {
		// Listeners commit their elements before ids are assigned, so elements they add in this
		// pass also receive ids. A result that is not a List yields null.
		Object data = Notifier.notify(COMMIT_DIRTY_ELEMENT, this).data;
		List<IAdminHistoryDataRecord> records = data instanceof List ? (List<IAdminHistoryDataRecord>)data : null;
		assignIds();
		return records;
	}

	/**
	 * Assign ids to new manipulated elements.
	 */
	public void assignIds() {
		boolean someNew = false;
		TypeDefinition[] types = getUserTypes();
		// Rebuilt on every call from the current types. Zero means "no id yet".
		tdIds = new HashSet<Integer>();
		// first read all existing ids
		for (TypeDefinition td: types) {
			if (td.id != 0)
				tdIds.add(td.id);
		}
		// next assign new random id's for type definitions
		for (TypeDefinition td: types) {
			int id;
			while (td.id == 0) {
				// Gives 0..254; zero is rejected, so ids fall in 1..254. With only 254 values,
				// each draw repeats until a free one turns up.
				id = (int)(Math.random() * 255.0);
				if (! tdIds.contains(id) && id != 0) {
					tdIds.add(id);
					td.id = id;
					someNew = true;
				}
			}
		}
		// now read all existing property id's
		for (TypeDefinition td: types) {
			// Property ids only have to be unique within their owning type, not across types.
			Set<Integer> pids = pdIds.getList(td.id);
			for (PropertyDefinition pd: td.getPropDefs()) {
				if (pd.id != 0)
					pids.add(pd.id);
			}
			// next assign new random id's for property definitions
			int id;
			for (PropertyDefinition pd: td.getPropDefs()) {
				while (pd.id == 0) {
					id = (int)(Math.random() * 255.0);
					if (! pids.contains(id) && id != 0) {
						pids.add(id);
						pd.id = id;
						someNew = true;
					}
				}
			}
		}
		// Only new ids mark the model dirty. Existing ids never clear the flag.
		if (someNew)
			dirty = true;
	}

	/**
	 * Returns an array with all meta model types.
	 */
	public final TypeDefinition[] getUserTypes() {
		return getMetaModel().getUserTypes();
	}

	/**
	 * Returns an array with all base types.
	 */
	public final TypeDefinition[] getBaseTypes() {
		return getMetaModel().getBaseTypes();
	}

	/**
	 * Checks, if the metamodel contains any user types.
	 */
	public boolean hasUserTypes() {
		return getMetaModel().hasUserTypes();
	}

	/**
	 * Returns a TypeDefinition with the given name.
	 */
	public TypeDefinition getType(String name) {
		return getMetaModel().getType(name);
	}
	
	/**
	 * Search by name.
	 */
	public TypeDefinition getUserType(String name) {
		return getMetaModel().getUserType(name);
	}
	
	/**
	 * Returns a TypeDefinition with the id.
	 */
	public final TypeDefinition getUserType(int id) {
		return getMetaModel().getUserType(id);
	}

	/**
	 * Moves the type td in relation to target.
	 */
	public void moveType(TypeDefinition td, TypeDefinition target) {
		mm.moveType(td, target);
	}

	// Helper
	
	private void hookListeners() {
		// Re-announces a finished load as a type list change.
		Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 2) {
			public void handleEvent(Notifier.Notification notification) {
				Notifier.notify(TYPELIST_CHANGED);
			}
		});
		
		// Seeds a new repository with one starter type that has three string properties, numbered
		// 1 to 3.
		Notifier.addListener(new Listener(this, env.NEW_REPOSITORY, 6) {
			public void handleEvent(Notifier.Notification event) {			
				TypeDefinition td = new TypeDefinition();
				td.setName(I18NMessages.getMessage(I18NKeys.firstType));
				td.color = "217,166,124";
				td.addWidth = 40;
				mm.addType(td);
				for (int i=1; i <= 3; ++i) {
					new PropertyDefinition(td, I18NMessages.getMessage(I18NKeys.firstProperty, new Object[] { i }), BaseTypeFactory.getStringType());
				}
				// The new type and properties get ids before it is marked dirty. TYPELIST_CHANGED
				// fires last, so listeners see the finished type.
				assignIds();
				dirty = true;
				// mark the new type as dirty!
				TypeManager tm = ((ModelKernelManager)env.getComponent("KernelManager")).getTypeManager(td);
				tm.markDirty();
				Notifier.notify(TYPELIST_CHANGED);
			}
		});
	}
}
