/*
 * Stores Variable records by name and lists the keys for a label name.
 */
package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.model.Variable;

public interface IndexStore {

	String[] listKeysFor(String labelName);

	void addRecord(Variable variable);

	Variable getRecord(String sessionName);

	void removeRecord(String name);
}
