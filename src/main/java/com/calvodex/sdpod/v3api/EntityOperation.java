/*
 * The two operations a request can run: adding or updating a record.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation{
	ADD, UPDATE
}
