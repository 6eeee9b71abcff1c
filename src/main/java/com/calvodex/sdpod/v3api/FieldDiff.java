package com.calvodex.sdpod.v3api;

/**
 * The old and new value of one field that an update changes.
 */
public class FieldDiff{
	private Object oldValue;
	private Object newValue;

	public FieldDiff(String field, Object oldValue, Object newValue){
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue(){
		return oldValue;
	}

	public Object getNewValue(){
		return newValue;
	}
}
