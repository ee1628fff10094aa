package de.evbenia.startup;

import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.environment.Policy;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.ControlledPathTypeManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Starts the kernel: creates the Environment with every kernel component and the repository persistor,
 * joins them and loads the repository. The repository folder is read from the system property
 * {@value #REPOSITORY_PROPERTY} on the first {@link #getDefault()}.
 */
public class StartUpManager {

	/** System property naming the repository folder. */
	public static final String REPOSITORY_PROPERTY = "evbenia.repository";

	private static StartUpManager instance;

	private final Environment env = new Environment();

	/**
	 * @return the one instance, started on first use
	 */
	public static synchronized StartUpManager getDefault() {
		if (instance == null) {
			String folder = System.getProperty(REPOSITORY_PROPERTY);
			if (folder == null)
				throw new IllegalStateException("System property " + REPOSITORY_PROPERTY + " names no repository folder.");
			instance = new StartUpManager(new File(folder));
		}
		return instance;
	}

	/**
	 * Creates and adds all components, initializes them by ascending priority, starts them, then loads the repository.
	 */
	StartUpManager(File repositoryFolder) {
		repositoryFolder.mkdirs();
		env.policy = new Policy(repositoryFolder);
		RepositoryPersistor pers = new RepositoryPersistor();
		List<IApplicationComponent> components = Arrays.asList(pers, new MetaModelManager(), new ModelKernelManager(),
				new ModelHistoryManager(), new ElementEditingManager(), new VariablesManager(),
				new ParametricFiltersManager(), new ControlledPathTypeManager());
		for (IApplicationComponent c : components)
			env.addComponent(c);
		components.sort(Comparator.comparingDouble(IApplicationComponent::getPriorityLevel));
		for (IApplicationComponent c : components)
			c.initialize(env);
		try {
			for (IApplicationComponent c : components)
				c.start();
			pers.load();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the kernel on " + repositoryFolder, e);
		}
	}

	/**
	 * @return the environment holding the kernel components
	 */
	public Environment getEnv() {
		return env;
	}
}
