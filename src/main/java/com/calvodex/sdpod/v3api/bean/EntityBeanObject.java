/*
 * A JSON record copied by parsing the given object's text, with access by Field and a check
 * against the current request's input; that check needs APIContext to hold a request.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity's record as JSON.
 */
public class EntityBeanObject extends JSONObject{

	public EntityBeanObject(JSONObject json){
		// The text round trip makes the bean a separate object, so later changes to the source do
		// not reach it.
		super(json.toString());
	}

	public boolean has(Field field){
		return has(field.getName());
	}

	public JSONArray optJSONArray(Field field){
		return optJSONArray(field.getName());
	}

	public Long getId(){
		return isNull("id") ? null : getLong("id");
	}

	public EntityBeanObject getEntityBeanObject(String key){
		return new EntityBeanObject(getJSONObject(key));
	}

	// Whether the request's input holds the field.
	public boolean isUserGivenField(String name){
		return APIContext.getAPIRequest().inputData.getCurrentBeanObject().has(name);
	}
}
