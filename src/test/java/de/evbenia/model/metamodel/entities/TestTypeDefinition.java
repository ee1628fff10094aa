package de.evbenia.model.metamodel.entities;

import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

import org.junit.Assert;
import org.junit.Test;

/**
 * movePropDef(pd, index) leaves pd at position index in its owner's order. A null or foreign
 * property, or an index below 0 or past the last position, changes nothing.
 */
public class TestTypeDefinition {

	@Test
	public void testMovePropDef() {

		// One string type instance serves as the type of every property here.
		StringTypeDefinition std = new StringTypeDefinition();
		
		// Let's set up two type definitions
		TypeDefinition td = new TypeDefinition();
		TypeDefinition td1 = new TypeDefinition();
		
		// create a property with a string type to our type definition
		PropertyDefinition pd1 = new PropertyDefinition(td, "pd1", std);
		// The constructor appends each property to its owner, so the order follows creation. pd11
		// belongs to td1 only.
		PropertyDefinition pd11 = new PropertyDefinition(td1, "pd11", std);
		
		// TEST MOVE ONE PROPERTY DEFINITION
		
		// Move the property in our parent type, nothing happens
		td.movePropDef(pd1, 0);
		// The length checks ensure that a move never duplicates or drops a property.
		Assert.assertEquals(1, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		
		// Move to the position at the end
		td.movePropDef(pd1, 1);
		Assert.assertEquals(1, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		
		// Insert a null property
		td.movePropDef(null, 0);
		Assert.assertEquals(1, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		
		// Insert a property of a different parent type, does not work
		td.movePropDef(pd11, 0);
		// pd11 is owned by td1, so td ignores it.
		Assert.assertEquals(1, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		
		// Try moving pd1 out of bounds, nothing happens
		td.movePropDef(pd1, 2);
		Assert.assertEquals(1, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		
		
		// TEST MOVE ONE BETWEEN TWO PROPERTY DEFINITIONS
		
		// Let's add a second property
		PropertyDefinition pd2 = new PropertyDefinition(td, "pd2", std);
		
		// Now the list has two properties in that order
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		// Move pd1 to the front, which leaves the list of properties unchanged
		td.movePropDef(pd1, 0);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		// Move pd2 to its current position, which leaves the list of properties unchanged
		td.movePropDef(pd2, 1);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		// Move pd2 to the back, which leaves the list of properties unchanged
		td.movePropDef(pd2, 2);
		// Index 2 equals the length here, and the last property stays last.
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		// Move pd2 to the front, now both property definitions are in reverse order
		td.movePropDef(pd2, 0);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd2, td.getPropDefs()[0]);
		Assert.assertEquals(pd1, td.getPropDefs()[1]);
		
		// Move pd2 to the back, now both property definitions are in initial order
		td.movePropDef(pd2, 1);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		
		// Insert an illegal property
		td.movePropDef(null, 0);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		// Insert a property of a different parent type, does not work
		td.movePropDef(pd11, 0);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);

		
		// Try moving pd1 out of bounds, nothing happens
		td.movePropDef(pd1, -1);
		// Neither -1 nor 3 is accepted with two properties, and no exception escapes.
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		// Try moving pd1 out of bounds, nothing happens
		td.movePropDef(pd1, 3);
		Assert.assertEquals(2, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		
		
		// TEST A LIST OF FOUR PROPERTY DEFINITION
		
		// Let's add two further property, now we have a list of four in the order of their creation
		PropertyDefinition pd3 = new PropertyDefinition(td, "pd3", std);
		PropertyDefinition pd4 = new PropertyDefinition(td, "pd4", std);
		
		Assert.assertEquals(4, td.getPropDefs().length);
		Assert.assertEquals(pd1, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		Assert.assertEquals(pd3, td.getPropDefs()[2]);
		Assert.assertEquals(pd4, td.getPropDefs()[3]);
		
		// Move pd3 to the front, pd1 and pd2 move one position back
		td.movePropDef(pd3, 0);
		Assert.assertEquals(4, td.getPropDefs().length);
		// The index is pd3's position afterwards, and the properties before it shift back by one.
		Assert.assertEquals(pd3, td.getPropDefs()[0]);
		Assert.assertEquals(pd1, td.getPropDefs()[1]);
		Assert.assertEquals(pd2, td.getPropDefs()[2]);
		Assert.assertEquals(pd4, td.getPropDefs()[3]);
		
		
		// Now we have [pd3, pd1, pd2, pd4] as order.
		// let's see what different moves do to this order
		
		// Move pd2 to position 1, swapping it with pd1
		td.movePropDef(pd2, 1);
		// Moving from index 2 to 1 puts pd1, formerly at 1, behind pd2.
		Assert.assertEquals(4, td.getPropDefs().length);
		Assert.assertEquals(pd3, td.getPropDefs()[0]);
		Assert.assertEquals(pd2, td.getPropDefs()[1]);
		Assert.assertEquals(pd1, td.getPropDefs()[2]);
		Assert.assertEquals(pd4, td.getPropDefs()[3]);
		
		// Move pd2 to the end
		td.movePropDef(pd2, 3);
		// Moving toward the end pulls the properties in between forward: pd4 goes from 3 to 2.
		Assert.assertEquals(4, td.getPropDefs().length);
		Assert.assertEquals(pd3, td.getPropDefs()[0]);
		Assert.assertEquals(pd1, td.getPropDefs()[1]);
		Assert.assertEquals(pd4, td.getPropDefs()[2]);
		Assert.assertEquals(pd2, td.getPropDefs()[3]);
		
		// Move pd 2 to the end, leaves the list unchanged
		td.movePropDef(pd2, 3);
		Assert.assertEquals(4, td.getPropDefs().length);
		Assert.assertEquals(pd3, td.getPropDefs()[0]);
		Assert.assertEquals(pd1, td.getPropDefs()[1]);
		Assert.assertEquals(pd4, td.getPropDefs()[2]);
		Assert.assertEquals(pd2, td.getPropDefs()[3]);
		
	}
}
