/*
 * Builds a ClientConfig from a JSON object holding a "name" string and a "value" array. Each
 * primitive element of the array is converted to a Boolean, a String or a Long, in the array's
 * order.
 */
package com.solbevo.vdi.installer.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ClientConfigDeserializer implements JsonDeserializer<ClientConfig> {

	@Override
	public ClientConfig deserialize(JsonElement jsonElement, Type type,
			JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		
		// An array, a primitive or a JSON null yields a null config instead of an exception.
		if(!jsonElement.isJsonObject()) {
			return null;
		}
		
		JsonObject jsonObject = jsonElement.getAsJsonObject();
		
		JsonArray values = jsonObject.getAsJsonArray("value");
		JsonPrimitive namePrimitive = jsonObject.getAsJsonPrimitive("name");
		
		String name = namePrimitive.getAsString();
		List<Object> parsedValues = new ArrayList<>();
		
		values.forEach(element -> {
		    
		    // Nested arrays, nested objects and null elements are dropped without notice.
		    if(element.isJsonPrimitive()) {
		        JsonPrimitive jp = element.getAsJsonPrimitive();
		        
		        if(jp.isBoolean()) {
		            parsedValues.add(element.getAsBoolean());
		        } else if(jp.isString()){
		            parsedValues.add(element.getAsString());
		        } else if(jp.isNumber()) {
		            // Numbers pass through getAsLong, so 2.7 becomes 2.
		            parsedValues.add(element.getAsLong());
		        }
		    }
		});
		
		return new ClientConfig(name, parsedValues);
	}

}
