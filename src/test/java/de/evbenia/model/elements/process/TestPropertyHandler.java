/*
 * JUnit tests for PropertyHandler reading and writing properties on TypedElements made through
 * TypeManager. They cover to-one string values, to-one and to-many references, and two-way
 * relations whose reverse side is kept in step. Each test builds its own type definitions,
 * managers and property definitions, so the tests share no state.
 */
package de.evbenia.model.elements.process;

import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestPropertyHandler {
	
	//Test backend
	
	@Test
	public void testGetToOneProperty() throws Exception {
		TypeDefinition td = new TypeDefinition();
		TypeDefinition std = new StringTypeDefinition();
		TypeManager tm = new TypeManager(td);

		PropertyDefinition pd = new PropertyDefinition(td, "prop", std);
		
		TypedElement te1 = tm.loadElement(1);
		te1.setProperty(pd, new StringElement("test"));
		
		// The value is written straight on the element and read back through the handler, so this
		// checks that getFieldEntry sees what setProperty stored.
		Assert.assertEquals("test", PropertyHandler.getFieldEntry(te1, pd).getValue());
	}
	
	@Test
	public void testSetToOneProperty() throws Exception {
		TypeDefinition td = new TypeDefinition();
		TypeDefinition std = new StringTypeDefinition();
		TypeManager tm = new TypeManager(td);

		PropertyDefinition pd = new PropertyDefinition(td, "prop", std);
		
		TypedElement te1 = tm.newElement();
		PropertyHandler.setFieldEntry(te1,pd, new StringElement("test"));
		
		// This is the mirror of the previous test: the handler writes the value and the element's
		// own getProperty reads it.
		Assert.assertEquals("test", te1.getProperty(pd).getValue());
	}
	
	//Test multiplicitymanagers

	@Test
	public void testGetPropertyAsListToOne() throws Exception {
		TypeDefinition td1 = new TypeDefinition();
		TypeDefinition td2 = new TypeDefinition();
		TypeManager tm1 = new TypeManager(td1);
		TypeManager tm2 = new TypeManager(td2);

		PropertyDefinition pd = new PropertyDefinition(td1, "prop", td2);
		
		TypedElement te1 = tm1.loadElement(1);
		TypedElement te2 = tm2.loadElement(1);
		te1.setProperty(pd, te2);
		
		// A to-one property is still returned as a list, here holding exactly the one related
		// element.
		List<TypedElement> list = PropertyHandler.getRelatedAsList(te1,pd);
		Assert.assertEquals(1,list.size());
		Assert.assertEquals(te2,list.get(0).getValue());
	}

	@Test
	public void testGetPropertyAsListToMany() throws Exception {
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeManager tm1 = new TypeManager(td1);
		TypeManager tm2 = new TypeManager(td2);

		PropertyDefinition pd = new PropertyDefinition(td1, "prop", td2);
		// With toMany set, the two setFieldEntry calls below are expected to add entries rather
		// than overwrite. The test expects them back in call order: te2 at index 0, then te3.
		pd.setToMany(true);
		
		TypedElement te1 = tm1.loadElement(1);
		TypedElement te2 = tm2.loadElement(1);
		TypedElement te3 = tm2.loadElement(2);
		PropertyHandler.setFieldEntry(te1, pd, te2);
		PropertyHandler.setFieldEntry(te1, pd, te3);
		
		List<TypedElement> list = PropertyHandler.getRelatedAsList(te1,pd);
		Assert.assertEquals(2,list.size());
		Assert.assertEquals(te2,list.get(0).getValue());
		Assert.assertEquals(te3,list.get(1).getValue());
	}
	
	//Test combined
	@Test
	public void testRelateManyToMany() throws Exception {
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeManager tm1 = new TypeManager(td1);
		TypeManager tm2 = new TypeManager(td2);

		//Create relations
		PropertyDefinition hrel = new PropertyDefinition(td1, "hrel", td2);
		PropertyDefinition rrel = new PropertyDefinition(td2, "rrel", td1);
		// Each relation names the other as its reverse, which is what lets relate fill in the back
		// side of every link.
		hrel.reverse = rrel;
		rrel.reverse = hrel;
		hrel.setToMany(true);
		rrel.setToMany(true);
		
		TypedElement te1 = tm1.loadElement(1);
		TypedElement te2 = tm2.loadElement(2);
		TypedElement te3 = tm2.loadElement(3);

		//Set first relation
		PropertyHandler.relate(te1, hrel, te2, null, false);
		List<TypedElement> list = PropertyHandler.getRelatedAsList(te1,hrel);
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(te2, list.get(0).getValue());

		List<TypedElement> back = PropertyHandler.getRelatedAsList(te2,rrel);
		Assert.assertEquals(1, back.size());
		Assert.assertEquals(te1, back.get(0));

		back = PropertyHandler.getRelatedAsList(te3,rrel);
		// te3 has not been related yet, so its reverse list is expected to be empty, not null.
		Assert.assertEquals(0, back.size());
		
		//Set second relation
		PropertyHandler.relate(te1, hrel, te3, null, false);
		list = PropertyHandler.getRelatedAsList(te1,hrel);
		Assert.assertEquals(2, list.size());
		// Unlike setFieldEntry in the previous test, relate is expected to put the newest link
		// first: te3 at index 0, then te2.
		Assert.assertEquals(te3, list.get(0).getValue());
		Assert.assertEquals(te2, list.get(1).getValue());
		
		// Relating te3 must leave te2's reverse list untouched, still holding only te1.
		back = PropertyHandler.getRelatedAsList(te2,rrel);
		Assert.assertEquals(1, back.size());
		Assert.assertEquals(te1, back.get(0));

		back = PropertyHandler.getRelatedAsList(te3,rrel);
		Assert.assertEquals(1, back.size());
		Assert.assertEquals(te1, back.get(0));
	}

}
