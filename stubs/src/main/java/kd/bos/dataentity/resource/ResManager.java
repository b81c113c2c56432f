// Stands in for the host platform's class of that name: returns the given text, formatted when arguments are given.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /**
     * resourceId and project are ignored in this stub, unlike the platform, which looks the text
     * up for the current language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result.equals(text) ? String.format(text, args) : result;
    }

    /** Formats "%1", "%2" ... placeholders. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = args == null ? 0 : args.length; i > 0; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
