/*
 * Walks a Storage along a path of keys and indices, calling each container's get method through
 * reflection. It keeps both a map view of the Storage and the Storage itself. When a step reaches
 * a value with no get method, the value is wrapped in a Storage and written back into the Storage
 * at the path so far, so both this walk and later lookups see the wrapped form. An invalid path is
 * logged and ends with Assert.fail, which throws AssertionError.
 */
package StorageHelper;

import Data.Storage;

import DataTools.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Assert;

/**
 * A class for retrieving elements by path.
 */
public class RetrieveByPath {
	HashMap<String, Object> storage;
	Storage allData;

	public RetrieveByPath(Storage data) {
		storage = data.toMap();
		allData = data;
	}

	/**
	 * A segment made only of digits calls get(int) when the current type name contains "Array".
	 * Any other segment tries get(Object) and then get(String). Path {"items","2","name"}
	 * therefore indexes a list at its second step.
	 */
	public Object findElementByPath(String[] path) {
		Object current = storage;
		for (int j = 0; j < path.length; j++) {
			boolean array = true;
			if (!hasGet(current)) {
				current = CreatorHelper.createDataStorage(current);
				// The prefix up to the current step is the location of the value being replaced,
				// so the stored data takes on the wrapped form.
				allData.put(Arrays.copyOfRange(path, 0, j), current);
			}
			for (int i = 0; i < path[j].length() && array; i++) {
				if (!Character.isDigit(path[j].charAt(i))) {
					array = false;
				}
			}
			try {
				// A numeric key on a map, such as "0" in a Storage, still goes through get(Object)
				// as a string.
				if (array && current.getClass().getTypeName().contains("Array")) {
					current = current.getClass().getMethod("get", int.class).invoke(current,
							Integer.parseInt(path[j]));
				} else {
					try {
						current = current.getClass().getMethod("get", Object.class).invoke(current, path[j]);
					} catch (NoSuchMethodException e) {
						current = current.getClass().getMethod("get", String.class).invoke(current, path[j]);
					}
				}
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
				Utils.debug("PATH INVALID:\nPATH: " + getItemsFromArray(path) + "\nDATA: " + allData.toJson(), "error");
				e.printStackTrace();
				Assert.fail();
			}
		}
		return current;
	}

	/**
	 * Any public method named get counts, whatever its parameters. A null object throws inside the
	 * loop, which is logged and gives false.
	 */
	private boolean hasGet(Object obj) {
		boolean found = false;
		try {
			for (Method method : obj.getClass().getMethods()) {
				String methName = method.getName();
				if (methName.equals("get")) {
					found = true;
				}
			}
		} catch (NullPointerException e) {
			Utils.debug("object not found", "error");
		}
		return found;
	}

	/**
	 * Formats the path as "0:a 1:b " for the error message.
	 */
	private String getItemsFromArray(String[] list) {
		String items = "";
		for (int i = 0; i < list.length; i++) {
			items += i + ":" + list[i] + " ";
		}
		return items;
	}

}
