/*
 * JUnit tests for relating an existing element to another through ElementEditingManager. A test
 * resolves a root cascade, gives it a line context, and asks the editor for a relate cascade along
 * a property path. It then calls relateElement with the element to link and checks both sides of
 * the relation through PropertyHandler. testPasteLink also checks the forward and reverse insert
 * items the history manager collects, and commits them between two relates. testRelateKeepsValue
 * checks that relating leaves a field value set earlier in place.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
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

public class TestElementRelation {

	/**
	 * Starts an UndoService before each test and swallows any exception from start.
	 */
	@Before
	public void startUp() {		
		try {
			new UndoService().start();
		} catch(Exception e) {}
	}
	
	@After
	public void tearDown() {
		// Clears the static Notifier listeners so that components from one test do not react in
		// the next.
		Notifier.removeAllListeners();
	}
	
	@Test
	public void testPasteLink() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition td1 = new TypeDefinition();
		TypeDefinition td2 = new TypeDefinition();

		td1.setName("Root");
		td1.id = 1;
		td2.setName("Related");
		td2.id = 2;

		mm.addType(td1);
		mm.addType(td2);

		PropertyDefinition hrel = new PropertyDefinition(td1, "hrel", td2);
		PropertyDefinition rrel = new PropertyDefinition(td2, "rrel", td1);
		
		hrel.reverse = rrel;
		rrel.reverse = hrel;
		hrel.setToMany(true);
		// Both directions are to-many, so a Related element can hold its Root in a list, and the
		// Root can hold several Related elements.
		rrel.setToMany(true);
		
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);

		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te20 = tm2.loadElement(0);
		TypedElement te21 = tm2.loadElement(1);
		
		EvaluationResultSegment root = null;
		IOperand path = EnvHelper.createValidPath(ctx, "Root");
		root = Evaluator.extendElementCascade(null, path, ctx);	
		// The root segment gets its own EvaluationContext, built from the global context and its
		// validation context, before it is used to build relate cascades.
		root.lineContext = new EvaluationContext(ctx, ctx.validationCtx);
		
		Assert.assertEquals("Root(0): {Root:Root(0)}", root.toString());
		
		// This overload starts the path at type td1 and names the property hrel, rather than
		// parsing a path that begins with a type name.
		path = EnvHelper.createValidPath(ctx, td1, "hrel");
		
		// Hooked just before the first relate, in place of the initialize call used in the
		// deletion tests; the change items asserted below come from the relates that follow it.
		hist.hookEventUpdateListeners();
		
		EvaluationResultSegment cascade = editor.getRelateCascade(td2, root, path);	
		// Links te20 under te1 through hrel; the reverse property rrel is filled as well, as the
		// next checks show.
		editor.relateElement(cascade, te20, ctx);
		
		List<TypedElement> children = PropertyHandler.getRelatedAsList(te1, hrel);
		
		Assert.assertEquals(1, children.size());
		Assert.assertEquals(te20, children.get(0));
		
		List<TypedElement> back = PropertyHandler.getRelatedAsList(te20, rrel);
		
		Assert.assertEquals(1, back.size());
		Assert.assertEquals(te1, back.get(0));
		
		List<ModelChangeItem> list = hist.collectOverallChanges();
		
		// One relate yields two items, the forward insert on Root(0).hrel and the reverse insert
		// on Related(0).rrel.
		Assert.assertEquals(2, list.size());
		Assert.assertEquals("insert Root(0).hrel: Related(0)", list.get(0).toString());
		Assert.assertEquals("insert Related(0).rrel: Root(0)", list.get(1).toString());
		
		// After this commit, the next collect returns only the two items of the second relate, not
		// four.
		hist.commitChanges(list);	
		
		// A fresh relate cascade is requested for each element that is related.
		cascade = editor.getRelateCascade(td2, root, path);	
		editor.relateElement(cascade, te21, ctx);
		
		children = PropertyHandler.getRelatedAsList(te1, hrel);	
		Assert.assertEquals(2, children.size());
		
		Assert.assertEquals(te20, children.get(0));
		Assert.assertEquals(te21, children.get(1));
		
		back = PropertyHandler.getRelatedAsList(te20, rrel);	
		Assert.assertEquals(1, back.size());
		Assert.assertEquals(te1, back.get(0));
		
		back = PropertyHandler.getRelatedAsList(te21, rrel);
		
		Assert.assertEquals(1, back.size());
		Assert.assertEquals(te1, back.get(0));
		
		list = hist.collectOverallChanges();
		
		Assert.assertEquals(2, list.size());
		// The second forward insert records its position, after Related(0), which matches te21
		// following te20 in the list.
		Assert.assertEquals("insert Root(0).hrel: Related(1) after Related(0)", list.get(0).toString());
		Assert.assertEquals("insert Related(1).rrel: Root(0)", list.get(1).toString());
		
		hist.commitChanges(list);
	}
	
	
	/** Relating an existing element does not run its creation action: a value with a default rule stays. */
	@Test
	public void testRelateKeepsValue() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		EvaluationContext ctx = ((VariablesManager)env.getComponent("VariablesManager")).globalContext;
		MetaModel mm = ((MetaModelManager)env.getComponent("MetaModelManager")).getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		env.addComponent(new ModelHistoryManager());
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition order = new TypeDefinition();
		order.setName("Order");
		order.id = 1;
		mm.addType(order);
		TypeDefinition item = new TypeDefinition();
		item.setName("Item");
		item.id = 2;
		mm.addType(item);
		PropertyDefinition items = new PropertyDefinition(order, "items", item);
		items.setToMany(true);
		PropertyDefinition qty = new PropertyDefinition(item, "qty", mm.getType("Integer"));
		// The default rule is an expression; the explicit value 12 set below differs from it, so a
		// value produced by running the default would be detected.
		qty.dfltValue = "6 + 1";

		TypedElement te1 = mgr.getTypeManager(order).loadElement(0);
		TypedElement te2 = mgr.getTypeManager(item).loadElement(0);
		// Sets qty to 12 through adaptValue before any relation exists, so the value is in place
		// before relateElement runs.
		PropertyHandler.setFieldEntry(te2, qty, qty.adaptValue(12));

		EvaluationResultSegment root = Evaluator.extendElementCascade(null, EnvHelper.createValidPath(ctx, "Order"), ctx);
		root.lineContext = new EvaluationContext(ctx, ctx.validationCtx);
		editor.relateElement(editor.getRelateCascade(item, root, EnvHelper.createValidPath(ctx, order, "items")), te2, ctx);

		Assert.assertEquals(te2, PropertyHandler.getRelatedAsList(te1, items).get(0));
		// qty still holds 12 after relating, so the default rule "6 + 1" was not applied to te2.
		Assert.assertEquals(12, PropertyHandler.getFieldEntry(te2, qty).getValue());
	}
	
	public void testPasteLinkAsSibling() {
		
	}
	
	public void testPasteLinkReplace() {
		
	}
	
	public void testPasteCopyWoChildren() {
		
	}
	
	public void testPasteCopyChildrenLinked() {
		
	}
	
	public void testPasteDeepCopy() {
		
	}
	
}
