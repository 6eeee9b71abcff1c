package com.adventnet.servicedesk.util;

import org.json.JSONObject;

/**
 * Bridge to the space data: a space's location.
 */
public interface AeSdpBridgeInterface{

	// A JSONObject whose "site" is {"id":...}, or null for a space in no site.
	public JSONObject getLocationObject(String spaceId) throws Exception;
}
