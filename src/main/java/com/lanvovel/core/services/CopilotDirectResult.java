package com.lanvovel.core.services;

/**
 * Returned by ITrimbleService.directToNextWaypoint. success is a boxed Boolean, so it can be null.
 */
public class CopilotDirectResult {

	public Boolean success;
	public String copilotString;

}
