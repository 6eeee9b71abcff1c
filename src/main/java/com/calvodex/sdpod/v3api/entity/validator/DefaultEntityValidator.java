package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base validator of an entity. The basic validation checks each unique field.
 */
public class DefaultEntityValidator{
	protected Entity entity;

	public DefaultEntityValidator(Entity entity){
		this.entity = entity;
	}

	public boolean validate(Map<String, FieldDiff> diff,EntityBeanObject currentBean, APIRequest req) throws Exception {
		for(Field field:entity.getFields()){
			if(field.isUnique() && !doIndividualUniqueCheck(field, req.operation, diff, currentBean)){
				return false;
			}
		}
		return true;
	}

	// A given value, on ADD or when it changed, must not stand in another row of the entity's table.
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean)
	throws DataAccessException, Exception
	{
		String value = currentBean.optString(field.getName());
		if(!"".equals(value) && (oper == EntityOperation.ADD || diff.containsKey(field.getName()))){
			for(JSONObject row:Persistence.getInstance().getRows(entity.getTable(), "/" + field.getName(), value)){
				if(!Long.valueOf(row.getLong("id")).equals(currentBean.getId())){
					throw new SDPAPIException("Given field is not unique : " + value, 4008, field.getName(), true);
				}
			}
		}
		return true;
	}

	// An entity without normalisation keeps its bean as it is.
	public void preProcess(Map<String, FieldDiff> diff,EntityBeanObject currentBean)
	throws Exception {
	}
}
