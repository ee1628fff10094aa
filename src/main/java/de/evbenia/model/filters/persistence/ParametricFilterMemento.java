/*
 * Converts the filter data of a ParametricFiltersManager to and from XML with a fixed node tree.
 * The root parametricFilters element is bound to the manager class. Under it are category elements
 * built from "filters", each with a name attribute. Each category holds namedFilter elements with
 * a name, and each namedFilter holds filter elements built from "typeFilters", carrying type and
 * path attributes.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.model.filters.process.ParametricFiltersManager;

/**
 * Memento der Parametric Filters.
 */
public class ParametricFilterMemento extends XMLMemento {

    /** Der Manager der Parametric Filters .*/
    ParametricFiltersManager mgr;


    /**
     * Konstruktor.
     *
     * @param mgr Der Manager.
     */
    public ParametricFilterMemento(ParametricFiltersManager mgr) {
        this.mgr = mgr;
    }


    @Override
    protected NodeDefinition init() {
        NodeDefinition rootNode = new NodeDefinition ("parametricFilters", ParametricFiltersManager.class){
            @Override
            protected Object createRootInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
                // When a manager was passed in, loading reuses that instance. Only when none was
                // given is a new one created and kept in mgr, which the loader reads back through
                // memento.mgr.
                if (mgr != null) {
                    return mgr;
                }
                mgr = (ParametricFiltersManager) super.createRootInstance(clazz);
                return mgr;
            }
        };

        NodeDefinition catNode = rootNode.addNode("category", "filters");
        catNode.addAttribute("name");  //Wird gleich der Name der Kategorie sein.

        NodeDefinition filterNode = catNode.addNode("namedFilter");
        filterNode.addAttribute("name");

        NodeDefinition typeNode = filterNode.addNode("filter", "typeFilters");
        typeNode.addAttribute("type");
        typeNode.addAttribute("path");

        return rootNode;
    }

    @Override
    protected void afterLoad(Tag rootTag, Object root) {
        //Nothing to do.
    }

}
