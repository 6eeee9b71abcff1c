package com.calvodex.sdpod.v3api;

/**
 * The request being handled and the user acting on it.
 */
public class APIContext{
	private static APIRequest apiRequest;
	private static Long loggedInUserId;

	public static void setContext(APIRequest request, Long userId){
		apiRequest = request;
		loggedInUserId = userId;
	}

	public static APIRequest getAPIRequest(){
		return apiRequest;
	}

	public static Long getLoggedInUserId(){
		return loggedInUserId;
	}
}
