package Data;

import DataTools.ConvertObjectToJson;
import DataTools.Utils;

import StorageHelper.Converter;
import StorageHelper.CreatorHelper;
import StorageHelper.PathParser;
import StorageHelper.RetrieveByPath;
import StorageHelper.Update;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.sip.message.Response;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value store built on a HashMap. Array-like data is kept under the string keys "0", "1", ...
 * and the XML attributes of a node sit beside it under "<name>_Attributes".
 */
public class Storage {

    private final HashMap<String, Object> storage;

    /**
     * Create an empty storage
     */
    public Storage() {
        storage = new HashMap<>();
    }

    /**
     * Create storage from a JSONObject
     * @param json The json data to store
     */
    public Storage(JSONObject json) {
        this();
        addJson(json);
    }

    /**
     * Create storage from a JSONArray
     * @param json The json data to store
     */
    public Storage(JSONArray json) {
        this();
        addJson(json);
    }

    /**
     * Create storage out of raw/string data ex: (String, XML or JSON)
     * @param data The unknown string data to store
     */
    public Storage(String data) {
        // Builds a separate Storage from the text and keeps a copy of its map, so this instance
        // shares no map with it.
        storage = CreatorHelper.createDataStorage(data).toMap();
    }

    /**
     * Create storage from SIP
     * @param sipResponse The SIP Packet Response for adding
     */
    public Storage(Response sipResponse) {
        this();
        addSip(sipResponse);
    }

    /**
     * Create storage from an object/model
     * @param model An object model you want to convert to storage
     * @param <T> Generic Model
     */
    public <T> Storage(T model) {
        // Chosen whenever the argument's static type matches none of the other constructors; the
        // value then goes through getter reflection in addModel.
        this();
        addModel(model);
    }

    /**
     * Create storage from a raw Hashmap
     * @param dataMap use a raw hashmap object
     */
    public Storage(HashMap<String, ?> dataMap) {
        this();
        addMap(dataMap);
    }

    /**
     * Create storage from and array/arrayList
     * @param array The array of stuff to shove into storage
     */
    public Storage(ArrayList array) {
        this();
        addArray(array);
    }

    /**
     * Insert raw data into storage
     * @param key The key to store your data under
     * @param value The raw object value you want to store
     */
    public void put(String key, Object value) {
        // Stores the value as given, with no parsing. A String only reaches here when its static
        // type is Object, as in addArray and addJson(JSONArray).
        storage.put(key, value);
    }

    /**
     * This function is like storage.put but with added string check to see if we can possibly conver the info to json
     * Example if we pass <example><item1>Bob</item1></example>
     *         another example: {"bob": "dole"} that would properly be added to storage
     * @param key The key to store your data under
     * @param value A string value you want stored
     */
    public void put(String key, String value) {
        // so trim out white space fellow dev
        value = value.trim();
        // A null value throws at the trim above, and only JSONException is caught here.
        try {
            // look to see if our string is a json array and add that info in the proper format
            if (Utils.isJsonArray(value)) {
                storage.put(key, new JSONArray(value));
            }
            // look to see if our string is a json object and add that info in the proper format
            else if (Utils.isJSONObject(value)) {
                storage.put(key, new JSONObject(value));
            }
            else if (value.startsWith("<") && value.endsWith(">")) {
                String xmlValue = Converter.cleanXmlHeader(value);
                // A whole HTML document is kept as one string rather than split into nodes.
                if (xmlValue.startsWith("<html>") && xmlValue.endsWith("</html>")) {
                    storage.put(key, xmlValue);
                } else {
                    // The wrapper makes the value's root a child, and addXml stores children under
                    // their own names. So "<example><item1>Bob</item1></example>" lands under
                    // "example" with "item1" = "Bob", not under key.
                    String xmlString = "<" + key + ">" + xmlValue + "</" + key + ">";
                    xmlString = Converter.cleanXml(xmlString);
                    addXml(Converter.xmlStringToElement(xmlString));
                }
            }
            else {
                storage.put(key, value);
            }
        } catch (JSONException e) {
            // On a parse failure nothing is stored for this key.
            e.printStackTrace();
        }
    }

