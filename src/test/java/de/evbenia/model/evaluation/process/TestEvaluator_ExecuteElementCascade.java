package de.evbenia.model.evaluation.process;

import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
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

/**
 * Tests for {@link Evaluator#extendElementCascade}
 * and {@link Evaluator#executeElementCascade}.
 */
public class TestEvaluator_ExecuteElementCascade {
	
	@Before
	public void startUp(){
		try{
			new UndoService().start();
		} catch (Exception e){
			// start failures are ignored
		}
	}
	
	@After
	public void tearDown(){
		// This also drops the access-control listeners added in testExecuteWithProtection.
		Notifier.removeAllListeners();
	}

	/**
	 * Test with functions on the way and create together with existing elements. Actually a create uses the same infrastructure. 
	 * For a create, the given property created must have an aggregation reverse. At the end of this path, an element is expected. The segment 
	 * of the final typed element must have none as value.
	 * <pre>
	 * T1.descending()[1].pd12.pdi
	 * </pre>
	 * @throws Exception if anything goes wrong unexpectedly
	 * 
	 * @see #testPathWithFunctions2()
	 * @see #testPathWithFunctions3()
	 */
	@Test
	public void testPathWithFunctions1() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.setToMany(true);
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te10 = tm1.loadElement(0);
		tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		TypedElement te3 = tm2.loadElement(3);
		
		te10.relateForTest(pd12, te2);
		te2.setProperty(pdi, pdi.adaptValue(22));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.descending()[1].pd12.pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// T1 has pks 0 and 1. descending() orders them as T1(1), T1(0), so [1] picks T1(0), whose
		// only pd12 entry is T2(2) with pdi 22.
		Assert.assertEquals("22: {T1.descending()[1]:T1(0)} <- {pd12:T2(2)} <- {pdi:22}",cascade.toString());
		
		// test execution with change
		cascade.setElement((IElement) pdi.adaptValue(44));
		// Every segment already holds an element, so this execution only changes the value.
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		Assert.assertEquals("44: {T1.descending()[1]:T1(0)} <- {pd12:T2(2)} <- {pdi:44}",cascade.toString());
		
