/*
 * Supplies a bean with fixed values for the model test in StorageTest. Its getters cover text, an
 * int, a boolean, two enums and a nested class. They also cover a list holding an object and a
 * null, an enum-keyed map, and a map holding a null value.
 */
package Data.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bean-style test model; its package ends in ".model" as ConvertObjectToJson expects of nested models.
 */
public class Person {
    public enum Zone { Europe_Oslo }
    public enum Kind { HOME, WORK }

    public static class Address {
        public String getCity() { return "Oslo"; }
    }

    public String getName() { return "Ann"; }
    public int getAge() { return 30; }
    public boolean isActive() { return true; }
    public Zone getTimeZone() { return Zone.Europe_Oslo; }
    public Kind getKind() { return Kind.WORK; }
    public Address getAddress() { return new Address(); }
    public List<Object> getTags() { return Arrays.asList("a", new Address(), null); }
    public Map<Kind, Address> getPlaces() { return Collections.singletonMap(Kind.HOME, new Address()); }
    /**
     * Returns null so that the test can check that null properties are left out of the JSON.
     */
    public String getNickname() { return null; }

    public Map<String, Object> getCounts() {
        Map<String, Object> counts = new HashMap<>();
        counts.put("n", 1);
        counts.put("none", null);
        return counts;
    }
}
