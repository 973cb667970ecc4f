// Stand-in for the platform (kd.bos): localised text lookup; the given text is the only language.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    // With no arguments the text comes back as is, so "{0}" placeholders survive for the caller's own format.
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
