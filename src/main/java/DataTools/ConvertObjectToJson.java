package DataTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertObjectToJson {
    /**
     * Recursive json conversion to account for enums and nested models
     *
     * @param model
     *            An initialized object/model
     * @return converted Json object from the provided model info
     */
    public <T> JSONObject convertToJson(T model) {
        // Returns null when conversion throws, including for a null model.
        JSONObject json = null;
        try {
            json = removeNull(handleEnums(model));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Recurse over the json object to remove all null or empty {} objects
     * @param json The json data to iterate and remove empty nodes
     * @return cleaned json object
     */
    private JSONObject removeNull(JSONObject json) {
        Iterator<String> keys = null;
        try {
            // Iterates the keys of a copy, so removing from json inside the loop leaves the
            // iterator intact.
            keys = new JSONObject(json.toString()).keys();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (String key : iterable(keys)) {
            try {
                // Drops JSON null, empty objects and any string starting with "null".
                if (json.isNull(key) || json.getString(key).startsWith("null") || json.getString(key).equals("{}")) {
                    json.remove(key);
                } else if(json.getString(key).startsWith("{") && json.getString(key).endsWith("}")) {
                    // Nested objects are cleaned by parsing their text again; arrays are left as
                    // they are.
                    json.put(key, removeNull(new JSONObject(json.getString(key))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Helper iterable
     * @param it To iterator to shove into the iterable
     * @param <T> The type of item in the iterator
     * @return The converted Iterable
     */
    private static <T> Iterable<T> iterable(final Iterator<T> it) {
        // Single use: the iterable hands out the same iterator every time.
        return () -> it;
    }

    /**
     * Recursive conversion for each object that uses reflection to turn all
     * enums to their string value
     *
     * @param model
     *            THe object (model) to recurse over and grab the get* function
     *            to return the converted json object
     * @return recursively converted json object from model information
     */
    private JSONObject handleEnums(Object model) {
        JSONObject json = new JSONObject();

        // getMethods includes inherited public methods, so getClass is picked up too; its "class"
        // entry is removed at the end.
        Method methods[] = model.getClass().getMethods();
        String modelType = ".model";
        String enumType = ".type";
        for (Method get : methods) {
            String methName = get.getName();
            if (methName.startsWith("get") || methName.startsWith("is")) {
                try {
                    if (get.getParameterCount() == 0) {
                        // The getter is invoked again for each check below, so a getter with side
                        // effects runs several times per property.
                        if (get.invoke(model) != null) {
                            Package returnType = get.getReturnType().getPackage();
                            if (get.invoke(model) instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>) get.invoke(model);
                                JSONArray jarray = new JSONArray();
                                for (Object obj : list) {
                                    if (obj != null && obj.getClass().getPackage().toString().endsWith(modelType)) {
                                        jarray.put(handleEnums(obj));
                                    } else {
                                        jarray.put(obj);
                                    }
                                }
                                json.put(formatName(methName), jarray);
                            } else if (get.invoke(model) instanceof Map) {
                                // If the value is a map we need to go over
                                // the entry set of the for loop.
                                @SuppressWarnings("unchecked")
                                Map<Object, Object> map = (Map<Object, Object>) get.invoke(model);
                                JSONObject mapObject = new JSONObject();
                                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                                    String key = "";
                                    // if we have an enum we have to get the
                                    // enum name.. if we don't we call
                                    // entry.toString()
                                    if (entry.getKey().getClass().isEnum()) {
                                        key = ((Enum<?>) entry.getKey()).name();
                                    } else {
                                        key = entry.getKey().toString();
                                    }
                                    Object value = entry.getValue();
                                    mapObject.put(key, value != null && value.getClass().getPackage().toString().endsWith(modelType) ? handleEnums(value) : value);
                                }
                                json.put(formatName(methName), mapObject);
                            } else if (get.invoke(model).getClass().isEnum()) {
                                Object value = get.invoke(model);
                                // Time zone enums use '_' where the json
                                // value needs '/'
                                if (value.toString().contains("_") && methName.contains("TimeZone")) {
                                    json.put(formatName(methName), value.toString().replace("_", "/"));
                                } else
                                    json.put(formatName(methName), ((Enum<?>) get.invoke(model)).name());
                            } else if (returnType != null && returnType.toString().endsWith(modelType) && !returnType.toString().endsWith(enumType)) {
                                json.put(formatName(methName), handleEnums(get.invoke(model)));
                            } else {
                                json.put(formatName(methName), get.invoke(model));
                            }
                        }
                    }
                } catch (InvocationTargetException | JSONException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        json.remove("class");
        return json;
    }

    /**
     * take the java style get*() for getter names and convert them to the
     * proper json form
     *
     * @param name
     *            the get* name that we're going to convert
     * @return string conversion of name
     */
    private String formatName(String name) {
        // Strips a leading "get" or "is" and lowercases the next letter: getName gives "name",
        // isActive gives "active". A method named exactly "get" or "is" throws, and that exception
        // escapes the catch in handleEnums.
        String nameChange = name.substring(0, 3).replace("get", "").replace("is", "") + name.substring(3);
        nameChange = Character.toLowerCase(nameChange.charAt(0)) + nameChange.substring(1);
        return nameChange;
    }
}
