package de.evbenia.model.metamodel.entities;

import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import java.lang.reflect.Type;

/**
 * This class provides the type definition of the extended base type 'ControlledPath'.
 * It is treated as a base type.
 */
public class ControlledPathTypeDefinition extends TypeDefinition {

    /**
     * Type name is not localized as it is a name used internally.
     */
    public static final String NAME = "ControlledPath"; //$NON-NLS-1$

    /**
     * The cascading rule (operand expression) behind this property-definition is held within
     * this variable.
     */
    private IOperand cPath = null;

    /**
     * Property that owns the rule expression.
     */
    public final PropertyDefinition ownerPropDef;

    /**
     * The rule this property is referencing is stored within this reference.
     */
    public transient ParsedRule rule;

    private Environment env;

    /**
     * The environment is kept so that entries parsed from text can look up the metamodel and
     * kernel managers.
     */
    public ControlledPathTypeDefinition(final PropertyDefinition pd, Environment env) {
        super();
        // store a reference to the owner property-definition
        ownerPropDef = pd;

        this.env = env;

        setName(NAME);
    }

    public IOperand getPathCascade() {
        return cPath;
    }

    /**
     * Sets the cascade of the rule expression.
     * 
     * @param cPath The expression the new cascade-rule is made up of
     */
    public void setPathCascade(final IOperand cPath) {
        this.cPath = cPath;
    }

    @Override
    public boolean isBaseType() {
        return true;
    }

    @Override
    public boolean isOfType(final IFieldEntry entry) {
        // A null entry counts as matching; only a non-null entry that is not a ControlledPath is
        // rejected.
        if ((entry != null) && !(entry instanceof ControlledPath)) {
            return false;
        }
        return true;
    }

    @Override
    protected IFieldEntry createEntryElement(final Object obj) {
        if (obj instanceof ControlledPath) {
            // An existing path is returned as the same object and is not rebuilt.
            return ((ControlledPath) obj);
        } else if (obj instanceof String) {
            try {
                ControlledPath cpath = new ControlledPath(this);

                MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager"); //$NON-NLS-1$
                ModelKernelManager kMgr = (ModelKernelManager) env.getComponent("KernelManager"); //$NON-NLS-1$

                // parse segments of the form "ControlledPath(Type(pk), Type(pk), ...)"
                String[] elements = ((String) obj)
                    .substring("ControlledPath(".length(), ((String) obj).length() - 1) //$NON-NLS-1$
                    .split(","); //$NON-NLS-1$
                // The text must start with "ControlledPath(" and end in one closing character,
                // which is cut off. For example, "ControlledPath(Task(3), Node(12))" yields
                // segments "Task(3)" and "Node(12)", giving type "Task" with key 3, then "Node"
                // with key 12. Splitting on commas means a type name or key containing a comma
                // cannot be read.
                for (String element : elements) {
                    element = element.trim();

                    String type = element.substring(0, element.indexOf('('));
                    // The key is the text between the first '(' and the first ')' of the segment,
                    // so it must be a plain integer.
                    int pk = Integer.parseInt(element.substring(type.length() + 1, element.indexOf(')')));

                    TypeDefinition td = mmm.getType(type);
                    // Deleted elements are resolved too, so a path through a removed element can
                    // still be rebuilt.
                    TypedElement te = kMgr.getTypeManager(td).getActiveOrDeletedElement(pk);

                    cpath.addSegment(te);
                }

                return cpath;
            } catch (Exception e) {
                // print the exception and fall back to a plain string entry
                e.printStackTrace();
                // Any exception while parsing gives a plain string entry holding the raw text, so
                // a malformed path is kept rather than lost.
                return new StringElement(obj.toString());
            }
        } else {
            // Other objects, including null, get the type's default value.
            return getDefaultValue();
        }
    }

    @Override
    public Type getElementType() {
        return ControlledPath.class;
    }
}
