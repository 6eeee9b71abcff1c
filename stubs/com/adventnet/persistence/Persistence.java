package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the persistence layer and its database: the tables of data.json, read once.
 */
public class Persistence{
	private static Persistence persistence = null;
	private JSONObject tables;

	private Persistence(){
		tables = new JSONObject(new JSONTokener(Persistence.class.getResourceAsStream("/data.json")));
	}

	public static Persistence getInstance(){
		if(persistence == null){
			persistence = new Persistence();
		}
		return persistence;
	}

	public List<JSONObject> getRows(String table){
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray tableRows = tables.getJSONArray(table);
		for(int ind=0;ind<tableRows.length();ind++){
			rows.add(tableRows.getJSONObject(ind));
		}
		return rows;
	}

	// Rows whose value at the JSON pointer equals the given value.
	public List<JSONObject> getRows(String table, String pointer, Object value){
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for(JSONObject row:getRows(table)){
			Object rowValue = row.optQuery(pointer);
			if(value != null && rowValue != null && !JSONObject.NULL.equals(rowValue) && value.toString().equals(rowValue.toString())){
				rows.add(row);
			}
		}
		return rows;
	}

	public JSONObject getRow(String table, String pointer, Object value){
		List<JSONObject> rows = getRows(table, pointer, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public JSONObject getRow(String table, Long id){
		return getRow(table, "/id", id);
	}

	// The id at the JSON pointer as a Long, null when the row or the value is missing.
	public static Long getId(JSONObject row, String pointer){
		Object value = row == null ? null : row.optQuery(pointer);
		return value instanceof Number ? ((Number)value).longValue() : null;
	}
}
