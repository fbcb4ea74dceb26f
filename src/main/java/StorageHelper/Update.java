/*
 * Writes or removes one entry in the container given at construction. Reflection picks the first
 * available of put(Object,Object), set(int,Object), put(int,Object) and put(String,Object). For
 * the index-based methods the key string is parsed as an int.
 */
package StorageHelper;

import Data.Storage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * A class for updating the data within the Storage.
 **/
public class Update {
	Object item;

	public Update(Object toUpdate) {
		item = toUpdate;
	}

	/**
	 * Maps take the first lookup and lists take set, so key "3" on an ArrayList replaces index 3.
	 * If no method is found, IllegalAccessException is thrown. A non-numeric key on an index-based
	 * container throws NumberFormatException.
	 */
	public void performUpdate(String key, Object value) throws IllegalAccessException, InvocationTargetException {
		boolean put = false;
		boolean putString = false;
		boolean set = false;
		boolean putArray = false;
		Method update = null;
		try {
			// getMethod needs exact parameter types, so generic put(K,V) matches through its
			// erased (Object,Object) form, while put(String,Object) needs the last lookup.
			update = item.getClass().getMethod("put", Object.class, Object.class);
			put = true;
		} catch (NoSuchMethodException e) {
			try {
				update = item.getClass().getMethod("set", int.class, Object.class);
				set = true;
			} catch (NoSuchMethodException e1) {
				try {
					update = item.getClass().getMethod("put", int.class, Object.class);
					putArray = true;
				} catch (NoSuchMethodException e2) {
					try {
						update = item.getClass().getMethod("put", String.class, Object.class);
						putString = true;
					} catch (NoSuchMethodException e3) {
						e3.printStackTrace();
						// Failed as it can't put or set.
					}
				}
			}
		}
		if (put || putString) {
			update.invoke(item, key, value);
		} else if (set) {
			update.invoke(item, Integer.parseInt(key), value);
		} else if (putArray) {
			update.invoke(item, Integer.parseInt(key), value);
		} else {
			throw new IllegalAccessException();
		}
	}

	/**
	 * An ArrayList loses the element at the parsed index, not an equal value. A Storage uses its
	 * own remove, and any other item is cast to Map.
	 */
	public void performRemove(String key) {
		if (item.getClass().getTypeName().contains("ArrayList")) {
			((ArrayList) item).remove(Integer.parseInt(key));
		} else if (item instanceof Storage) {
			((Storage) item).remove(key);
		} else {
			((Map) item).remove(key);
		}
	}
}
