/*
 * Tests that ElementEditingManager.newElement creates elements from evaluation paths, links them
 * into relations, and that ModelHistoryManager records matching change items. Each test builds a
 * fresh environment and defines two types, Edit and Related, joined by the to-many properties hrel
 * and rrel, which are reverses of each other. It then loads elements with fixed primary keys and
 * relates some of them before hooking the history listeners, so only the editor's later work is
 * recorded. After each newElement call the test checks the type manager's elements, the property
 * list and the ordered strings returned by collectOverallChanges, then commits that list.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.entities.HistoryEntry;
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

public class TestElementCreation {

	@Before
	public void startUp() {
		// Any exception from starting the UndoService is swallowed, so the test methods still run
		// when the start fails.
		try {
			new UndoService().start();
		} catch( Exception e ) {}
	}
	
	@After
	public void tearDown() {
		// Clears every Notifier listener after each test, including those hooked by that test's
		// history manager.
		Notifier.removeAllListeners();
	}
	
	@Test
	public void testNewElement() throws Exception {
		// Each test builds its own environment; components are looked up by their registered names
		// and cast to the expected manager types.
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent( "VariablesManager" );
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent( "MetaModelManager" );
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent( "KernelManager" );
		// The history manager is added to the environment before the editor is initialized with
		// that environment.
		ModelHistoryManager hist = new ModelHistoryManager();		
		env.addComponent( hist );
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize( env );

		TypeDefinition td1 = new TypeDefinition();
		td1.setName( "Edit" );
		TypeDefinition td2 = new TypeDefinition();
		td2.setName( "Related" );
		mm.addType( td1 );
		mm.addType( td2 );
		// hrel and rrel point at each other through reverse, so an insert into one side is
		// recorded with a mirror insert on the other, e.g. "insert Edit(6).hrel: Related(4)" is
		// followed by "insert Related(4).rrel: Edit(6)".
		PropertyDefinition hrel = new PropertyDefinition( td1, "hrel", td2 );
		PropertyDefinition rrel = new PropertyDefinition( td2, "rrel", td1 );
		hrel.reverse = rrel;
		rrel.reverse = hrel;
		hrel.setToMany( true );
		rrel.setToMany( true );
		
		td1.id = 1;
		td2.id = 2;
		TypeManager tm1 = mgr.getTypeManager( td1 );
		// Edit elements are loaded with keys 2 and 5 and Related with 1 and 3; the asserts show a
		// new element gets one above its type's highest key, Edit(6) and Related(4).
		TypedElement te12 = tm1.loadElement( 2 );
		tm1.loadElement( 5 );
		
		TypeManager tm2 = mgr.getTypeManager( td2 );
		TypedElement te21 = tm2.loadElement( 1 );
		TypedElement te23 = tm2.loadElement( 3 );

		// These relations are set before the history is hooked, so they produce no change items.
		te12.relateForTest( hrel, te21 );
		te12.relateForTest( hrel, te23 );
				
		// From here on, edits are recorded and returned by collectOverallChanges.
		hist.hookEventUpdateListeners();
		
		// Create some new Element w/o Relation
		IOperand path = EnvHelper.createValidPath( ctx, "Edit" );
		// With a null parent and the plain path "Edit", a top-level Edit is created with no
		// relation; the returned segment is reused below as the parent.
		EvaluationResultSegment newEl = editor.newElement( null, path, null, null, ctx );
		TypedElement[] elements = tm1.getElements();
		Assert.assertEquals( 3, elements.length );
		// getElements lists the loaded keys 2 and 5 first, so the new element sits at index 2 with
		// key 6.
		Assert.assertEquals( 6, elements[2].pk );
		
		List<ModelChangeItem> list = hist.collectOverallChanges();
		Assert.assertEquals( 1, list.size() );
		Assert.assertEquals( "create Edit(6)", list.get( 0 ).toString() );
		// After this commit the next collectOverallChanges holds only the three later items,
		// without "create Edit(6)".
		hist.commitChanges( list );
		
		// Create some related new Element
		IOperand relPath = EnvHelper.createValidPath( ctx, "Edit.hrel" );
		// Using the new Edit's segment as parent, the path "Edit.hrel" creates a Related element
		// and inserts it into that Edit's hrel list.
		editor.newElement( newEl, relPath, null, null, ctx );
		List<IListEntry> pList = ((PropertyList) newEl.getTypedElement().getProperty( hrel )).list;
		Assert.assertEquals( 1, pList.size() );
		// The inserted slot holds a HistoryEntry whose current is the new element and whose orig
		// is null.
		HistoryEntry hEntry = (HistoryEntry) pList.get( 0 );
		Assert.assertEquals( "Related(4)", hEntry.current.toString() );
		Assert.assertNull( hEntry.orig );
		
		list = hist.collectOverallChanges();
		Assert.assertEquals( 3, list.size() );
		Assert.assertEquals( "create Related(4)", list.get( 0 ).toString() );
		Assert.assertEquals( "insert Edit(6).hrel: Related(4)", list.get( 1 ).toString() );
		Assert.assertEquals( "insert Related(4).rrel: Edit(6)", list.get( 2 ).toString() );
		hist.commitChanges( list );
	}

	@Test
	public void testNewElementTransaction() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent( "VariablesManager" );
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent( "MetaModelManager" );
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent( "KernelManager" );
		ModelHistoryManager hist = new ModelHistoryManager();		
		env.addComponent( hist );
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize( env );

		TypeDefinition td1 = new TypeDefinition();
		td1.setName( "Edit" );
		TypeDefinition td2 = new TypeDefinition();
		td2.setName( "Related" );
		mm.addType( td1 );
		mm.addType( td2 );
		PropertyDefinition hrel = new PropertyDefinition( td1, "hrel", td2 );
		PropertyDefinition rrel = new PropertyDefinition( td2, "rrel", td1 );
		hrel.reverse = rrel;
		rrel.reverse = hrel;
		hrel.setToMany( true );
		rrel.setToMany( true );
		
		td1.id = 1;
		td2.id = 2;
		TypeManager tm1 = mgr.getTypeManager( td1 );
		TypedElement te12 = tm1.loadElement( 2 );
		tm1.loadElement( 5 );
		
		TypeManager tm2 = mgr.getTypeManager( td2 );
		TypedElement te21 = tm2.loadElement( 1 );
		TypedElement te23 = tm2.loadElement( 3 );
		te12.relateForTest( hrel, te21 );
		te12.relateForTest( hrel, te23 );
		
		EvaluationResultSegment parent = null;
		IOperand path = EnvHelper.createValidPath( ctx, "Edit[0]" );
		// "Edit[0]" resolves to the first Edit, te12, which the change strings show as Edit(2).
		parent = Evaluator.extendElementCascade( null, path, ctx );
				
		hist.hookEventUpdateListeners();

		// Create some related new Element
		IOperand relPath = EnvHelper.createValidPath( ctx, "Edit.hrel" );
		// The new Related(4) goes to the front of te12's hrel list, so its insert is recorded
		// "before Related(1)".
		editor.newElement( parent, relPath, null, null, ctx );
		List<IListEntry> pList = ((PropertyList) te12.getProperty( hrel )).list;
		Assert.assertEquals( 3, pList.size() );
		HistoryEntry hEntry = (HistoryEntry) pList.get( 0 );
		Assert.assertEquals( "Related(4)", hEntry.current.toString() );
		Assert.assertNull( hEntry.orig );
		// The relations made before hooking stay in the list as the plain elements, shifted to
		// indexes 1 and 2.
		Assert.assertEquals( te21, pList.get( 1 ) );
		Assert.assertEquals( te23, pList.get( 2 ) );

		List<ModelChangeItem> list = hist.collectOverallChanges();
		Assert.assertEquals( 3, list.size() );
		Assert.assertEquals( "create Related(4)", list.get( 0 ).toString() );
		Assert.assertEquals( "insert Edit(2).hrel: Related(4) before Related(1)", list.get( 1 ).toString() );
		Assert.assertEquals( "insert Related(4).rrel: Edit(2)", list.get( 2 ).toString() );
		
		// The second creation runs without a commit in between, so the next collection holds the
		// items of both calls.
		editor.newElement( parent, relPath, null, null, ctx );
		
		list = hist.collectOverallChanges();
		// The six items are not in call order: both creates come first, then the hrel inserts,
		// then the rrel inserts; Related(5) is placed before Related(4), again at the front.
		Assert.assertEquals( 6, list.size() );
		Assert.assertEquals( "create Related(4)", list.get( 0 ).toString() );
		Assert.assertEquals( "create Related(5)", list.get( 1 ).toString() );
		Assert.assertEquals( "insert Edit(2).hrel: Related(4) before Related(1)", list.get( 2 ).toString() );
		Assert.assertEquals( "insert Edit(2).hrel: Related(5) before Related(4)", list.get( 3 ).toString() );
		Assert.assertEquals( "insert Related(4).rrel: Edit(2)", list.get( 4 ).toString() );
		Assert.assertEquals( "insert Related(5).rrel: Edit(2)", list.get( 5 ).toString() );
		hist.commitChanges( list );
	}
	
	
	@Test
	public void testCreateDependent() {
	}
	
	@Test
	public void testCreateAndAdapt1() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent( "VariablesManager" );
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent( "MetaModelManager" );
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent( "KernelManager" );
		ModelHistoryManager hist = new ModelHistoryManager();		
		env.addComponent( hist );
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize( env );

		TypeDefinition td1 = new TypeDefinition();
		td1.setName( "Edit" );
		TypeDefinition td2 = new TypeDefinition();
		td2.setName( "Related" );
		mm.addType( td1 );
		mm.addType( td2 );
		// pdi is an Integer property of Related, the type that the relation path creates.
		PropertyDefinition pdi = new PropertyDefinition( td2, "pdi", mm.getType( "Integer" ));
		PropertyDefinition hrel = new PropertyDefinition( td1, "hrel", td2 );
		PropertyDefinition rrel = new PropertyDefinition( td2, "rrel", td1 );
		hrel.reverse = rrel;
		rrel.reverse = hrel;
		hrel.setToMany( true );
		rrel.setToMany( true );
		
		td1.id = 1;
		td2.id = 2;
		hrel.id = 1;
		rrel.id = 2;
		pdi.id = 3;
		
		
		TypeManager tm1 = mgr.getTypeManager( td1 );
		TypedElement te12 = tm1.loadElement( 2 );
		tm1.loadElement( 5 );
		
		TypeManager tm2 = mgr.getTypeManager( td2 );
		TypedElement te21 = tm2.loadElement( 1 );
		TypedElement te23 = tm2.loadElement( 3 );
		te12.relateForTest( hrel, te21 );
		te12.relateForTest( hrel, te23 );
								
		hist.hookEventUpdateListeners();
		
		IOperand path = EnvHelper.createValidPath( ctx, "Edit[0]" );
		EvaluationResultSegment parent = Evaluator.extendElementCascade( null, path, ctx );
		// The filter "[pdi = 3]" on the relation step makes the new Related(4) be created,
		// inserted and then given pdi 3.
		IOperand relPath = EnvHelper.createValidPath( ctx, "Edit.hrel[pdi = 3]" );
		editor.newElement( parent, relPath, null, null, ctx );

		List<IListEntry> pList = ((PropertyList) te12.getProperty( hrel )).list;
		Assert.assertEquals( 3, pList.size() );
		HistoryEntry hEntry = (HistoryEntry) pList.get( 0 );
		Assert.assertEquals( "Related(4)", hEntry.current.toString() );
		Assert.assertNull( hEntry.orig );
		Assert.assertEquals( te21, pList.get( 1 ) );
		Assert.assertEquals( te23, pList.get( 2 ) );
		
		List<ModelChangeItem> list = hist.collectOverallChanges();
		Assert.assertEquals( 4, list.size() );
		Assert.assertEquals( "create Related(4)", list.get( 0 ).toString() );
		Assert.assertEquals( "insert Edit(2).hrel: Related(4) before Related(1)", list.get( 1 ).toString() );
		Assert.assertEquals( "insert Related(4).rrel: Edit(2)", list.get( 2 ).toString() );
		// The "set" verb is padded with spaces to the width of "create " and "insert ", and this
		// item follows the inserts of both sides.
		Assert.assertEquals( "set    Related(4).pdi: 3", list.get( 3 ).toString() );
		hist.commitChanges( list );
	}
	
	@Test
	public void testCreateAndAdapt2() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent( "VariablesManager" );
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent( "MetaModelManager" );
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent( "KernelManager" );
		ModelHistoryManager hist = new ModelHistoryManager();		
		env.addComponent( hist );
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize( env );

		TypeDefinition td1 = new TypeDefinition();
		td1.setName( "Edit" );
		TypeDefinition td2 = new TypeDefinition();
		td2.setName( "Related" );
		mm.addType( td1 );
		mm.addType( td2 );
		// Here pdi belongs to Edit, so the filter applies to the parent step and not to the
		// created Related.
		PropertyDefinition pdi = new PropertyDefinition( td1, "pdi", mm.getType( "Integer" ));
		PropertyDefinition hrel = new PropertyDefinition( td1, "hrel", td2 );
		PropertyDefinition rrel = new PropertyDefinition( td2, "rrel", td1 );
		hrel.reverse = rrel;
		rrel.reverse = hrel;
		hrel.setToMany( true );
		rrel.setToMany( true );
		
		td1.id = 1;
		td2.id = 2;
		hrel.id = 1;
		rrel.id = 2;
		pdi.id = 3;
		
		
		TypeManager tm1 = mgr.getTypeManager( td1 );
		TypedElement te12 = tm1.loadElement( 2 );
		TypedElement te15 = tm1.loadElement( 5 );
		
		TypeManager tm2 = mgr.getTypeManager( td2 );
		TypedElement te21 = tm2.loadElement( 1 );
		TypedElement te23 = tm2.loadElement( 3 );
		te12.relateForTest( hrel, te21 );
		te12.relateForTest( hrel, te23 );
										
		hist.hookEventUpdateListeners();
		
		// With a null parent, none of the loaded Edits has pdi set to 4, and the asserts show a
		// new Edit(6) is created with pdi 4 before Related(4) is created in its hrel.
		IOperand relPath = EnvHelper.createValidPath( ctx, "Edit[pdi = 4].hrel" );
		editor.newElement( null, relPath, null, null, ctx );

		TypedElement[] elements = tm1.getElements();
		Assert.assertEquals( 3, elements.length );
		// The loaded Edits keep indexes 0 and 1, so the created Edit is the third entry.
		Assert.assertEquals( te12, elements[0] );
		Assert.assertEquals( te15, elements[1] );
		TypedElement te16 = elements[2];
		Assert.assertEquals( 4, te16.getProperty( pdi ).getValue() );
		
		List<IListEntry> pList = ((PropertyList) te16.getProperty( hrel )).list;
		Assert.assertEquals( 1, pList.size() );

		// Recorded order: both creates, the hrel insert, the pdi set, and last the reverse rrel
		// insert.
		List<ModelChangeItem> list = hist.collectOverallChanges();
		Assert.assertEquals( 5, list.size() );
		Assert.assertEquals( "create Edit(6)", list.get( 0 ).toString() );
		Assert.assertEquals( "create Related(4)", list.get( 1 ).toString() );
		Assert.assertEquals( "insert Edit(6).hrel: Related(4)", list.get( 2 ).toString() );
		Assert.assertEquals( "set    Edit(6).pdi: 4", list.get( 3 ).toString() );
		Assert.assertEquals( "insert Related(4).rrel: Edit(6)", list.get( 4 ).toString() );
		hist.commitChanges( list );
	}

}
