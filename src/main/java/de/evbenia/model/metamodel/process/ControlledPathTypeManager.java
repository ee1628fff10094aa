package de.evbenia.model.metamodel.process;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.persistence.MetaModelLoader;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all controlled path property type definitions.
 * 
 * <p>Acts as a factory for ControlledPathTypeDefinitions, one for every
 * property definition with the type reference "ControlledPath".
 * The properties of a type using a controlled path can be found by
 * {@link ControlledPathTypeManager#findCPathProps(TypeDefinition)}
 *
 */
public class ControlledPathTypeManager implements IApplicationComponent {

	private Environment env;
	private transient List<ControlledPathTypeDefinition> cPathTypes = new ArrayList<ControlledPathTypeDefinition>();

	public ControlledPathTypeManager() {	}
	
	public String getId() { return "ControlledPathTypeManager"; }
	public double getPriorityLevel() { return 6.4; }

	public void initialize(final Environment env) {
		this.env = env;

		// Controlled path types can only be resolved once the metamodel data exists, so the setup
		// waits for the load event.
		Notifier.addListener(new Listener(this, MetaModelLoader.MM_DATA_LOADED, 6) {
			public void handleEvent(Notifier.Notification event) {
				initializeAfterLoad();
			}
		});
	}
	
	public void start() {	}

	public void dispose() {
		Notifier.removeListener(this);
		ControlledPathManager.getDefault().dispose();
	}
	
	/**
	 * Called after the metamodel data has been loaded.
	 * Checks, which property definitions use an controlled path
	 * and adds the type definition to the property def.
	 */
	public void initializeAfterLoad() {
		// Types are assigned to every controlled path property first. Only then are the cascades
		// initialised, so every definition exists before any rule is parsed.
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		for (TypeDefinition td: mmm.getUserTypes()) {
			for (PropertyDefinition pd: td.getPropDefs()) {
				if ("ControlledPath".equals(pd.typeRef))
					pd.setType(getCPathType(pd));
			}
		}
		initializeControlledPathTypeDefinitions();
	}
	
	/**
	 * Types are created. Now we've to initialize all found
	 * ControlledPathTypeDefinitions.
	 */
	public void initializeControlledPathTypeDefinitions() {
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		for (ControlledPathTypeDefinition cptd: cPathTypes) {
			PropertyDefinition pd = cptd.ownerPropDef;
			TypeDefinition baseTd = pd.getOwner();
			// The property's values are parsed as a rule relative to the type that owns the
			// property. The path from the parsed result becomes the cascade.
			Parser parser = new Parser(vMgr.globalContext.validationCtx, baseTd);
			ParsedRule parsedRule = parser.parseAndTest(pd.getValues());
			cptd.setPathCascade(parsedRule.getCorrectPath()); // contains the controlled path
		}
	}
	
	/**
	 * Matches on the identity of the property definition, so there is one definition per property
	 * object. A property seen for the first time gets a new one, which is registered here.
	 */
	public ControlledPathTypeDefinition getCPathType(PropertyDefinition pd) {
		for (ControlledPathTypeDefinition type: cPathTypes) {
			if (type.ownerPropDef == pd)
				return type; 
		}
		ControlledPathTypeDefinition td = new ControlledPathTypeDefinition(pd, env);
		cPathTypes.add(td);
		return td;
	}
	
	/**
	 * Returns all property definitions of the given type
	 * carrying a controlled path type.
	 */
	public List<PropertyDefinition> findCPathProps(TypeDefinition baseTd) {
		// A new list on every call; it is empty when the type has no controlled path properties.
		List<PropertyDefinition> result = new ArrayList<PropertyDefinition>();
		for (PropertyDefinition pd: baseTd.getPropDefs()) {
			if (pd.getType() instanceof ControlledPathTypeDefinition) {
				result.add(pd);
			}
		}
		return result;
	}

	/**
	 * Removes the given controlled path type definition.
	 */
	public void removeCPathTypeDefinition(ControlledPathTypeDefinition td) {
		cPathTypes.remove(td);
	}
}
