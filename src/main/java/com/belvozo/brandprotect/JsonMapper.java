package com.belvozo.brandprotect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

/**
 * Parses a request body, a JSON object, into a map of its fields. A JSON null stays a null value.
 */
public class JsonMapper {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String ERR_NOT_OBJECT = "Body is not a JSON object";
	private final String json;

	public JsonMapper(final String json) {
		this.json = json;
	}

	/**
	 * Throws IllegalArgumentException when the body is missing or is not a JSON object of
	 * plain values.
	 */
	public HashMap<String, String> map() {
		HashMap<String, String> map = null;
		try {
			if (json != null)
				map = MAPPER.readValue(json, new TypeReference<HashMap<String, String>>() {});
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ERR_NOT_OBJECT, ex);
		}
		if (map == null)
			throw new IllegalArgumentException(ERR_NOT_OBJECT);
		return map;
	}
}
