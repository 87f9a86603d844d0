/*
 * Moves keyboard focus through a fixed list of components, matching the current component to a
 * list entry by its name rather than by identity. Forward traversal wraps from the last entry to
 * the first, and backward traversal wraps from the first entry to the last.
 */
package com.lorrenix.client.swing.view.tasklist;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Iterator;
import java.util.Vector;

/**
 * Focus Traversal Policy that moves the focus in the order
 * specified by a Vector of components, matched by their names.
 *
 */
public class OrderedFocusTraversalPolicy extends FocusTraversalPolicy {
 
	/**
	 * The caller's Vector is stored as given, so later changes to it change the traversal order.
	 */
	private Vector<Component> order;
 
	public OrderedFocusTraversalPolicy(final Vector<Component> order) {
		if (order == null) {
			this.order = new Vector<Component>();
		} else{
			this.order = order;
		}
	}
 
	@Override
	public Component getComponentAfter(final Container aContainer, final Component aComponent) {
		Iterator<Component> iterator = order.iterator();
		while (iterator.hasNext()) {
			// Names are compared with equals, so two components with the same name count as the
			// same entry, and the first match in the list wins.
			if (iterator.next().getName().equals(aComponent.getName())) {
				if (iterator.hasNext())
					return iterator.next();
				else
					return getFirstComponent(aContainer);
			}
		}
		// A component whose name is not in the list gets no successor.
		return null;
	}

	@Override
	public Component getComponentBefore(final Container aContainer, final Component aComponent) {
		Component returnValue = null;
		Iterator<Component> iterator = order.iterator();
		// Seeding with the last element makes a match on the first entry return the last one; if
		// no entry matches, the loop leaves the final list element.
		returnValue = getLastComponent(aContainer);
		while (iterator.hasNext()) {
			Component currentComponent = iterator.next();
			if (currentComponent.getName().equals(aComponent.getName())) {
				return returnValue;
			} else {
				returnValue = currentComponent;
			}
		}
		return returnValue;
	}

	@Override
	public Component getDefaultComponent(final Container aContainer) {
		// On an empty list firstElement throws NoSuchElementException, as do the first and last
		// lookups below.
		return order.firstElement();
	}

	@Override
	public Component getFirstComponent(final Container aContainer) {
		return order.firstElement();
	}

	@Override
	public Component getLastComponent(Container aContainer) {
		return order.lastElement();
	}
}
