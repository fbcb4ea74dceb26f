import Data.Storage;

/**
 * A short look at Storage: XML in, a read and a write by path, JSON and XML out.
 */
public class Example {
    public static void main(String[] args) {
        Storage storage = new Storage("<?xml version=\"1.0\"?><shop id=\"7\"><name>Corner</name>"
                + "<items><item>tea</item><item>jam</item></items></shop>");
        // The path follows element names from the root, so "shop" comes first.
        System.out.println("name: " + storage.get(new String[]{"shop", "name"}));
        storage.put(new String[]{"shop", "name"}, "Corner Shop");
        System.out.println(storage.toJson());
        // The items are written back as <item> elements.
        System.out.println(storage.toXml());
    }
}
