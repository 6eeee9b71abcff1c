/*
 * The constructor loads the entity's definition row from the entities table by name, once, and
 * builds one Field for each element of its fields array, in order. The getters then read that
 * stored row, and getFields hands back the same list each time.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity's definition, read from the data: its name, group, table and fields.
 */
public class Entity{
	private JSONObject definition;
	private List<Field> fields = new ArrayList<Field>();

	public Entity(String name){
		definition = Persistence.getInstance().getRow("entities", "/name", name);
		JSONArray fieldDefs = definition.getJSONArray("fields");
		for(int ind=0;ind<fieldDefs.length();ind++){
			fields.add(new Field(fieldDefs.getJSONObject(ind)));
		}
	}

	public String getName(){
		return definition.getString("name");
	}

	public String getGroup(){
		return definition.getString("group");
	}

	public String getTable(){
		return definition.getString("table");
	}

	public List<Field> getFields(){
		return fields;
	}
}