    /**
     * Insert a Storage object into storage
     * @param key The key to store your data under
     * @param value The value (in storage) you want to store
     */
    public void put(String key, Storage value) {
        try {
            // Treated as an array only with at least one key and every key made only of digits.
            // {"0","1"} gives a JSONArray; {"0","a"} or an empty Storage gives an object.
            boolean isArray = true;
            for (String storageKey : value.keys()) for (char k: storageKey.toCharArray()) if (!Character.isDigit(k)) isArray = false;
            if (value.keys().size() > 0 && isArray) {
                HashMap<String, Object> newJson = new HashMap<>();
                newJson.put(key, value.toJsonArray());
                // Put in through the map so the JSONArray itself is stored, not a Gson conversion
                // of it.
                addMap(newJson);
            } else {
                JSONObject newJson = new JSONObject();
                newJson.put(key, value.toJson());
                // addJson converts through Gson, so nested objects become maps and numbers become
                // Double.
                addJson(newJson);
            }
        } catch (JSONException e) {
            Utils.debug("unable to add to Data Storage:\nStorage: " + this.toString() + "\nAdding: " + value.toString(), "error");
            e.printStackTrace();
        }
    }

    /**
     * Override a value in storage given the correct path to the location
     * @param keys The path in the storage
     * @param value The new raw value in the storage
     */
    public void put(String[] keys, Object value) {
        // A single key targets this map directly; longer paths resolve the parent first. An empty
        // keys array throws at the index below.
        if (keys.length == 1) {
            put(keys[0], value);
            return;
        }
        String lastKey = keys[keys.length - 1];
        String[] path = Utils.copyArrayExceptLast(keys);
        Object item = findElementByPath(path);
        try {
            Update update = new Update(item);
            // The update is applied to the parent found by the path, not to this map.
            update.performUpdate(lastKey, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Utils.debug("PATH INVALID:\nPATH: " + Arrays.toString(path) + "\nDATA: " + this.toJson(), "error");
            e.printStackTrace();
        }
    }

    /**
     * Assign an Attribute to a certain path (WE ASSUME A XML like sturcture.. which this function stores it as key_Attributes)
     * @param path The path where the data you want to add an attribute
     * @param attrKey The key assigned to your attribute
     * @param attrValue The value of your attribute
     */
    public void putAttribute(String[] path, String attrKey, String attrValue) {
        int lastIndex = path.length - 1;
        String lastKey = path[lastIndex];
        // A key made only of digits is an array index; attributes are not stored for array
        // entries.
        boolean isNumber = true;
        for (char c : lastKey.toCharArray()) {
            if (!Character.isDigit(c)) {
                isNumber = false;
            }
        }
        if (isNumber) {
            return;
        }
        // The caller's path array is changed here and restored at the end.
        path[lastIndex] = lastKey + "_Attributes";
        // The value at the attribute path must be a JSONObject or absent; any other type fails the
        // cast.
        JSONObject attrs = get(path);
        if (attrs == null) {
            // Reads the path again after creating the object, so the put below goes to what the
            // path now returns.
            put(path, new JSONObject());
            attrs = get(path);
        }
        try {
            attrs.put(attrKey, attrValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        path[lastIndex] = lastKey;
    }

    /**
     * Remove an item from the storage
     * @param key the item you want to remove
     */
    public void remove(String key) {
        storage.remove(key);
    }

    /**
     * remove an item from storage given a certain path
     * @param keys The path where the data you want to remove
     */
    public void remove(String[] keys) {
        if (keys.length == 1) {
            remove(keys[0]);
            return;
        }
        String lastKey = keys[keys.length - 1];
        String[] path = Utils.copyArrayExceptLast(keys);
        Object item = findElementByPath(path);
        try {
            Update update = new Update(item);
            update.performRemove(lastKey);
        } catch (Exception e) {
            Utils.debug("PATH INVALID:\nPATH: " + Arrays.toString(path) + "\nDATA: " + this.toJson(), "error");
            e.printStackTrace();
        }
    }

    /**
     * Get a certain item from storage
     * @param key the object/data you want to retrieve
     * @param <T> A generic object
     * @return the value or null if there is nothing associated to the key
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) storage.get(key);
    }

    /**
     * Get an int from storage
     * @param key The key of the storage you want to grab
     * @return The int value of the storage location
     */
    public int getInt(String key) {
        // Drops everything after the first dot: "5.0" gives 5, "-3.9" gives -3. A missing key
        // throws NullPointerException, and non-numeric text throws NumberFormatException.
        String intValue = getString(key).split("\\.")[0];
        return Integer.parseInt(intValue);
    }

    /**
     * Get a string from storage
     * @param key The key of the storage you want to grab
     * @return The string value from storage
     */
    public String getString(String key) {
        // Throws NullPointerException when the key is absent.
        return storage.get(key).toString();
    }

    /**
     * Get an object from the top level array from storage
     * @param key the index of the data from storage
     * @param <T> A generic object
     * @return The value from storage or null
     */
    public <T> T get(int key) {
        // Array indexes are string keys, so 2 reads key "2".
        return get(String.valueOf(key));
    }

    /**
     * Get an item from storage using a path
     * @param path the path to the location of the data you want to retrieve
     * @param <T> A generic object
     * @return The object/item in storage or null
     */
    public <T> T get(String[] path) {
        return (T)findElementByPath(path);
    }

    /**
     * Get an attribute from storage using path like assumptions (XML IN JSON)
     * @param path the path where attribute is located
     * @param key The key of the attribute
     * @return the string value of the attribute
     */
    public String getAttribute(String[] path, String key) {
        return getAttributes(path).get(key).toString();

    }

    /**
     * Get attributes for a certain path in storage. This assumes json is xml like format and grabs "key_Attributes" of
     * given path
     * @param path  the path location of the object you want to get attribues for
     * @return A hashmap of attributes
     */
    public HashMap<String, Object> getAttributes(String[] path) {
        int lastIndex = path.length - 1;
        String lastKey = path[lastIndex];
        // Copies the path so the caller's array keeps its last key, unlike putAttribute.
        path = path.clone();
        path[lastIndex] = lastKey + "_Attributes";
        return getAsDataStorage(path).toMap();
    }

    /**
     * Get an item from the storage based on the path provided and convert the results to a dataStorage object
     * @param path thepath to the values you want to retrieve
     * @return Storage object
     */
    public Storage getAsDataStorage(String[] path) {
        Object found = findElementByPath(path);
        return CreatorHelper.createDataStorage(found);
    }

    /**
     * Get an item from the storage and convert it to a dataStorage object
     * @param key the location of the data you want to retrieve
     * @return Storage object
     */
    public Storage getAsDataStorage(String key) {
        Object found = get(key);
        return CreatorHelper.createDataStorage(found);
    }

    /**
     * Get an item from the storage and convert it to a dataStorage object
     * @param key the index of the data you want to retrieve
     * @return Storage object
     */
    public Storage getAsDataStorage(int key) {
        Object found = get(key);
        return CreatorHelper.createDataStorage(found);
    }

    /**
     * Get this storage as a Java ArrayList..
     * NOTE if this storage container is an associative array/KEY/VALUE paired.. toArray doesn't hold the key info.
     * @return A java arrayList containg the values from storage
     */
    public ArrayList toArray() {
        ArrayList items = new ArrayList();
        // Stops at the first missing index. Keys "0", "1", "3" give two items, no "0" gives an
        // empty list, and non-numeric keys are ignored.
        for (int i = 0; has(String.valueOf(i)); i++) {
            items.add(get(i));
        }
        return items;
    }

    /**
     * get the storage size
     * @return size of current storage container
     */
    public int size() {
        return storage.size();
    }

    /**
     * Check if the data container has the following key
     * @param key the key of the location to check in the storage
     * @return true if the key is available else false
     */
    public boolean has(String key) {
        return storage.containsKey(key);
    }

    /**
     * Check if the given path leads to a correct location in the data.
     * @param path The path to check within the storage
     * @return True if the path leads to a certain location in the storage
     */
    public boolean has(String[] path) {
        // An empty path throws here. The whole storage is converted to JSON to list paths, so each
        // call walks all the data.
        String key = path[path.length - 1];
        if (key != null) {
            for (String[] p: findPaths(key)) {
                // Every segment must match exactly; a prefix of a longer path does not count.
                if (Arrays.equals(p, path)) return true;
            }
        }
        return false;
    }

    /**
     * Get the keys for the current level of the storage container
     * @return set of keys
     */
    public Set<String> keys() {
        // This is the HashMap's live key view; removing from it removes entries from storage.
        return storage.keySet();
    }

    /**
     * Merge a JSONObject into storage
     * @param json the JsonObject you want to merge with the current instance storage
     */
    public void addJson(JSONObject json) {
        Gson converter = new Gson();
        Type hashmapType = new TypeToken<HashMap<String, Object>>(){}.getType();
        // Through Gson, nested objects become maps, arrays become lists and every number becomes
        // Double, so 5 reads back as "5.0".
        HashMap<String, Object> converted = converter.fromJson(json.toString(), hashmapType);
        addMap(converted);
    }

    /**
     * init storage from json array data
     * @param json the JSONArray data you want to merge with the current instance storage
     */
    public void addJson(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            try {
                Object nextItem = json.get(i);
                // Nested JSONObjects become plain maps; nested JSONArrays and other values are
                // stored unchanged.
                if (nextItem.getClass().getTypeName().contains("JSONObject")) {
                    nextItem = new Storage((JSONObject) nextItem).toMap();
                }
                // Goes to put(String, Object) because nextItem is typed Object, so string items
                // are not parsed.
                put(String.valueOf(i), nextItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add xml using a raw string as the data
     * @param xml The raw xml string to add and convert to storage
     */
    public void addXml(String xml) {
        addXml(Converter.xmlStringToElement(xml));
    }

    /**
     * Add a sub-document/element to the current storage instance
     * @param xmlElement The xml Element that you want to convert to storage
     */
    public void addXml(Element xmlElement) {
        ArrayList<String> path = new ArrayList<>();
        // Starts from an empty path, so the element's own name is not stored; its children become
        // top-level keys.
        recurseOverElements(path, xmlElement);
    }

    /**
     * Update/init storage from a generic model/object with matching get*() calls. GETTER AND SETTER
     * @param model The object model you want to merge with storage
     * @param <T> A Generic Model/object
     */
    public <T> void addModel(T model) {
        ConvertObjectToJson converter = new ConvertObjectToJson();
        JSONObject jsonObject = converter.convertToJson(model);
        addJson(jsonObject);
    }

    /**
     * Add SIP information
     * @param sipResponse SIP Packet with headers
     */
    public void addSip(Response sipResponse) {
        /* Parse each line of the SIP packet into key/value pairs */
        HashMap<String, Object> sipData = new HashMap<>();
        // The first line is taken as the status line; the rest are headers.
        String[] allSip = sipResponse.toString().split("\r\n");
        sipData.put("statusCode", allSip[0]);
        for (int i = 1; i < allSip.length; i++) {
            // Only the text between the first and second ": " is kept, so "A: b: c" stores "b".
            // Lines without ": " fall back to "=", and lines with neither, such as the blank line
            // after the headers, are skipped. A repeated header keeps its last value.
            String[] rowData = allSip[i].split(": ");
            if (rowData.length < 2) {
                rowData = allSip[i].split("=");
            }
            if (rowData.length >= 2) {
                sipData.put(rowData[0], rowData[1]);
            }
        }
        addMap(sipData);
    }

    /**
     * Merge a hashmap into this storage
     * @param adding the hashMap you want to merge with the current instance
     */
    public void addMap(HashMap<String, ?> adding) {
        // Shallow merge: an existing key is replaced, not merged into.
        storage.putAll(adding);
    }

    /**
     * Add an arrayList to this storage
     * @param array java arraylist of items
     */
    public void addArray(ArrayList array) {
        for (int i = 0; i < array.size(); i++) {
            // Goes to put(String, Object), so string elements are stored as text without JSON or
            // XML parsing.
            put(String.valueOf(i), array.get(i));
        }
    }

    /**
     * Convert storage to a json object
     * @return json based on data in storage
     */
    public JSONObject toJson() {
        // Rewrites every "date" value in place, so toJson, and toString through it, changes
        // storage.
        cleanupDate();
        Converter convert = new Converter(storage);
        return convert.convertToJson();
    }

    /**
     * Convert the current storage to a json array
     * @return json array based off of the storage data
     */
    public JSONArray toJsonArray() {
        Converter converter = new Converter(storage);
        return converter.convertToJsonArray();
    }

    /**
     * Convert storage to a xml string
     * @return xml string
     */
    public String toXml() {
        Converter converter = new Converter(storage);
        return converter.convertToXml();
    }

    /**
     * Convert the current storage data to a HashMap
     * @return storage as a hashmap
     */
    public HashMap<String, Object> toMap() {
        // Shallow copy: nested values are shared with this storage.
        return new HashMap<>(storage);
    }

    /**
     * Get all of path combinations to the provided query IE a key for an item in storage
     * @param searchKey the key you want to search for in the storage
     * @return an arraylist of path pieces to the query
     */
    public ArrayList<String[]> findPaths(String searchKey) {
        Converter convert = new Converter(storage);
        JSONObject json = convert.convertToJson();
        PathParser pathParser = new PathParser(json);
        return pathParser.findPaths(searchKey);
    }

    /**
     * Output the storage to a json string
     * @return A string form of the storage in json structure
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Compare this to another datastorage object
     * @param otherStorage Check if storage instance is equal to the other data storage
     * @return true if storage matches other
     */
    @Override
    public boolean equals(Object otherStorage) {
        return otherStorage instanceof Storage && storage.equals(((Storage)otherStorage).toMap());
    }


    /* ===================== - Private Backend - ===================== */
    /**
     * Get an item from the datastorage based on the path provided
     * @param path The path to the item you are trying to get
     * @return The object in storage or null
     */
    private Object findElementByPath( String[] path) {
        RetrieveByPath pathSearch = new RetrieveByPath(this);
        return pathSearch.findElementByPath(path);
    }

    /**
     * Store actual xml data values with a path
     * @param path the path where the xml will be stored at
     * @param xmlData       the actual xml node data
     */
    private void addXmlWithPath(ArrayList<String> path, Element xmlData) {
        // An element with child elements becomes a container; a leaf stores its text.
        boolean isXml = xmlData.elements().size() > 0;
        String[] thePath = new String[path.size()];
        path.toArray(thePath);
        if (isXml  && !has(thePath)) {
            put(thePath, new Storage());
        } else {
            put(thePath, xmlData.getStringValue());
        }
        for (int i = 0; i < xmlData.attributeCount(); i++) {
            Attribute attr = xmlData.attribute(i);
            // Occurrences of Converter.nsReplacer in attribute names become ":".
            putAttribute(thePath, attr.getName().replace(Converter.nsReplacer, ":"), attr.getValue());
        }
        // Attributes are written before the children are walked.
        if (isXml)
            recurseOverElements(path, xmlData);
    }


    /**
     * Recurse over xml elements to track the path of each one
     * @param path The path to the current element being read
     * @param xmlData The raw xml data for parsing from the current node in the doc
     */
    private void recurseOverElements( ArrayList<String> path, Element xmlData) {
        String[] thePath = new String[path.size()];
        path.toArray(thePath);
        List<Element> elements = xmlData.elements();
        boolean isArray = false;
        // Array detection compares only the first two children. <a><x/><x/><y/></a> gives indexes
        // 0, 1, 2 and y loses its name, while <a><x/><y/><x/></a> is an object where the second x
        // replaces the first.
        if (elements.size() > 1) {
            isArray = elements.get(0).getName().equals(elements.get(1).getName());
        }
        // A new JSONArray is put only when the path holds no indexed items yet.
        if (isArray && getAsDataStorage(thePath).toArray().size() < 1) {
            put(thePath, new JSONArray());
        }
        int i = 0;
        for (Element element: elements) {
            String key = isArray ? String.valueOf(i++) : element.getName();
            // Each child gets its own copy so siblings don't extend one shared path.
            ArrayList<String> tempPath = (ArrayList<String>) path.clone();
            // The literal "NSDataSeperator" in element names becomes ":".
            tempPath.add(key.replace("NSDataSeperator", ":"));
            addXmlWithPath(tempPath, element);
        }
    }

    /**
     * Convert any non string date values in storage to their string form
     * this is required for any dates thar are added to stirage/json as objects
     */
    private void cleanupDate() {
        // Only keys named exactly "date" are visited, at any depth.
        ArrayList<String[]> paths = findPaths("date");
        for (String[] path : paths) {
            Object dateItem = get(path);
            String dateString;
            // A null at a date path throws here.
            if (!dateItem.getClass().equals(String.class)) {
                dateString = dateItem.toString();
            } else {
                dateString = (String) dateItem;
            }
            // Written back through put(String[], Object), so it is stored as a plain string.
            put(path, dateString);
        }
    }
}
