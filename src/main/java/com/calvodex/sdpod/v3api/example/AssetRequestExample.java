package com.calvodex.sdpod.v3api.example;

import com.adventnet.persistence.Persistence;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.AssetBeanValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The start: runs one asset request through AssetBeanValidator as the v3 API does, and prints the
 * asset as it would be saved, or the refusal. Nothing is written back.
 * Arguments: userId entity add input [skipBasicValidation], or userId entity update id input [skipBasicValidation].
 */
public class AssetRequestExample{
	// Keys holding a reference object; their diff values are the ids.
	private static final List<String> REFERENCE_KEYS = Arrays.asList("state", "product", "user", "department", "site", "account", "used_by_asset", "vendor", "space");

	public static void main(String[] args) throws Exception{
		EntityOperation op = EntityOperation.valueOf(args[2].toUpperCase());
		int inputIndex = op == EntityOperation.ADD ? 3 : 4;
		Long id = op == EntityOperation.ADD ? null : Long.valueOf(args[3]);
		boolean skipBasicValidation = args.length > inputIndex + 1 && "skipBasicValidation".equals(args[inputIndex + 1]);
		JSONObject answer = request(Long.valueOf(args[0]), args[1], op, id, new JSONObject(args[inputIndex]), skipBasicValidation);
		System.out.println(answer.toString(2));
		if(answer.has("status_code")){
			System.exit(1);
		}
	}

	public static JSONObject request(Long userId, String entityName, EntityOperation op, Long id, JSONObject input, boolean skipBasicValidation) throws Exception{
		Entity entity = new Entity(entityName);
		AssetBean bean = new AssetBean(input);
		Map<String, FieldDiff> diff = null;
		if(op == EntityOperation.UPDATE){
			JSONObject stored = Persistence.getInstance().getRow(entity.getTable(), id);
			bean = new AssetBean(stored);
			diff = new HashMap<String, FieldDiff>();
			for(String key:input.keySet()){
				bean.put(key, input.get(key));
				Object oldValue = getDiffValue(key, stored.opt(key));
				Object newValue = getDiffValue(key, input.get(key));
				if(oldValue == null ? newValue != null : newValue == null || !oldValue.toString().equals(newValue.toString())){
					diff.put(key, new FieldDiff(key, oldValue, newValue));
				}
			}
		}
		APIRequest req = new APIRequest();
		req.entity = entity;
		req.operation = op;
		req.requestPolicy.skipBasicValidation = skipBasicValidation;
		req.inputData = new APIRequest.InputData(new EntityBeanObject(input));
		APIContext.setContext(req, userId);
		AssetBeanValidator validator = new AssetBeanValidator(entity);
		try{
			validator.validate(diff, bean, req);
			validator.preProcess(diff, bean);
		}catch(SDPAPIException e){
			return new JSONObject().put("status_code", e.getCode()).put("field", e.getField()).put("message", e.getMessage());
		}
		return new JSONObject().put("asset", bean).put("transient_values", req.getTransientValues());
	}

	// A reference's id as a Long, a plain value as it is, null for absent or null.
	private static Object getDiffValue(String key, Object value){
		if(value == null || JSONObject.NULL.equals(value)){
			return null;
		}
		return REFERENCE_KEYS.contains(key) ? Persistence.getId((JSONObject)value, "/id") : value;
	}
}
