/*
 * Builds the ids of the Disposed and Expired states, in that order, by looking each name up
 * through CommonAssetUtil on every call. AssetUtil's licence count uses this list to leave such
 * assets out.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;

import java.util.ArrayList;

/**
 * Asset state look-ups.
 */
public class ResourceStateInfoUtil{
	private static ResourceStateInfoUtil resourceStateInfoUtil = null;

	public static ResourceStateInfoUtil getInstance(){
		if(resourceStateInfoUtil == null){
			resourceStateInfoUtil = new ResourceStateInfoUtil();
		}
		return resourceStateInfoUtil;
	}

	public ArrayList<Long> getDisposedAndExpiredStates(){
		ArrayList<Long> stateIds = new ArrayList<Long>();
		stateIds.add(CommonAssetUtil.getInstance().getAssetStateId("Disposed"));
		stateIds.add(CommonAssetUtil.getInstance().getAssetStateId("Expired"));
		return stateIds;
	}
}
