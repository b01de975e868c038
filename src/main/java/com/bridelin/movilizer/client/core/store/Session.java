/*
 * Finds, updates and deletes VariableValue entries by entry or by name, with a begin call.
 */
package com.bridelin.movilizer.client.core.store;

import com.bridelin.movilizer.client.model.VariableValue;

public interface Session {

	void delete(VariableValue entry);

	VariableValue findByName(String key);

	void update(VariableValue entry);

	VariableValue find(VariableValue entry);

	void begin();
}
