// Stand-in for the host platform: resource texts; gives back the default text, formatted with its arguments when there are any.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    /** With no arguments the text comes back unchanged (callers use it as a String.format pattern later). */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    /** "{0}" placeholders use MessageFormat; anything else String.format. */
    private static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.matches("(?s).*\\{\\d+}.*")) {
            return MessageFormat.format(text, args);
        }
        return String.format(text, args);
    }
}
