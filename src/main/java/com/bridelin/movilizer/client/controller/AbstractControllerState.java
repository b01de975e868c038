package com.bridelin.movilizer.client.controller;

import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.State;
import com.bridelin.movilizer.client.settings.ManagerFactory;
import com.bridelin.movilizer.client.list.PathKey;

/**
 * Abstract ControllerState for central event processing.
 */
public abstract class AbstractControllerState  implements State {
	protected final ManagerFactory context;

	/**
	 * @param context the current context
	 */
	protected AbstractControllerState(ManagerFactory context) {
		this.context = context;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see State#handleEvent(int, EventData)
	 */
	public final State handleEvent(int eventId, EventData data) {
		// Only event 100 is handled here; every other id, and 100 with an unrecognised value type,
		// goes to createChildState.
		switch (eventId) {
		// an item was selected
		case 100:
			Object obj = data.getValue();
			// A Long is an id to start; the current selection becomes the menu to return to.
			if (obj instanceof Long) {
				return new StartMoveletControllerState(context, new MenuCategoryControllerState(context, new PathKey(this.getSelection())),
						((Long) obj).longValue());
			} else if (obj instanceof String) {
				// A String names a sub-category appended to a copy of the path, e.g. [a, b] plus c
				// gives [a, b, c].
				String[] oldSelection = this.getSelection();
				String[] newSelection = new String[oldSelection.length + 1];
				System.arraycopy(oldSelection, 0, newSelection, 0, oldSelection.length);
				newSelection[oldSelection.length] = (String) obj;
				return new MenuCategoryControllerState(context, new PathKey(newSelection));
			} else if (obj instanceof String[]) {
				// A full path opens the item when it carries an id, otherwise the category it
				// names.
				PathKey keys = new PathKey((String[])obj);
				if (!keys.hasId()) {
					return new MenuCategoryControllerState(this.context, keys);
				}
				return new StartMoveletControllerState(this.context, new MenuCategoryControllerState(this.context, keys),
						keys.getId());
			} else if (obj instanceof PathKey) {
				PathKey key = (PathKey)obj;
				if (!key.hasId()) {
					return new MenuCategoryControllerState(this.context, key);
				}
				return new StartMoveletControllerState(this.context, new MenuCategoryControllerState(this.context, key),
						key.getId());
			}
			break;
		}
		return this.createChildState(eventId, data);
	}

    /**
     * @return array of selected path
     */
    protected abstract String[] getSelection();

    /**
	 * Must be implemented to create a sub state from the given arguments.
	 *
	 * @param eventId
	 * @param data
	 * @return the resulting State object
	 */
	protected abstract State createChildState(int eventId, EventData data);
}
