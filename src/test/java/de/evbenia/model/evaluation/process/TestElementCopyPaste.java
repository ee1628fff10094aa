/*
 * Tests copying, pasting and duplicating Item elements through ModelTreeTableViewActionExecuter on
 * a prepared test environment. Before each test, a metamodel of Root, Item and Part is built, two
 * Roots, two Items and one Part are loaded and related, and view lines for Root and Root.items are
 * evaluated to get segments to paste onto. testCopyAndPaste checks that a paste links the same
 * Item under another Root. testDuplicate checks that a duplicate is a new element whose values and
 * parts follow each property's copy flag.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.ExecutionResult;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** Copy to the clipboard, paste and duplicate elements through ModelTreeTableViewActionExecuter. */
public class TestElementCopyPaste {

	/**
	 * Rebuilt by startUp before each test, so neither test sees the other's changes.
	 */
	private ModelHistoryManager hist;
	private ModelKernelManager mgr;
	private ModelTreeTableViewActionExecuter facade;
	private TypeDefinition item, part;
	private PropertyDefinition items, name, note, parts, label;
	private TypedElement r1, r2, i1, i2, p1;
	private ParsedRule itemRule;
	private EvaluationResultSegment r1Seg, r2Seg, i1Seg;

	@Before
	public void startUp() throws Exception {
		try {
			// Any exception from starting the UndoService is ignored, so the setup goes on without
			// it.
			new UndoService().start();
		} catch( Exception e ) {}
		Environment env = EnvHelper.prepareTestEnvironment();
		EvaluationContext ctx = ((VariablesManager) env.getComponent( "VariablesManager" )).globalContext;
		MetaModel mm = ((MetaModelManager) env.getComponent( "MetaModelManager" )).getMetaModel();
		mgr = (ModelKernelManager) env.getComponent( "KernelManager" );
		// A fresh history manager is added to the environment; its event listeners are hooked only
		// at the end of startUp, after the test data is in place.
		hist = new ModelHistoryManager();
		env.addComponent( hist );
		facade = new ModelTreeTableViewActionExecuter();
		facade.initialize( (ElementEditingManager) env.getComponent( "ElementEditor" ) );

		// Root.items <-> Item.owner; Item.parts -> Part (hosted by Item)
		TypeDefinition root = new TypeDefinition();
		root.setName( "Root" );
		item = new TypeDefinition();
		item.setName( "Item" );
		part = new TypeDefinition();
		part.setName( "Part" );
		part.hostType = item;
		mm.addType( root );
		mm.addType( item );
		mm.addType( part );
		root.id = 1;
		item.id = 2;
		part.id = 3;
		items = new PropertyDefinition( root, "items", item );
		PropertyDefinition owner = new PropertyDefinition( item, "owner", root );
		items.reverse = owner;
		owner.reverse = items;
		items.setToMany( true );
		owner.setToMany( true );
		name = new PropertyDefinition( item, "name", BaseTypeFactory.getStringType() );
		note = new PropertyDefinition( item, "note", BaseTypeFactory.getStringType() );
		// note is not copied: testDuplicate expects the duplicate's note to read as an empty
		// string while i1 keeps "n".
		note.copy = false;
		parts = new PropertyDefinition( item, "parts", part );
		PropertyDefinition host = new PropertyDefinition( part, "item", item );
		parts.reverse = host;
		host.reverse = parts;
		parts.setToMany( true );
		// parts is copied, so a duplicated Item gets its own new Part carrying label "x".
		parts.copy = true;
		label = new PropertyDefinition( part, "label", BaseTypeFactory.getStringType() );

		TypeManager tmRoot = mgr.getTypeManager( root );
		r1 = tmRoot.loadElement( 0 );
		r2 = tmRoot.loadElement( 1 );
		i1 = mgr.getTypeManager( item ).loadElement( 0 );
		i2 = mgr.getTypeManager( item ).loadElement( 1 );
		p1 = mgr.getTypeManager( part ).loadElement( 0 );
		// r1.items becomes [i1, i2] in that order, r2 has no items, and i1.parts is [p1]; the
		// tests compare against these lists.
		r1.relateForTest( items, i1 );
		r1.relateForTest( items, i2 );
		i1.relateForTest( parts, p1 );
		PropertyHandler.setFieldEntry( i1, name, new StringElement( "A" ) );
		PropertyHandler.setFieldEntry( i1, note, new StringElement( "n" ) );
		PropertyHandler.setFieldEntry( p1, label, new StringElement( "x" ) );

		// a view with the lines Root and Root.items
		ValidationContext vCtx = new ValidationContext( ctx.validationCtx );
		EvaluationContext viewCtx = new EvaluationContext( ctx, vCtx );
		ParsedRule rootRule = EnvHelper.createParsedRule( viewCtx, null, "Root" );
		itemRule = EnvHelper.createParsedRule( viewCtx, null, "Root.items" );
		vCtx.lineRules.put( rootRule, true );
		vCtx.lineRules.put( itemRule, true );
		// r1Seg and r2Seg are results 0 and 1 of the Root line. i1Seg is result 0 of Root.items
		// under r1Seg, evaluated in r1Seg's own line context.
		r1Seg = line( null, rootRule, 0, viewCtx );
		r2Seg = line( null, rootRule, 1, viewCtx );
		i1Seg = line( r1Seg, itemRule, 0, r1Seg.lineContext );
		hist.hookEventUpdateListeners();
	}

