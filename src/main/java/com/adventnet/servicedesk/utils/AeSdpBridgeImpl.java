/*
 * Answers the bridge's location query from the spaces table. The space id text is parsed with
 * Long.valueOf, so a non-numeric id throws NumberFormatException, and the space's site becomes
 * {"site":{"id":...}} or a JSON null site.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import org.json.JSONObject;

/**
 * Space locations, read from the data.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface{

	public JSONObject getLocationObject(String spaceId){
		Long siteId = Persistence.getId(Persistence.getInstance().getRow("spaces", Long.valueOf(spaceId)), "/site");
		return new JSONObject().put("site", siteId == null ? JSONObject.NULL : new JSONObject().put("id", siteId));
	}
}
