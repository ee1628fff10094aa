/*
 * Unit tests that build a manager over a named TypeDefinition and check its pk bookkeeping through
 * its public methods. Elements are created with newElement, placed at fixed pks with loadElement
 * or updateElement, and moved between the active and deleted maps by deleteElement, eraseElement
 * and unDeleteElement. Results are read back through getElement, getElements and getAllElements,
 * mostly by comparing element toString output, which combines the type name and pk. Each test
 * builds its own manager, so no state is shared between tests.
 */
package de.evbenia.model.elements.process;

import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/***
 * Unit tests for {@link TypeManager}.
 */
public class TestTypeManager {

    @Test
    public void testGetType() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        Assert.assertEquals("Test", tm.getType().getName());
    }

    @Test
    public void testIsDirty() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        // A fresh manager reports not dirty because the dirty field starts false and nothing has
        // marked it yet.
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(tm.isDirty()));
        tm.markDirty();
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(tm.isDirty()));
    }

    @Test
    public void testCheckAndResetDirtyState() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        tm.markDirty();
        // checkAndResetDirtyState returns the value held before the call and then clears it, so
        // the first read is true and isDirty afterwards is false.
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(tm.checkAndResetDirtyState()));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(tm.isDirty()));
        
    }

    @Test
    public void testIsDeleted() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        TypedElement te = tm.newElement();
        // On an empty manager newElement recomputes highestPk as highestHistPk, which is -1.
        // getNextPk then yields -1 + 1 = 0, so the first created element gets pk 0.
        Assert.assertEquals("Test(0)", tm.getElement(0).toString());
        tm.deleteElement(0);
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(te.isDeleted()));
    }

    @Test
    public void testLoadElement() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        // loadElement stores the element under exactly the given pk, with no pk allocation.
        tm.loadElement(1);
        Assert.assertEquals("Test(1)", tm.getElement(1).toString());
    }

    @Test
    public void testNewElement() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        tm.newElement();
        Assert.assertEquals("Test(0)", tm.getElement(0).toString());
    }
    
    @Test
    public void testNewElementWithMoveOfActiveElement() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        // newElement recomputes the highest pk from the maps each time, so these three calls
        // produce pks 0, 1 and 2.
        TypedElement te0 = tm.newElement();
        TypedElement te1 = tm.newElement();
        TypedElement te2 = tm.newElement();
        TypedElement[] elements = tm.getElements();
        Assert.assertEquals(3, elements.length);
        Assert.assertEquals(te0, elements[0]);
        Assert.assertEquals(te1, elements[1]);
        Assert.assertEquals(te2, elements[2]);
        
        // pk 1 is already held by te1, so updateElement first moves te1 to getNextPk(), which is 2
        // + 1 = 3. It then stores the new element at 1, which gives four active elements.
        TypedElement te3 = tm.updateElement(1);
        elements = tm.getElements();
        Assert.assertEquals(4, elements.length);
        Assert.assertEquals(te0, elements[0]);
        Assert.assertEquals(te3, elements[1]);
        Assert.assertEquals(te2, elements[2]);
        Assert.assertEquals(te1, elements[3]);
        Assert.assertEquals(0, te0.pk);
        Assert.assertEquals(3, te1.pk);
        Assert.assertEquals(2, te2.pk);
        Assert.assertEquals(1, te3.pk);
    }
    
    @Test
    public void testNewElementWithMoveOfDeletedElement() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        TypedElement te0 = tm.newElement();
        TypedElement te1 = tm.newElement();
        TypedElement te2 = tm.newElement();
        // Deleting pk 1 moves te1 to the deleted map, and pkIsInUse still counts deleted pks.
        tm.deleteElement(1);
        TypedElement[] elements = tm.getElements();
        Assert.assertEquals(2, elements.length);
        Assert.assertEquals(te0, elements[0]);
        Assert.assertEquals(te2, elements[1]);
        
        // The occupied pk belongs to a deleted element, so moveElement relocates te1 within the
        // deleted map to pk 3. Only three elements stay active.
        TypedElement te3 = tm.updateElement(1);
        elements = tm.getElements();
        Assert.assertEquals(3, elements.length);
        Assert.assertEquals(te0, elements[0]);
        Assert.assertEquals(te3, elements[1]);
        Assert.assertEquals(te2, elements[2]);
        Assert.assertEquals(0, te0.pk);
        Assert.assertEquals(3, te1.pk);
        Assert.assertEquals(2, te2.pk);
        Assert.assertEquals(1, te3.pk);
        Assert.assertTrue(te1.isDeleted());
    }    

    @Test
    public void testEraseElement() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        TypedElement te = tm.loadElement(1);
        Assert.assertEquals("Test(1)", tm.getElement(1).toString());
        // eraseElement performs the same map move as deleteElement but sends no
        // ElementDeletedEvent.
        tm.eraseElement(te);
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(te.isDeleted()));
    }

    @Test
    public void testUnDeleteElement() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        tm.loadElement(1);
        Assert.assertEquals("Test(1)", tm.getElement(1).toString());
        TypedElement te = tm.getElement(1);
        tm.eraseElement(te);
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(te.isDeleted()));
        // unDeleteElement puts the element back into the active map under its unchanged pk, so
        // getElement finds it again at 1.
        tm.unDeleteElement(te);
        Assert.assertEquals(1, te.pk);
        Assert.assertEquals("Test(1)", tm.getElement(te.pk).toString());
    }

    @Test
    public void testGetElements() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        tm.loadElement(1);
        Assert.assertEquals("Test(1)", tm.getElement(1).toString());
        tm.loadElement(2);
        tm.loadElement(3);
        TypedElement[] tel = tm.getElements();
        Assert.assertEquals(3, tel.length);
        int i = 1;
        // getElements sorts its result, and the test expects the elements in pk order 1, 2, 3.
        for (TypedElement typedElement : tel) {
            Assert.assertEquals("Test(" + i++ + ")", typedElement.toString());    
        }
    }
    
    @Test
    public void testGetAllElements() {
        TypeDefinition td = new TypeDefinition();
        td.setName("Test");
        TypeManager tm = new TypeManager(td);
        TypedElement te = tm.loadElement(1);
        Assert.assertEquals("Test(1)", tm.getElement(1).toString());
        tm.eraseElement(te);
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(te.isDeleted()));
        tm.loadElement(2);
        tm.loadElement(3);
        // getAllElements merges the active and deleted maps, so the erased element is counted,
        // which gives a size of 3.
        Set<TypedElement> tel = tm.getAllElements();
        Assert.assertEquals(3, tel.size());
        List<TypedElement> list = new ArrayList<TypedElement>();
        list.addAll(tel);
        // The result is a HashSet with no defined iteration order, so it is sorted before
        // positions are checked. The element at pk 1 is expected to print with its deleted marker.
        Collections.sort(list);
        int i = 1;
        for (TypedElement rte : list) {
            if (i == 1) {
                Assert.assertEquals("Test(1, deleted)", rte.toString());
                i++;
                continue;
            } else {
                Assert.assertEquals("Test(" + i++ + ")", rte.toString());
            }    
        }
    }

}
