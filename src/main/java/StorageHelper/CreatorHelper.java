/*
 * Builds a Storage either from an arbitrary object or from raw text. The object version dispatches
 * on the runtime type name to Storage's add methods and falls back to storing plain values under
 * "0". The text version checks the first and last characters to choose a JSON object, a JSON array
 * or XML, and sends XML through Converter's cleaning. Text that fits none of these is logged and
 * gives an empty Storage.
 */
package StorageHelper;

import Data.Storage;

import DataTools.Utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A series of methods for helping create the data stored in the storage.
 *
 */
public class CreatorHelper {
	/**
	 * Given an Object that a user wants turned into a storage file. Turns the
	 * object into a storage file.
	 */
	public static Storage createDataStorage(Object data) {
		// Set by every branch that handles the data, so the fallback under "0" is skipped even
		// when that branch added nothing.
		boolean alreadyEntered = false;
		Storage store = new Storage();
		// Simple values that are stored directly under the key "0"
		Class[] dataTypes = { Integer.class, String.class, int.class, Double.class, double.class, boolean.class,
				Boolean.class };
		if (data == null) {
			return store;
		}
		if (!Arrays.asList(dataTypes).contains(data.getClass())) {
			// These checks test whether the type name contains a string, so LinkedHashMap also
			// takes the HashMap branch. JSONArray is tested before JSONObject.
			if (data.getClass().getTypeName().contains("ArrayList")) {
				store.addArray((ArrayList<Object>) data);
				alreadyEntered = true;
			} else if (data.getClass().getTypeName().contains("HashMap")) {
				store.addMap((HashMap<String, Object>) data);
				alreadyEntered = true;
			} else if (data.getClass().getTypeName().contains("JSONArray")) {
				store.addJson((JSONArray) data);
				alreadyEntered = true;
			} else if (data.getClass().getTypeName().contains("JSONObject")) {
				store.addJson((JSONObject) data);
				alreadyEntered = true;
			} else if (data.getClass().getTypeName().contains("LinkedTreeMap")) {
				LinkedTreeMap<String, Object> treeData = (LinkedTreeMap<String, Object>) data;
				for (String key : treeData.keySet()) {
					store.put(key, treeData.get(key));
				}
				alreadyEntered = true;
			} else if (data.getClass().getTypeName().contains("String") || data.toString().isEmpty()) {
				alreadyEntered = true;
			} else {
				store.addModel(data);
				alreadyEntered = true;
			}
		}
		// For example Integer 5 gives {"0":5}, while an empty string gives an empty Storage.
		if (store.size() < 1 && !data.toString().isEmpty() && !alreadyEntered) {
			store.put("0", data);
		}
		return store;
	}

	public static Storage createDataStorage(String data) {
		data = data.trim();
		Storage storage = new Storage();
		// The checks run after trimming, so surrounding whitespace does not affect which format is
		// chosen.
		boolean isXml = data.startsWith("<") && data.endsWith(">");
		boolean isJson = data.startsWith("{") && data.endsWith("}");
		boolean isArray = data.startsWith("[") && data.endsWith("]");
		if (isJson) {
			try {
				storage.addJson(new JSONObject(data));
			} catch (JSONException e) {
				Utils.debug("not valid XML, or json not added to system" + '\n' + data, "error");
			}
		} else if (isArray) {
			try {
				storage.addJson(new JSONArray(data));
			} catch (JSONException e) {
				Utils.debug("not valid XML, or json not added to system" + '\n' + data, "error");
			}
		} else if (isXml) {
			String cleanData = Converter.cleanXmlHeader(data);
			// A full HTML page, for example "<!DOCTYPE html><html>...</html>", loses its header
			// and is stored unparsed as one string under "html".
			if (cleanData.startsWith("<html>") && cleanData.endsWith("</html>")) {
				storage.put("html", cleanData);
			} else {
				// cleanXml runs cleanXmlHeader again, which changes nothing the second time, and
				// then replaces the namespace colons.
				storage.addXml(Converter.cleanXml(cleanData));
			}
		} else {
			Utils.debug("not valid XML, or json not added to system" + '\n' + data, "error");
		}
		return storage;
	}
}
