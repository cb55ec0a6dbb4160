/*
 * Each call returns a new processor: json-lib only for the exact name JSONLIB, otherwise Jackson,
 * which is also what the no-argument form returns.
 */
package org.lorrevio.core.serializable.json;

public class JsonProcesserFactory {
    public static JsonProcesser getProcesser(String name){
    	if("JSONLIB".equals(name)){
    		return new JsonLibJsonProcesser();
    	}
    	else{ 
    		return new JacksonJsonProcesser();
    	}
    }
    public static JsonProcesser getProcesser(){
		return new JacksonJsonProcesser();
    }
}
