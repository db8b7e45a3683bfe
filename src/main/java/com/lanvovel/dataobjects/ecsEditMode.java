/*
 * Edit states a DataRow can be marked with before a table update.
 */
package com.lanvovel.dataobjects;

public enum ecsEditMode
{
	UNCHANGED, 
	CHANGED,
	ADDED,
	DELETED;
}
