package com.telrira.bibliotech.local.model;

/**
 * Interface for all classes that contatin enough information to logged
 * 
 */
public interface Loggable
{

	/**
	 * Get string of named information of the implementor
	 */
	String getLogInfo();
}
