/*
 * Carries one v3 API request from the caller, who fills its public fields, to the validator that
 * reads them. The policy's skipBasicValidation flag starts false. Transient values form a JSON
 * object that validation adds keys to and the caller reads back afterwards.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * One v3 API request: its entity, operation, policy, input and the transient values set on it.
 */
public class APIRequest{
	public Entity entity;
	public EntityOperation operation;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public InputData inputData;
	private JSONObject transientValues = new JSONObject();

	public void setTransientValue(String key, Object value){
		transientValues.put(key, value);
	}

	public JSONObject getTransientValues(){
		return transientValues;
	}

	public static class RequestPolicy{
		public boolean skipBasicValidation;
	}

	public static class InputData{
		private EntityBeanObject currentBeanObject;

		public InputData(EntityBeanObject currentBeanObject){
			this.currentBeanObject = currentBeanObject;
		}

		public EntityBeanObject getCurrentBeanObject(){
			return currentBeanObject;
		}
	}
}
