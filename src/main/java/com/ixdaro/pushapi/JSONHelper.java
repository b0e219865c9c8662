/*
 * Converts between JSON text and objects with one shared Gson; parseCollection builds the
 * parameterized type so that the elements come back as elementClass rather than as generic maps.
 */
package com.ixdaro.pushapi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON text to and from objects, for the saved notification list.
 */
public class JSONHelper {
	private static final Gson gson = new Gson();

	public static String toJSON(Object object) {
		return gson.toJson(object);
	}

	/**
	 * Reads json as a collectionClass of elementClass, e.g. an ArrayList of NotifyTime.
	 */
	public static Object parseCollection(String json, Class collectionClass,
			Class elementClass) {
		return gson.fromJson(json,
				TypeToken.getParameterized(collectionClass, elementClass).getType());
	}
}
