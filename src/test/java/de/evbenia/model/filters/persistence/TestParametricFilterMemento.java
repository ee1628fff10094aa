/*
 * Builds a manager with one category holding one named group and one type filter, marshals it with
 * the memento, and compares the result with an exact string. The string fixes the XML declaration,
 * the two-space indentation per level, CRLF line ends and the attribute escaping.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.filters.process.ParametricFiltersManager;

import org.junit.Assert;
import org.junit.Test;

/**
 * Klasse testet das Schreiben von Parametric Filters.
 */
public class TestParametricFilterMemento {

    /** 'CrLf'. */
    private static final String NL = "\r\n";

    /**
     * Persistieren von Parametric Filters.
     */
    @Test
    public void testWrite() {
        ParametricFiltersManager mgr = new ParametricFiltersManager();
        FilterCategory category1 = new FilterCategory("Cat1");
        NamedFilterGroup group = new NamedFilterGroup();
        group.name = "group1";
        // The group is added to the category's list before its type filter, so the assertion
        // checks the manager's live objects rather than a copy.
        mgr.filters.getList(category1).add(group);
        TypeFilter filter = new TypeFilter();
        filter.type = "Project";
        filter.path = "gpk = \"4532\" & plant.plant = \"Zaragoza\"";
        group.typeFilters.add(filter);

        ParametricFilterMemento memento = new ParametricFilterMemento(mgr);
        String xml = memento.marshal(mgr);

        // In the path attribute, quote characters are expected as &quot; and the ampersand as
        // &amp;. The filter element has no children and is written self-closed.
        String expected = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + NL +
                "<parametricFilters>" + NL +
                "  <category name=\"Cat1\">" + NL +
                "    <namedFilter name=\"group1\">" + NL +
                "      <filter type=\"Project\" path=\"gpk = &quot;4532&quot; &amp; plant.plant = &quot;Zaragoza&quot;\"/>" + NL +
                "    </namedFilter>" + NL +
                "  </category>" + NL +
                "</parametricFilters>" + NL;
        Assert.assertEquals(expected, xml);
     }

}
