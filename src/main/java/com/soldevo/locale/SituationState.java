package com.soldevo.locale;

/**
 * Represents a combination of Situation states.
 */
public enum SituationState 
{
	/**
	 * The Situation is enabled.
	 */
	ENABLED,
	
	/**
	 * The Situation is active.
	 */
	ACTIVE,
	
	/**
	 * The Situation has an error.
	 */
	ERROR;
}
