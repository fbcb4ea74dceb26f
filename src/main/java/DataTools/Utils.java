package DataTools;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The logging switches and level are static and shared by every caller.
 */
public class Utils {
    public static boolean loggingEnabled =  true;
    public static boolean debugEnabled = true;
    public static boolean logWarningsEnabled = true;
    public static int debugLevel = 1;

    /**
     * Is JSON Array will return true if the json starts and ends with [ ]
     * @param array JSONArray String
     * @return TrueIf this is an array else false
     */
    public static boolean isJsonArray(String array) {
        // Requires more than the two brackets, so "[]" is not treated as an array.
        return array.startsWith("[") && array.endsWith("]") && array.length() > 2;
    }

    /**
     *
     * @param object A raw string to check if it can convert to json data
     * @return true if object is valid json and not a xml string
     */
    public static boolean isJSONObject (String object) {
        // Brace text counts as an object if it contains a colon or is under four characters: "{}"
        // and "{a}" pass, "{abc}" does not.
        return object.startsWith("{") && object.endsWith("}") && (object.contains(":") || object.length() < 4);
    }

    /**
     * Shorten the array by it's last item
     * @param array An array to make smaller
     * @return A shorter array
     */
    public static String[] copyArrayExceptLast(String[] array) {
        // An empty input throws NegativeArraySizeException; one element gives an empty array.
        String[] smaller = new String[array.length - 1];
        for (int i = 0; i < smaller.length; i++) {
            smaller[i] = array[i];
        }
        return smaller;
    }


    /**
     * Create a simple debug function call for the developer by default debug level is info
     * @param msg the debug info you want to show in the console
     */
    public static void debug(Object msg) {
        debug(msg, "Info");
    }

    /**
     * Create a debug function based on debug level (the lower the level number the more prioritized)
     * @param msg the debug info you want to be stored
     * @param level the debug level of the messsage
     */
    public static void debug(Object msg, Integer level) {
        // Clamps to 0..3: 5 becomes "Debug3" and -1 becomes "Debug0". "Debug0" matches no case
        // below, so it is formatted as INFO but still printed only when debugEnabled.
        if (level > 3) {
            level = 3;
        } else if (level <= 0) {
            level = 0;
        }
        String newLevel = "Debug" + level.toString();
        debug(msg, newLevel);
    }

    /**
     * log to console and file with a default debug level of info
     * @param msg the debug info you want to be stored
     * @param level the debug level of the message
     */
    public static void debug(Object msg, String level) {
        String newMsg = null;
        // Matched ignoring case; any unknown level is logged as INFO.
        switch (level.toLowerCase()) {
            case "debug1":
                if (debugLevel > 0) newMsg = formatDebugMessage("DEBUG1", msg);
                break;
            case "debug2":
                if (debugLevel > 1) newMsg = formatDebugMessage("DEBUG2", msg);
                break;
            case "debug3":
                if (debugLevel > 2) newMsg = formatDebugMessage("DEBUG3", msg);
                break;
            case "warning":
                // Warnings need both debugLevel above 0 and logWarningsEnabled.
                if (debugLevel > 0 && logWarningsEnabled) newMsg = formatDebugMessage("WARNING", msg);
                break;
            case "error":
                // Errors are formatted at every debugLevel.
                newMsg = formatDebugMessage("ERROR", msg);
                break;
            default:
                newMsg = formatDebugMessage("INFO", msg);
                break;


        }
        if (newMsg != null ) {
            if (level.toLowerCase().contains("debug")) {
                if (debugEnabled) System.out.println(newMsg);
            } else System.out.println(newMsg);
            // Relative file name, so the log lands in the working directory.
            if (loggingEnabled) appendToFile("sensjector.log", newMsg);
        }
    }

    /**
     * Format the debug level and timestamp into the log output
     * @param debugLevel The debug level (info/error/debug)
     * @param msg The message logged/debugged
     * @return A formatted string to print or save to the log file
     */
    private static String formatDebugMessage(String debugLevel, Object msg) {
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH-mm-ss").format(new Date());
        return "[" + debugLevel + "] [" + timeStamp + "] " + msg.toString();
    }

    /**
     * Append to the log file the results of the logs/debug message
     * @param file the file name you'd like the message appended to
     * @param line The message to output the the file
     */
    private static void appendToFile(String file, String line) {
        // Opens in append mode and closes after every message; write failures are only printed.
        try(PrintWriter out= new PrintWriter(new BufferedWriter(new FileWriter(file, true)))) {
            out.println(line);
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
