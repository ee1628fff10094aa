/*
 * Two JUnit tests build a metamodel where Root points to Related through reference pdr and Related
 * holds a String pdrs, then load elements and evaluate a Root[0] cascade. One test relates Root(1)
 * to a Related element through ElementEditingManager, and the other removes an existing relation
 * by passing null. Both then check the single change item that ModelHistoryManager collects,
 * commit it, and expect nothing pending afterwards. History listeners are hooked only after all
 * setup, so the one expected item reflects only the edit.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.KeyValuePair;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestEvaluator_RelateByTextRepresentation {
    
    @Before
    public void startUp() {
        // Any exception from starting the undo service is swallowed, so the test goes on even if
        // starting fails.
        try {new UndoService().start();
        } catch (Exception e) {}
    }
    
    @After
    public void tearDown() {
        // Removes all Notifier listeners after each test so that registrations made in one test
        // are not carried into the next.
        Notifier.removeAllListeners();
    }
    
    @Test
    public void testRelationByTextSelection() throws Exception {
        // Each test prepares its own environment and fetches its managers by component name, so
        // neither test depends on state left by the other.
        Environment env = EnvHelper.prepareTestEnvironment();
        
        VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
        EvaluationContext ctx = vMgr.globalContext;
        MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
        MetaModel mm = mmm.getMetaModel();
        ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
        ModelHistoryManager hist = new ModelHistoryManager();
        env.addComponent(hist);
        ElementEditingManager editor = new ElementEditingManager();
        editor.initialize(env);
        
        TypeDefinition td1 = new TypeDefinition();
        td1.setName("Root");
        TypeDefinition td2 = new TypeDefinition();
        td2.setName("Related");
        
        mm.addType(td1);
        mm.addType(td2);
        
        // The constructor result is not kept; the property is reached later only by its name, as
        // the first segment of the path "pdr.pdrs".
        new PropertyDefinition(td1, "pdr", td2); // property is the one used in the paths
        PropertyDefinition pdrs = new PropertyDefinition(td2, "pdrs", mm.getType("String"));
        
        TypeManager tm1 = mgr.getTypeManager(td1);
        // The Root element with id 1 is not kept either; it is found again through the path
        // Root[0], which the assertion below shows as Root(1).
        tm1.loadElement(1);
        TypeManager tmm = mgr.getTypeManager(td2);
        TypedElement tem1 = tmm.loadElement(1);
        // The texts Text1 and Text2 stored here become the proposal keys that are checked after
        // collecting relation proposals.
        tem1.setProperty(pdrs, pdrs.adaptValue("Text1"));
        TypedElement tem2 = tmm.loadElement(2);
        tem2.setProperty(pdrs, pdrs.adaptValue("Text2"));
        
        EvaluationResultSegment root = null;
        IOperand path = EnvHelper.createValidPath(ctx, "Root[0]");
        
        root = Evaluator.extendElementCascade(null, path, ctx);
        root.lineContext = new EvaluationContext(ctx, ctx.validationCtx, root);
        Assert.assertEquals("Root(1): {Root[0]:Root(1)}", root.toString());
        
        // Hooked only now, so the element loading and property setting above are not expected
        // among the collected changes.
        hist.hookEventUpdateListeners();
        
        path = EnvHelper.createValidPath(ctx, td1, "pdr.pdrs");
        // The editability check resolves the editable segment of pdr.pdrs to the reference pdr,
        // not to the String property at the end of the path.
        Assert.assertEquals("pdr", EditabilityTester.testPropertyEditability(path, true).path.getSegmentPropDef().getName());
        List<KeyValuePair<TypedElement>> proposals = null;
        // Two proposals are expected, in the order Text1 then Text2, each paired with the element
        // whose pdrs holds that text.
        proposals = EditRelationHandler.collectRelationProposals(null, path, ctx);
        Assert.assertEquals(2L, proposals.size());
        Assert.assertEquals("Text1", proposals.get(0).key);
        Assert.assertEquals(tem1, proposals.get(0).value);
        Assert.assertEquals("Text2", proposals.get(1).key);
        Assert.assertEquals(tem2, proposals.get(1).value);
        
        EvaluationResultSegment cascade = editor.getRelateCascade(td2, root, path); // before relating
        // Relating tem2 must produce exactly one change item: the set of Root(1).pdr to
        // Related(2).
        editor.relateElement(cascade, tem2, ctx);

        List<ModelChangeItem> list = hist.collectOverallChanges();
        Assert.assertEquals(1L, list.size());
        Assert.assertEquals("set    Root(1).pdr: Related(2)", list.get(0).toString());
        
        hist.commitChanges(list);
        
        // After the commit, nothing remains pending.
        Assert.assertEquals(0L, hist.collectOverallChanges().size());
        
        // Committing the same list a second time must finish without throwing, because the test
        // declares no expected exception.
        hist.commitChanges(list);
    }
    
    @Test
    public void testUnRelate() throws Exception {
        Environment env = EnvHelper.prepareTestEnvironment();
        
        VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
        EvaluationContext ctx = vMgr.globalContext;
        MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
        MetaModel mm = mmm.getMetaModel();
        ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
        ModelHistoryManager hist = new ModelHistoryManager();
        env.addComponent(hist);
        ElementEditingManager editor = new ElementEditingManager();
        editor.initialize(env);
        
        TypeDefinition td1 = new TypeDefinition();
        td1.setName("Root");
        TypeDefinition td2 = new TypeDefinition();
        td2.setName("Related");
        
        mm.addType(td1);
        mm.addType(td2);
        
        PropertyDefinition pdr = new PropertyDefinition(td1, "pdr", td2); // property is the one used in the paths
        PropertyDefinition pdrs = new PropertyDefinition(td2, "pdrs", mm.getType("String"));
        
        TypeManager tm1 = mgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tmm = mgr.getTypeManager(td2);
        TypedElement tem1 = tmm.loadElement(1);
        tem1.setProperty(pdrs, pdrs.adaptValue("Text1"));
        TypedElement tem2 = tmm.loadElement(2);
        tem2.setProperty(pdrs, pdrs.adaptValue("Text2"));
        
        // Root(1) is related to Related(1) before the history listeners are hooked, so this setup
        // step is not recorded as a change.
        PropertyHandler.setOrRelate(te1, pdr, tem1, null, true, false);
        
        EvaluationResultSegment root = null;
        IOperand path = EnvHelper.createValidPath(ctx, "Root[0]");
        
        root = Evaluator.extendElementCascade(null, path, ctx);
        // Unlike the relate test, the global context is used directly as the line context instead
        // of a new wrapping EvaluationContext.
        root.lineContext = ctx;
        Assert.assertEquals("Root(1): {Root[0]:Root(1)}", root.toString());
        
        hist.hookEventUpdateListeners();
        
        path = EnvHelper.createValidPath(ctx, td1, "pdr.pdrs");
        Assert.assertEquals("pdr", EditabilityTester.testPropertyEditability(path, true).path.getSegmentPropDef().getName());
        
        EvaluationResultSegment cascade = editor.getRelateCascade(td2, root, path); // before unrelating
        // Passing null as the target removes the existing relation, which is reported as a single
        // cut of Root(1).pdr from Related(1).
        editor.relateElement(cascade, null, ctx);

        List<ModelChangeItem> list = hist.collectOverallChanges();
        Assert.assertEquals(1L, list.size());
        Assert.assertEquals("cut    Root(1).pdr: Related(1)", list.get(0).toString());
        
        hist.commitChanges(list);
        
        Assert.assertEquals(0L, hist.collectOverallChanges().size());
        
        hist.commitChanges(list);
    }

}
