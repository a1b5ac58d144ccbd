package com.dalvivan.molibaoku.db.provider.util;

/**
 * Describes one column by its name, its type and its position index.
 */
public interface ColumnMetadata {

	/**
	 * Get the column name.
	 * 
	 * @return the column name.
	 */
	String getName();

	/**
	 * Get the column type.
	 * 
	 * @return the column type.
	 */
	String getType();

	/**
	 * Get the index of the column.
	 * 
	 * @return the index of the column.
	 */
	int getIndex();
	
}
