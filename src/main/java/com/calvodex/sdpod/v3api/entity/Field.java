/*
 * Wraps one element of an entity's fields array. The flags are read with optBoolean, so a missing
 * flag means false.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity's definition.
 */
public class Field{
	private JSONObject definition;

	public Field(JSONObject definition){
		this.definition = definition;
	}

	public String getName(){
		return definition.getString("name");
	}

	public boolean isUnique(){
		return definition.optBoolean("unique");
	}

	public boolean isCollection(){
		return definition.optBoolean("collection");
	}

	public boolean isAddRefEntityEnabled(){
		return definition.optBoolean("add_ref_entity");
	}
}
