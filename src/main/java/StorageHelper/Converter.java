/*
 * Converts XML text into dom4j elements and turns the map it is given into JSON or XML text. The
 * static XML helpers strip declarations and replace namespace colons in tag names so dom4j can
 * parse prefixed tags without namespace declarations. For output, convertToJson serializes the
 * stored map with Gson and then unwraps nested wrapper keys through scrubJson. convertToXml works
 * on that JSON, recursing through objects, arrays and scalar values. A sibling key ending in
 * "_Attributes" supplies the attributes of its element.
 */
package StorageHelper;

import DataTools.Utils;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Converter {
	private HashMap<String, Object> storage;
	/**
	 * Put in place of each colon in a tag name by cleanXml, so a tag like <a:b> becomes
	 * <aNSDataSeperatorb>.
	 */
	public static final String nsReplacer = "NSDataSeperator";
	/**
	 * For a key "book", an object under "book_Attributes" becomes the attributes of <book>, and
	 * the suffixed key is never written as an element of its own.
	 */
	public static final String attributesId = "_Attributes";

	/**
	 * Keeps the caller's map by reference, so later changes to it show up in later conversions.
	 */
	public Converter(HashMap<String, Object> data) {
		storage = data;
	}

	/**
	 * Wrapping the input in <root> lets fragments with several top-level elements parse as one
	 * document. On a parse failure it logs and returns an empty root element instead of throwing.
	 */
	public static Element xmlStringToElement(String xml) {
		String newXml = cleanXml(xml);
		String newXmlWithRoot = "<root>" + newXml + "</root>";
		Document d = null;
		try {
			SAXReader reader = new SAXReader();

			// UTF-8 is always supported by the platform, so in practice only a DocumentException
			// reaches the catch.
			ByteArrayInputStream xmlInput = new ByteArrayInputStream(newXmlWithRoot.getBytes("UTF-8"));
			d = reader.read(xmlInput);
		} catch (UnsupportedEncodingException | DocumentException e) {
			Utils.debug("not valid XML, not added to storage" + '\n' + xml, "error");
			e.printStackTrace();
			return DocumentHelper.createElement("root");
		}
		return d.getRootElement();
	}

	/**
	 * Removes headers first, then rewrites each tag that contains a colon. For example <ns:item
	 * a="x:y"> becomes <nsNSDataSeperatoritem a="x:y">. The matcher keeps scanning the text it was
	 * built on, and String.replace changes every identical copy of a tag in one pass.
	 */
	public static String cleanXml(String xmlData) {
		String cleanxml = cleanXmlHeader(xmlData);
		String regex = "<[\\w|\\/]*?(:).*?>";
		Pattern pattern = Pattern.compile(regex); // compile your pattern
		Matcher matcher = pattern.matcher(cleanxml); // take your string
		while (matcher.find()) {
			String key = matcher.group();
			// only colons outside quoted attribute values
			String changedKey = key.replaceAll(":(?=(?:[^\"']|\"[^\"]*\"|'[^']*')*$)", nsReplacer);
			cleanxml = cleanxml.replace(key, changedKey);
		}
		return cleanxml;
	}

	/**
	 * Deletes every construct that starts with <? or <!, such as the XML declaration, a DOCTYPE or
	 * a comment, up to the first following >.
	 */
	public static String cleanXmlHeader(String xmlData) {
		String htmlRegexReplace = "<[\\?|!].+?>";
		return xmlData.replaceAll(htmlRegexReplace, "");
	}

	/**
	 * Gson gets an explicit HashMap<String, Object> type so nested values are serialized by their
	 * runtime types. Any JSONException is logged and yields an empty object.
	 */
	public JSONObject convertToJson() {
		Gson converter = new Gson();
		Type hashmapType = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		try {
			String jsonConverted = converter.toJson(storage, hashmapType);
			return (JSONObject) scrubJson(jsonConverted);
		} catch (JSONException e) {
			Utils.debug("unable to convert to json", "error");
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * Reads the map as a list keyed "0", "1" and so on, and stops at the first missing index: with
	 * keys "0", "1" and "3" the result has two items. Map values go through Gson into JSONObjects
	 * and other values are stored as they are, with no scrubbing.
	 */
	public JSONArray convertToJsonArray() {
		Gson converter = new Gson();
		Type hashmapType = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		JSONArray json = new JSONArray();
		for (int i = 0; storage.containsKey(String.valueOf(i)); i++) {
			try {
				Object result = storage.get(String.valueOf(i));
				if (result.getClass().getTypeName().contains("HashMap")
						|| result.getClass().getTypeName().contains("LinkedTreeMap")) {
					json.put(i, new JSONObject(converter.toJson(result, hashmapType)));
				} else {
					json.put(i, result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;

	}

	public String convertToXml() {
		// Stays null if the conversion throws.
		String xml = null;
		try {
			xml = convertToXml(convertToJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * Each key becomes one element, in the key order the JSONObject iterates. Attribute objects
	 * are read from their suffixed sibling and are skipped as elements.
	 */
	private String convertToXml(JSONObject json) throws JSONException {
		StringBuilder xmlString = new StringBuilder();
		Iterator<String> keys = json.keys();
		String attributes;
		while (keys.hasNext()) {
			attributes = "";
			String key = keys.next();
			// For {"book":"x","book_Attributes":{"id":"1"}} this produces <book id="1">x</book>.
			if (json.has(key + attributesId)) {
				StringBuilder attributeString = new StringBuilder();
				JSONObject attrs = json.getJSONObject(key + attributesId);
				Iterator<String> attKeys = attrs.keys();
				while (attKeys.hasNext()) {
					String attKey = attKeys.next();
					attributeString.append(xmlAttributeFormatting(attKey, attrs.getString(attKey)));
				}
				attributes += attributeString.toString();
			}
			if (!key.endsWith(attributesId)) {
				String append = xmlFormatting(key, convertToXml(json.get(key)), attributes);
				xmlString.append(append);
			}
		}
		return xmlString.toString();
	}

	/**
	 * Each element is wrapped in <item>, so ["a","b"] under key "list" becomes
	 * <list><item>a</item><item>b</item></list>.
	 */
	private String convertToXml(JSONArray json) throws JSONException {
		StringBuilder xmlString = new StringBuilder();
		for (int i = 0; i < json.length(); i++) {
			String append = xmlFormatting(convertToXml(json.get(i)));
			xmlString.append(append);
		}
		return xmlString.toString();
	}

	/**
	 * Values from json.get have the static type Object, so they land here, and the runtime check
	 * picks the object, array or scalar path. Scalars are escaped as text.
	 */
	private String convertToXml(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return convertToXml((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return convertToXml((JSONArray) value);
		}
		return escapeXml(value.toString());
	}

	private String xmlFormatting(String key, String value, String attributes) {
		// Spaces become underscores, so "first name" gives <first_name>. No other character is
		// changed.
		String formattedKey = key.replace(" ", "_");
		return '<' + formattedKey + attributes + '>' + value + "</" + formattedKey + '>';
	}

	private String xmlAttributeFormatting(String attrKey, String attrValue) {
		// Double quotes are escaped as well because the value sits between double quotes.
		return " " + attrKey + "=\"" + escapeXml(attrValue).replace("\"", "&quot;") + "\"";
	}

	/**
	 * The & is replaced first so the entities added afterwards are not escaped again: "a<b"
	 * becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String xmlFormatting(String value) {
		return "<item>" + value + "</item>";
	}

	@SuppressWarnings("unchecked")
	private Object scrubJson(String jsonString) throws JSONException {
		String[] removeKeys = { "myMap", "myArrayList", "map", "storage" };
		String pendingRemove = "";
		if (jsonString.equals("null")) {
			return new JSONObject();
		}
		JSONObject converted = new JSONObject(jsonString);
		Iterator<String> keys = converted.keys();
		while (keys.hasNext()) {
			String key = keys.next();

			if (converted.get(key).getClass().getTypeName().contains("JSON")) {
				for (String remove : removeKeys) {
					if (converted.get(key).getClass().getTypeName().contains("JSONObject")
							&& converted.getJSONObject(key).has(remove)) {
						converted.put(key, converted.getJSONObject(key).get(remove));
					} else if (converted.get(key).getClass().getTypeName().contains("JSON") && key.equals(remove)) {
						// A top-level key that itself equals a wrapper name is remembered, so that
						// its value is returned in place of the whole object.
						pendingRemove = key;
					}
				}
				// Only JSONObject items of an array are scrubbed, and they are replaced in place.
				// Arrays nested inside arrays are not visited.
				if (converted.has(key) && converted.get(key).getClass().getTypeName().contains("JSONArray")) {
					for (int i = 0; i < converted.getJSONArray(key).length(); i++) {
						Object item = converted.getJSONArray(key).get(i);
						if (item.getClass().getTypeName().contains("JSONObject")) {
							converted.getJSONArray(key).put(i, scrubJson(item.toString()));
						}
					}
				} else if (converted.has(key) && converted.get(key).getClass().getTypeName().contains("JSON")) {
					converted.put(key, scrubJson(converted.getString(key)));
				}
			}
		}
		// For {"storage":{"k":1}} this returns {"k":1} instead of the outer object.
		return pendingRemove.isEmpty() ? converted : converted.get(pendingRemove);
	}

}
