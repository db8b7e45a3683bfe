package com.lanvovel.core.services;

/**
 * Returned by ITrimbleService.directToNextWaypoint. success stays false unless a link was built.
 */
public class CopilotDirectResult {

	public Boolean success = false;
	public String copilotString;

}
