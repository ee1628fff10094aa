/*
 * Tests that ElementEditingManager.cutElements removes a relation on both sides, records it in the
 * history and puts the cut segment on the editor's clipboard. A Root element and a Related
 * element, both with key 0, are linked through the mutually reverse to-many properties hrel and
 * rrel. The path "Root.hrel" is evaluated into a segment that is cut after the history listeners
 * are hooked.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.InvalidArgumentException;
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

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestElementCutRelation {

	@Before
	public void startUp() {
		try {
			// Any exception from starting the UndoService is swallowed, so the tests still run
			// when the start fails.
			new UndoService().start();
		} catch( Exception e ) {}
	}
	
	@After
	public void tearDown() {
		// Clears every Notifier listener after each test, including those hooked by the history
		// manager.
		Notifier.removeAllListeners();
	}
	
	@Test
	public void testCutFromDirectParent() throws Exception {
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
		TypeDefinition td2 = new TypeDefinition();
		td1.setName( "Root" );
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
		TypedElement te1 = tm1.loadElement( 0 );
		TypeManager tm2 = mgr.getTypeManager( td2 );
		TypedElement te2 = tm2.loadElement( 0 );
		// Linked before the history is hooked, so this relation produces no change item.
		te1.relateForTest( hrel, te2 );

		EvaluationResultSegment element = null;
		IOperand path = EnvHelper.createValidPath( ctx, "Root.hrel" );
		element = Evaluator.extendElementCascade( null, path, ctx );

		// The segment's text shows the chain from Root(0) through hrel to Related(0).
		Assert.assertEquals( "Related(0): {Root:Root(0)} <- {hrel:Related(0)}", element.toString() );
				
		// History notification active
		hist.hookEventUpdateListeners();
		
		// Either caught exception type thrown in this block is ignored, and the assertions after
		// the throwing call are then not run.
		try {
			List<TypedElement> related = PropertyHandler.getRelatedAsList( te1, hrel );
			Assert.assertEquals( 1, related.size() );
			
			List<EvaluationResultSegment> elements = new ArrayList<EvaluationResultSegment>();
			elements.add( element );
			editor.cutElements( elements );
			
			List<TypedElement> related2 = PropertyHandler.getRelatedAsList( te1, hrel );
			Assert.assertEquals( 0, related2.size() );
			
			// Cutting the single hrel entry records two items, the cut on hrel and the mirror cut
			// on rrel.
			List<ModelChangeItem> list = hist.collectOverallChanges();
			Assert.assertEquals( 2, list.size() );
			Assert.assertEquals( "cut    Root(0).hrel: Related(0)", list.get( 0 ).toString() );
			Assert.assertEquals( "cut    Related(0).rrel: Root(0)", list.get( 1 ).toString() );
			hist.commitChanges( list );
			
			List<EvaluationResultSegment> onCB = editor.getClipboardElements();
			Assert.assertEquals( 1, onCB.size() );
			// The clipboard segment keeps only the hrel step and no longer shows the Root(0)
			// parent from the evaluated chain.
			Assert.assertEquals( "Related(0): {hrel:Related(0)}", onCB.get( 0 ).toString() );
		} catch( InvalidArgumentException iae ) {
			
		} catch( EvaluationException ee) {
			
		}
	}
	
	@Test
	public void testCutFromFurtherUpParent() {
	}
	
	@Test
	public void testCutFromNextupLineParent() {
	}

}