	/**
	 * Evaluates the rule's path under parent and takes the result at index. It gives that segment
	 * a line context built from ctx and the segment itself, which the paste and duplicate calls
	 * are handed as the target line context.
	 */
	private static EvaluationResultSegment line( EvaluationResultSegment parent, ParsedRule rule, int index, EvaluationContext ctx ) throws Exception {
		EvaluationResultSegment seg = (EvaluationResultSegment) Evaluator.evaluateElement( parent, rule.path, ctx ).get( index );
		seg.lineContext = new EvaluationContext( ctx, ctx.validationCtx, seg );
		return seg;
	}

	/**
	 * Reads the property's current entry and returns its string value, or null when no element is
	 * set.
	 */
	private static String text( TypedElement te, PropertyDefinition pd ) throws Exception {
		IElement value = (IElement) PropertyHandler.getCurrentEntry( PropertyHandler.getFieldEntry( te, pd ) );
		return value != null ? value.getStringValue() : null;
	}

	@After
	public void tearDown() {
		Notifier.removeAllListeners();
	}

	@Test
	public void testCopyAndPaste() throws Exception {
		// The clipboard then holds one segment whose typed element is i1 itself.
		facade.copyToClipboard( Collections.singletonList( i1Seg ), item );
		List<EvaluationResultSegment> cb = facade.getClipboardElements();
		Assert.assertEquals( 1, cb.size() );
		Assert.assertEquals( i1, cb.get( 0 ).getTypedElement() );

		// paste onto the other Root line as copy: linked there, not cut from its own line
		EvaluationResultSegment cascade = facade.getLineRelationCascade( cb.get( 0 ), r2Seg, true, false );
		ExecutionResult pasted = facade.relateElements( cascade, r2Seg, cb, true, false, true, false );
		Assert.assertFalse( pasted.hasProblems() );
		Assert.assertEquals( i1, pasted.getFirstResult( false ).getTypedElement() );
		Assert.assertEquals( Collections.singletonList( i1 ), PropertyHandler.getRelatedAsList( r2, items ) );
		Assert.assertEquals( Arrays.asList( i1, i2 ), PropertyHandler.getRelatedAsList( r1, items ) );
		// Still two Items: pasting linked i1 under r2 and created no element.
		Assert.assertEquals( 2, mgr.getTypeManager( item ).getElements().length );
	}

	@Test
	public void testDuplicate() throws Exception {
		facade.copyToClipboard( Collections.singletonList( i1Seg ), item );
		EvaluationResultSegment orig = facade.getClipboardElements().get( 0 );

		// paste a copy under the other Root: a new Item with the values flagged copy, its Part deep-copied
		hist.startCopyElementsTransaction( true );
		ExecutionResult dup = facade.duplicateElement( orig, r2Seg, itemRule.path, new ArrayList<EvaluationResultSegment>(), null, r2Seg.lineContext );
		Assert.assertTrue( hist.commitTransaction() );
		Assert.assertFalse( String.valueOf( dup.problems ), dup.hasProblems() );
		TypedElement copy = dup.getFirstResult( false ).getTypedElement();
		Assert.assertNotSame( i1, copy );
		Assert.assertEquals( Collections.singletonList( copy ), PropertyHandler.getRelatedAsList( r2, items ) );
		Assert.assertEquals( "A", text( copy, name ) );
		// Because note has copy = false, the copy's note reads as an empty string.
		Assert.assertEquals( "", text( copy, note ) );
		List<TypedElement> copiedParts = PropertyHandler.getRelatedAsList( copy, parts );
		Assert.assertEquals( 1, copiedParts.size() );
		// The Part is a new element, not p1 shared with the original.
		Assert.assertNotSame( p1, copiedParts.get( 0 ) );
		Assert.assertEquals( "x", text( copiedParts.get( 0 ), label ) );

		// the original is unchanged
		Assert.assertEquals( Arrays.asList( i1, i2 ), PropertyHandler.getRelatedAsList( r1, items ) );
		Assert.assertEquals( "n", text( i1, note ) );
		Assert.assertEquals( Collections.singletonList( p1 ), PropertyHandler.getRelatedAsList( i1, parts ) );

		// duplicate within its own line: placed right after the original
		dup = facade.duplicateElement( orig, r1Seg, itemRule.path, new ArrayList<EvaluationResultSegment>(), null, r1Seg.lineContext );
		Assert.assertFalse( dup.hasProblems() );
		List<TypedElement> r1Items = PropertyHandler.getRelatedAsList( r1, items );
		// r1.items goes from [i1, i2] to [i1, duplicate, i2], so the duplicate sits at index 1.
		Assert.assertEquals( 3, r1Items.size() );
		Assert.assertEquals( i1, r1Items.get( 0 ) );
		Assert.assertEquals( i2, r1Items.get( 2 ) );
		Assert.assertEquals( "A", text( r1Items.get( 1 ), name ) );
	}

}