		// test execution with creation
		te10.relateForTest(pd12, te3);
		te3.setProperty(pdi, pdi.adaptValue(33));
		EvaluationResultSegment cascade2 = null;
		path = EnvHelper.createValidPath(ctx, "T1.descending()[1].pd12.pdi");
		cascade2 = Evaluator.extendElementCascade(null, path, ctx);
		Assert.assertEquals("empty: {T1.descending()[1]:T1(0)} <- {pd12:empty} <- {pdi:empty}",cascade2.toString());
		cascade2.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade2, null, true, false, ctx);
		// The created T2 gets pk 4, after the existing 2 and 3.
		Assert.assertEquals("44: {T1.descending()[1]:T1(0)} <- {pd12:T2(4)} <- {pdi:44}",cascade2.toString());
		
		// check relations
		List<TypedElement> list1 = PropertyHandler.getRelatedAsList(te10, pd12);
		// te2 and te3 stay in the order they were related, and the created element is appended
		// last.
		Assert.assertEquals(3, list1.size());
		Assert.assertEquals(te2, list1.get(0));
		Assert.assertEquals(te3, list1.get(1));
		TypedElement newElement = list1.get(2);
		Assert.assertEquals( Integer.valueOf(44) , newElement.getProperty(pdi).getValue());
	}
	
	
	/**
	 * Test with functions on the way and create together with existing elements. Actually a create uses the same infrastructure. 
	 * For a create, the given property created must have an aggregation reverse. At the end of this path, an element is expected. The segment 
	 * of the final typed element must have none as value.
	 * <pre>
	 * T1.descending()[0].pd12.pdi
	 * </pre>
	 * @throws Exception if anything goes wrong unexpectedly
	 * 
	 * @see #testPathWithFunctions1()
	 * @see #testPathWithFunctions3()
	 */
	@Test
	public void testPathWithFunctions2() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.setToMany(true);
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(1);
		TypedElement te12 = tm1.loadElement(2);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te3 = tm2.loadElement(3);
		
		List<IListEntry> list = ((PropertyList)te12.getProperty(pd12)).list;
		list.add(te3);
		te3.setProperty(pdi, pdi.adaptValue(33));
		
		IOperand path = EnvHelper.createValidPath(ctx, "T1.descending()[0].pd12.pdi");
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// T1 has pks 1 and 2. descending() puts T1(2) first, so [0] picks it, and its only pd12
		// entry is T2(3).
		Assert.assertEquals("33: {T1.descending()[0]:T1(2)} <- {pd12:T2(3)} <- {pdi:33}",cascade.toString());
		
		// test execution with change
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		Assert.assertEquals("44: {T1.descending()[0]:T1(2)} <- {pd12:T2(3)} <- {pdi:44}",cascade.toString());
		
		// check relations
		List<TypedElement> list1 = PropertyHandler.getRelatedAsList(te12, pd12);
		Assert.assertEquals(1, list1.size());
		Assert.assertEquals(te3, list1.get(0));
		Assert.assertEquals(Integer.valueOf(44), te3.getProperty(pdi).getValue());
	}
	
	/**
	 * Test with functions on the way and create together with existing elements. Actually a create uses the same infrastructure. 
	 * Allow the create of a new element at the end. 
	 * For a create, the given property created must have an aggregation reverse. At the end of this path, an element is expected. The segment 
	 * of the final typed element must have none as value.
	 * <pre>
	 * T1.descending().pd12.pdi
	 * </pre>
	 * @throws Exception if anything goes wrong unexpectedly
	 * 
	 * @see #testPathWithFunctions1()
	 * @see #testPathWithFunctions2()
	 */
	@Test
	public void testPathWithFunctions3() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.setToMany(true);
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te11 = tm1.loadElement(1);
		TypedElement te12 = tm1.loadElement(2);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te3 = tm2.loadElement(3);
		
		List<IListEntry> list = ((PropertyList)te12.getProperty(pd12)).list;
		list.add(te3);
		te3.setProperty(pdi, pdi.adaptValue(33));
		
		// act
		IOperand path = EnvHelper.createValidPath(ctx, "T1.descending().pd12.pdi");
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// Without an index, descending() yields both T1(1) and T1(2), so every segment opens
		// empty. Execution creates T1(3) and T2(4) and links them over pd12.
		Assert.assertEquals("empty: {T1.descending():empty} <- {pd12:empty} <- {pdi:empty}",cascade.toString());
		
		// test execution with change
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		
		// validate: path execution
		Assert.assertEquals("44: {T1.descending():T1(3)} <- {pd12:T2(4)} <- {pdi:44}",cascade.toString());
		
		// validate: element creations
		TypedElement[] elements = tm2.getElements();
		// tm2 holds te3 plus the created T2. tm1 holds te11, te12 and the created T1, which is
		// linked only to that new T2.
		Assert.assertEquals(2,elements.length);
		Assert.assertEquals(te3,elements[0]);
		TypedElement newEl = elements[1];
		Assert.assertEquals(Integer.valueOf(44), newEl.getProperty(pdi).getValue());
		
		// validate: relation link creation
		elements =  tm1.getElements();
		Assert.assertEquals(3,elements.length);
		Assert.assertEquals(te11,elements[0]);
		Assert.assertEquals(te12,elements[1]);
		TypedElement newEl1 = elements[2];
		List<TypedElement> list1 = PropertyHandler.getRelatedAsList(newEl1, pd12);
		Assert.assertEquals(1, list1.size());
		Assert.assertEquals(newEl, list1.get(0).getValue());
	}
	
	
	/**
	 * Test with functions on the way and create together with existing elements. Actually a create uses the same infrastructure. 
	 * For a create, the given property created must have an aggregation reverse. At the end of this path, an element is expected. The segment 
	 * of the final typed element must have none as value.
	 * Allows both an existing and a new element as target of a creation. 
	 * The starting operand is a function allElements(T1). This ensures that the rule that an existing and a new element is possible. 
	 * If it is just T1, it must be only existing elements. 
	 * <pre>
	 * allElements(T1).pdi
	 * </pre>
	 * @throws Exception if anything goes wrong unexpectedly
	 * 
	 * @see #testPathWithFunctions1()
	 * @see #testPathWithFunctions2()
	 * @see #testPathWithFunctions3()
	 */
	@Test
	public void testPathWithFunctions4() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		PropertyDefinition pdi = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te3 = tm1.loadElement(3);
		te3.setProperty(pdi, pdi.adaptValue(33));
		
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "allElements(T1).pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// With only T1(3) present, allElements(T1) resolves to it, so execution changes the value
		// and creates nothing, and the element count stays 1.
		Assert.assertEquals("33: {allElements(T1):T1(3)} <- {pdi:33}",cascade.toString());
		
		// test execution with change
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		TypedElement[] elements = tm1.getElements();
		Assert.assertEquals(1,elements.length);
		Assert.assertEquals(te3,elements[0]);
		Assert.assertEquals(Integer.valueOf(44),te3.getProperty(pdi).getValue());
	}
	
	/**
	 * Test with functions on the way and create together with existing elements. Actually a create uses the same infrastructure. 
	 * For a create, the given property created must have an aggregation reverse. At the end of this path, an element is expected. The segment 
	 * of the final typed element must have none as value.
	 * Allows both an existing and a new element as target of a creation. 
	 * The starting operand is a function allElements(T1). This ensures that the rule that an existing and a new element is possible. 
	 * If it is just T1, it must be only existing elements. 
	 * <pre>
	 * allElements(T1).pdi
	 * </pre>
	 * @throws Exception if anything goes wrong unexpectedly
	 * 
	 * @see #testPathWithFunctions1()
	 * @see #testPathWithFunctions2()
	 * @see #testPathWithFunctions3()
	 */
	@Test
	public void testPathWithFunctions5() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition t = new TypeDefinition();
		t.setName("T1");
		mm.addType(t);
		PropertyDefinition pdi = new PropertyDefinition(t, "pdi", mm.getType("Integer"));
		
		TypeManager tm = mgr.getTypeManager(t);
		TypedElement te0 = tm.loadElement(0);
		TypedElement te1 = tm.loadElement(1);
		te1.setProperty(pdi, pdi.adaptValue(33));
		
		// act
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "allElements(T1).pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		// validate opening
		Assert.assertEquals("empty: {allElements(T1):empty} <- {pdi:empty}",cascade.toString());
		
		// act
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		
		// validate 
		Assert.assertEquals("44: {allElements(T1):T1(2)} <- {pdi:44}",cascade.toString());
		TypedElement[] elements = tm.getElements();
		Assert.assertEquals(3,elements.length);
		Assert.assertEquals(te0,elements[0]);
		Assert.assertEquals(te1,elements[1]);
		TypedElement newEl = elements[2];
		Assert.assertEquals(Integer.valueOf(44),newEl.getProperty(pdi).getValue());
	}
	
	/**
	 * Tests change and creation at the end of the path <code>T1[0].pd12.pdi</code>.
	 * 
	 * @throws Exception if anything goes wrong unexpectedly
	 */
	@Test
	public void testExecute1() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.setToMany(true);
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te10 = tm1.loadElement(0);
		tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		TypedElement te3 = tm2.loadElement(3);
		
		te10.relateForTest(pd12, te2);
		te2.setProperty(pdi, pdi.adaptValue(22));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].pd12.pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// T1[0] indexes the T1 elements with pks 0 and 1 and resolves to T1(0).
		Assert.assertEquals("22: {T1[0]:T1(0)} <- {pd12:T2(2)} <- {pdi:22}",cascade.toString());
		
		// test execution with change
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		Assert.assertEquals("44: {T1[0]:T1(0)} <- {pd12:T2(2)} <- {pdi:44}",cascade.toString());
		
		// test execution with creation
		te10.relateForTest(pd12, te3);
		te3.setProperty(pdi, pdi.adaptValue(33));
		path = EnvHelper.createValidPath(ctx, "T1[0].pd12.pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		Assert.assertEquals("empty: {T1[0]:T1(0)} <- {pd12:empty} <- {pdi:empty}",cascade.toString());
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade, null, true, false, ctx);
		Assert.assertEquals("44: {T1[0]:T1(0)} <- {pd12:T2(4)} <- {pdi:44}",cascade.toString());
		
		// check relations
		List<TypedElement> list1 = PropertyHandler.getRelatedAsList(te10, pd12);
		Assert.assertEquals(3, list1.size());
		Assert.assertEquals(te2, list1.get(0));
		Assert.assertEquals(te3, list1.get(1));
		TypedElement newElement = list1.get(2);
		// pk is a long, and the created T2 gets 4, after 2 and 3.
		Assert.assertEquals( 4L , newElement.pk);
		Assert.assertEquals(Integer.valueOf(44), newElement.getProperty(pdi).getValue());
	}

	
	/**
	 * Test protection of {@link IAccessControlEvents#ABOUT_TO_CREATE_ELEMENT}.
	 * 
	 * @throws Exception if anything goes wrong unexpectedly
	 */
	@Test
	public void testExecuteWithProtection() throws Exception{
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.setToMany(true);
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te10 = tm1.loadElement(0);
		tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		TypedElement te3 = tm2.loadElement(3);
		
		te10.relateForTest(pd12, te2);
		te2.setProperty(pdi, pdi.adaptValue(22));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].pd12.pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		Assert.assertEquals("22: {T1[0]:T1(0)} <- {pd12:T2(2)} <- {pdi:22}",cascade.toString());
		
		// test execution with change
		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_CREATE_ELEMENT,4){
			@Override
			public void handleEvent(Notifier.Notification event) {
				// This denies every element creation, because the event data is a TypeDefinition,
				// but allows events for pdi. The first execution only changes pdi of the existing
				// T2(2), so it passes despite the denial.
				if(event.data instanceof TypeDefinition)
					event.doit=false;
				else if(event.data==pdi)
					event.doit=true;
			}
		});
		cascade.setElement((IElement) pdi.adaptValue(44));
		Evaluator.executeElementCascade(cascade,null,true,false,ctx);
		Assert.assertEquals("44: {T1[0]:T1(0)} <- {pd12:T2(2)} <- {pdi:44}",cascade.toString());
		
		// test execution with creation
		te10.relateForTest(pd12, te3);
		te3.setProperty(pdi, pdi.adaptValue(33));
		path = EnvHelper.createValidPath(ctx, "T1[0].pd12.pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		Assert.assertEquals("empty: {T1[0]:T1(0)} <- {pd12:empty} <- {pdi:empty}",cascade.toString());
		cascade.setElement((IElement) pdi.adaptValue(44));
		try{
			// The ambiguous pd12 forces creation of a new T2, which is denied. Execution throws an
			// EvaluationException naming type T2, and the message starts with a newline.
			Evaluator.executeElementCascade(cascade, null, true, false, ctx);
			Assert.fail();
		} catch(EvaluationException e){
			Assert.assertEquals("\nERROR in : EvaluationEditingProblems.NoWritePermission.Msg(MetaModel.typeLabel.Text(T2))", e.getMessage());
		}
		// Removes the listener between stages so that only the next one decides.
		Notifier.removeAllListeners();
		
		// test execution with creation
		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_CREATE_ELEMENT,4){
			@Override
			public void handleEvent(Notifier.Notification event) {
				// Element creation is allowed now, but the new pd12 link is denied, so the error
				// names relation T1.pd12 instead of the type.
				if(event.data instanceof TypeDefinition)
					event.doit=true;
				else if(event.data==pd12)
					event.doit=false;
			}
		});
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		Assert.assertEquals("empty: {T1[0]:T1(0)} <- {pd12:empty} <- {pdi:empty}",cascade.toString());
		cascade.setElement((IElement) pdi.adaptValue(44));
		try{
			Evaluator.executeElementCascade(cascade, null, true, false, ctx);
			Assert.fail();
		} catch(EvaluationException e){
			Assert.assertEquals("\nERROR in : EvaluationEditingProblems.NoWritePermission.Msg(MetaModel.relation.Text(T1.pd12))", e.getMessage());
		}
		Notifier.removeAllListeners();
		
		// test execution with all creations denied
		Notifier.addListener(new Listener(this,IAccessControlEvents.ABOUT_TO_CREATE_ELEMENT,4){
			@Override
			public void handleEvent(Notifier.Notification event) {
				// Everything is denied, and the two executions below still pass because every
				// segment already resolves and nothing has to be created.
				event.doit=false;
			}
		});
		path = EnvHelper.createValidPath(ctx, "T2[0].pdi");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// T2[0] resolves to T2(2), which still holds the 44 set above; executing without a new
		// value creates nothing.
		Assert.assertEquals("44: {T2[0]:T2(2)} <- {pdi:44}",cascade.toString());
		Evaluator.executeElementCascade(cascade, null, true, false, ctx);
		Assert.assertEquals("44: {T2[0]:T2(2)} <- {pdi:44}",cascade.toString());
		
		TypedElement te20 = tm1.loadElement(1);
		TypedElement te4 = tm2.loadElement(4);
		te20.relateForTest(pd12, te4);
		
		path = EnvHelper.createValidPath(ctx, "T1[1].pd12");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// T1(1) already has T2(4) linked over pd12, so the path resolves and execution needs no
		// new link.
		Assert.assertEquals("T2(4): {T1[1]:T1(1)} <- {pd12:T2(4)}",cascade.toString());
		Evaluator.executeElementCascade(cascade, null, true, false, ctx);
		Assert.assertEquals("T2(4): {T1[1]:T1(1)} <- {pd12:T2(4)}",cascade.toString());
				
		Notifier.removeAllListeners();
	}	
}
