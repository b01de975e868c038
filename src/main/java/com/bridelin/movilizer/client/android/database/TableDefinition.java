/*
 * Holds one table's name and CREATE statement, plus any further statements added for that table
 * through addExtraStatement.
 */
package com.bridelin.movilizer.client.android.database;

import java.util.ArrayList;
import java.util.List;

public final class TableDefinition {

	private final String name;

	private final String createSql;

	private List extraStatements;

	public TableDefinition(final String name, final String createTable) {
		this.name = name;
		this.createSql = createTable;
	}

	public final String getName() {
		return name;
	}

	public final void addExtraStatement(final String extraStatement) {
		if (extraStatements == null) {
			extraStatements = new ArrayList();
		}
		extraStatements.add(extraStatement);
	}

	public final String getCreateSql() {
		return createSql;
	}

	/**
	 * Returns null until addExtraStatement has been called, because the list is only created on
	 * the first call.
	 */
	public final List getExtraStatements() {
		return extraStatements;
	}

}
