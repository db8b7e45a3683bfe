/*
 * Declares one operation, taking no arguments and returning nothing, that exports the database.
 */
package com.lanvovel.core.services;

public interface IDatabaseExporter {

	void ExportDatabase();

}
