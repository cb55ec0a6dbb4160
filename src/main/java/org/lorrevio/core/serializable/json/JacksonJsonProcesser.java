/*
 * Converts between JSON text and objects with the Jackson ObjectMapper. A new mapper is built on
 * every call, so the pattern set by setDateFormat applies to every later conversion.
 */
package org.lorrevio.core.serializable.json;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class JacksonJsonProcesser implements JsonProcesser{

	/**
	 * The pattern is used for date values both when parsing and when writing.
	 */
	private String dateFormat = "yyyy-MM-dd HH:mm:ss";
	
	@Override
	public Object fromJsonString(String jsonString,Class classType) {
		if(jsonString==null||jsonString.trim().length()==0) return null;
		ObjectMapper mapper = new ObjectMapper();
		// Accepts relaxed input such as {name:'a'}.
		mapper
			.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
			.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);        	
		mapper.getDeserializationConfig().setDateFormat(new SimpleDateFormat(this.dateFormat));
		Object jObject = null;
		// A leading '[' selects list parsing into an ArrayList of classType, tested on the
		// untrimmed text. A parse error is printed and null is returned.
		try {
			//如果是List
			if(jsonString.startsWith("[")){
				jObject = (List<Object>)mapper.readValue(jsonString, TypeFactory.collectionType(ArrayList.class, classType));
			}
			else{
				jObject = mapper.readValue(jsonString, classType);
			}				
		}			
		catch (Exception e) {
			e.printStackTrace();
		}
		return jObject;
	}

	@Override
	public String toJsonString(Object object) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.getSerializationConfig().setDateFormat(new SimpleDateFormat(this.dateFormat));
		String jsonString = null;
		try {
			if(object instanceof List){
				jsonString = mapper.writeValueAsString(object);
			}
			else{
				jsonString = mapper.writeValueAsString(object);
			}
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		return jsonString;
		
	}
    /**
     * 设置日期格式
     */
    @Override
    public void setDateFormat(String datePattern){
    	this.dateFormat = datePattern;
    }
	
}
