/*
 * Carries a status code and the name of the field concerned beside the message. Each of the other
 * constructors passes its values on to the three-argument one.
 */
package com.calvodex.sdpod.v3api;

/**
 * A refused request: its status code, the field it concerns and a message.
 */
public class SDPAPIException extends Exception{
	private int code;
	private String field;

	public SDPAPIException(String message, int code, String field, boolean fieldError){
		this(message, code, field);
	}

	public SDPAPIException(String message, int code){
		this(message, code, null);
	}

	public SDPAPIException(int code, String field){
		// For example, code 4001 with field dhcp gives the message "Invalid value given for dhcp".
		this("Invalid value given for " + field, code, field);
	}

	public SDPAPIException(String message, int code, String field){
		super(message);
		this.code = code;
		this.field = field;
	}

	public int getCode(){
		return code;
	}

	public String getField(){
		return field;
	}
}
