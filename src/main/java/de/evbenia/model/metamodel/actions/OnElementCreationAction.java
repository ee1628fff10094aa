/*
 * Declares an action subclass that only forwards its name to Action.
 */
package de.evbenia.model.metamodel.actions;

import de.evbenia.core.actions.Action;

public class OnElementCreationAction extends Action {

    public OnElementCreationAction(String name) {
        super(name);
    }
}
