package com.dh.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonHelper {

	/**
	 * One shared mapper serves every call. Jackson mappers can be shared once they are configured.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Text that is not JSON gives null, and the error is logged.
	 */
	public static JsonNode convertStringToJsonNode(String str) {
		try {
			return mapper.readTree(str);
		} catch (IOException e) {
			LogXray.error("Unable to parse JSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Jackson's default pretty printer, which writes "}, {" between the objects of an array. Text
	 * that is not JSON comes back unchanged.
	 */
	public static String getIndentedString(String str) {
		try {
			// The text is parsed and then written again, so the layout of the input has no effect
			// on the result.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.readTree(str));
		} catch (IOException e) {
			return str;
		}
	}

	/**
	 * Splits the text of a JSON array of objects into one string per object. The separator is the
	 * text between two objects, for example "},{", and the marker is the same text with ",_,_,"
	 * in place of its comma, for example "},_,_,{", so each piece keeps its own braces.
	 */
	public static String[] getArrayFromXrayJsonString(String json, String separator, String marker) {
		String str = json.trim();
		// Only one leading '[' and one trailing ']' are removed, so the outer array brackets go
		// and inner ones stay.
		if (str.startsWith("[")) {
			str = str.substring(1);
		}
		if (str.endsWith("]")) {
			str = str.substring(0, str.length() - 1);
		}
		return str.trim().replace(separator, marker).split(",_,_,");
	}
}
