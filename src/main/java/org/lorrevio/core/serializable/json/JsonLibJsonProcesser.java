/*
 * Converts between JSON text and beans with json-lib. Parsing trims the input and reads arrays as
 * lists of classType. For an object it scans classType's fields so that List fields get their
 * element class. Writing emits null for null String and boxed number properties, and formats Date
 * values with the pattern held when the call begins.
 */
package org.lorrevio.core.serializable.json;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.ezmorph.object.DateMorpher;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;
import net.sf.json.processors.DefaultValueProcessor;
import net.sf.json.processors.JsonValueProcessor;
import net.sf.json.util.JSONUtils;

public class JsonLibJsonProcesser implements JsonProcesser{

	private String dateFormat = "yyyy-MM-dd HH:mm:ss";
	@SuppressWarnings("all")
	@Override
	public Object fromJsonString(String jsonString,Class classType) {
		if(jsonString==null||jsonString.trim().length()==0) return null;
		jsonString = jsonString.trim();
		if(jsonString.startsWith("[")){// 集合
			// The morpher goes into the global JSONUtils registry, and registration repeats on
			// every call.
			JSONUtils.getMorpherRegistry().registerMorpher(new DateMorpher(new String[] {this.dateFormat}));  
			return JSONArray.toList(JSONArray.fromObject(jsonString),classType);
		}
		else{
			// Maps each property name to its element class, so toBean can build list elements of
			// that class.
			Map classMapKey = new HashMap();
			// Only fields declared on classType itself are scanned, so inherited List fields get
			// no entry.
			Field[] declaredFields = classType.getDeclaredFields();//获取到所定义的字段
		    for (Field field : declaredFields) {
	              Type type = field.getGenericType();
	              if (type instanceof ParameterizedType) {
	                  ParameterizedType pt = (ParameterizedType) type;
	                  Type basicType = pt.getRawType();	/**如果是List类型，得到其Generic的类型*/
	                  Type[] actualTypeArguments = pt.getActualTypeArguments();
	                  System.out.println("basicType:"+basicType);
	                  if(basicType.toString().endsWith("java.util.List")){
	                     // Type.toString() of a class is 'class ' followed by its name, so
	                     // dropping six characters turns 'class java.util.Date' into
	                     // 'java.util.Date'.
	                     String subClass = actualTypeArguments[0].toString().substring(6);
	                     try {
							Class elementClass = Class.forName(subClass);
							classMapKey.put(field.getName(), elementClass);
		                    System.out.println("List:"+field.getName()+","+elementClass.getName());
						} catch (ClassNotFoundException e) {
							// If the element class cannot be resolved, the field is left out of
							// the map.
							e.printStackTrace();
						}
	                  }
	              }
          }

			JSONUtils.getMorpherRegistry().registerMorpher(new DateMorpher(new String[] {this.dateFormat}));  			
	    	return JSONObject.toBean(JSONObject.fromObject(jsonString),classType,classMapKey);
		}
	}

	@SuppressWarnings("all")
	@Override
	public String toJsonString(Object object) {
		// A fresh config per call keeps these processors local to this one serialization.
		JsonConfig jsonConfig = new JsonConfig();
		//for default values is null
		jsonConfig.registerDefaultValueProcessor(String.class,new DefaultValueProcessor()
		 	{
				// Used when a String property is null: instead of json-lib's default value, JSON
				// null is written.
				public Object getDefaultValue(Class type) {
		      		return JSONNull.getInstance();
		    	}
		   });
		
		// The same null handling applies to Integer, Long, Float and Double properties.
		jsonConfig.registerDefaultValueProcessor(Integer.class,new DefaultValueProcessor()
	 	{
			public Object getDefaultValue(Class type) {
	      		return JSONNull.getInstance();
	    	}
	   });

		jsonConfig.registerDefaultValueProcessor(Long.class,new DefaultValueProcessor()
	 	{
			public Object getDefaultValue(Class type) {
	      		return JSONNull.getInstance();
	    	}
	   });

		jsonConfig.registerDefaultValueProcessor(Float.class,new DefaultValueProcessor()
	 	{
			public Object getDefaultValue(Class type) {
	      		return JSONNull.getInstance();
	    	}
	   });

		jsonConfig.registerDefaultValueProcessor(Double.class,new DefaultValueProcessor()
	 	{
			public Object getDefaultValue(Class type) {
	      		return JSONNull.getInstance();
	    	}
	   });

		
		/**日期处理器*/
		 jsonConfig.registerJsonValueProcessor(Date.class, new JsonValueProcessor() {   
			 	
			 	// Captured when the processor is created, so a later setDateFormat does not change
			 	// it.
			 	private final String format = dateFormat;
			 	
			 	public Object processArrayValue(Object value, JsonConfig jsonConfig) {   
			            // Values of this type inside arrays are formatted the same as object properties.
			            return processObjectValue(null, value, jsonConfig);
			        }   
			 	
		        public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		        	if(value==null) return null;
		            if (value instanceof Date) {   
		                // Formats each Date with a new SimpleDateFormat built from the captured
		                // pattern.
		                return new SimpleDateFormat(format).format((Date) value);
		            }   
		            return value.toString();   
		        }   
		 
		    });
		 
		return JSONSerializer.toJSON(object,jsonConfig).toString();	
	}

	@Override
	public void setDateFormat(String datePattern) {
		this.dateFormat = datePattern;
	}

}
