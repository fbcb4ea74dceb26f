/*
 * Finds every chain of keys and array indices in a JSONObject that leads to a given key. The
 * public entry first runs a substring test on the serialized data. The object and array overloads
 * then recurse into each other through findPathsRecurser. Each level adds its own key or index to
 * the front of the paths found beneath it.
 */
package StorageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for finding the relative path to an object in a JSON object
 *
 */
public class PathParser {
	private JSONObject storedData;

	public PathParser(JSONObject data) {
		storedData = data;
	}

	public ArrayList<String[]> findPaths(String searchKey) {
		// This substring test also matches values, so it only rules data out. The recursion
		// decides whether the key is really present.
		if (storedData.toString().contains(searchKey)) {
			return findPaths(searchKey, storedData);
		}
		return new ArrayList<String[]>();
	}

	private ArrayList<String[]> findPaths(String searchKey, JSONObject searching) {
		Iterator<String> keys = searching.keys();
		ArrayList<String[]> allPaths = new ArrayList<>();
		// The first letter's case is ignored, so searching "name" also finds "Name". Once an
		// object has the key, its path ends there, its other children are not searched, and the
		// path ends with the search string as passed.
		if (!searching.has(WordUtils.capitalize(searchKey)) && !searching.has(WordUtils.uncapitalize(searchKey))) {
			while (keys.hasNext()) {
				String next = keys.next();
				Object nextJson = null;
				try {
					nextJson = searching.get(next);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// For {"a":{"b":{"id":1}}} and "id", the innermost call returns ["id"], the middle
				// one ["b","id"] and the top one ["a","b","id"].
				ArrayList<String[]> foundPaths = findPathsRecurser(searchKey, nextJson);
				for (String[] paths : foundPaths) {
					ArrayList<String> pathFinder = new ArrayList<>();
					pathFinder.add(next);
					pathFinder.addAll(Arrays.asList(paths));
					allPaths.add(pathFinder.toArray(new String[pathFinder.size()]));
				}
			}
		} else {
			allPaths.add(new String[] { searchKey });
		}
		return allPaths;
	}

	private ArrayList<String[]> findPaths(String searchKey, JSONArray searching) {
		ArrayList<String[]> allPaths = new ArrayList<>();
		for (int i = 0; i < searching.length(); i++) {
			Object nextJson = null;
			try {
				nextJson = searching.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<String[]> foundPaths = findPathsRecurser(searchKey, nextJson);
			for (String[] paths : foundPaths) {
				ArrayList<String> pathFinder = new ArrayList<>();
				// Indices are written as decimal strings, for example ["list","0","id"], which
				// RetrieveByPath reads back as numeric segments.
				pathFinder.add(String.valueOf(i));
				pathFinder.addAll(Arrays.asList(paths));
				allPaths.add(pathFinder.toArray(new String[pathFinder.size()]));
			}
		}
		return allPaths;
	}

	private ArrayList<String[]> findPathsRecurser(String searchKey, Object searching) {
		ArrayList<String[]> foundPaths = new ArrayList<>();
		// Exact class equality is used, so scalars, JSONObject.NULL and subclasses give no paths.
		if (searching.getClass().equals(JSONObject.class)) {
			foundPaths = findPaths(searchKey, (JSONObject) searching);
		} else if (searching.getClass().equals(JSONArray.class)) {
			foundPaths = findPaths(searchKey, (JSONArray) searching);
		}
		return foundPaths;
	}

}
