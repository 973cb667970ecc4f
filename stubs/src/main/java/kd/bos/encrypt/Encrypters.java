// Stand-in for the platform (kd.bos): reads back values that the value encryption wrote.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    // Encrypted values are this prefix followed by the Base64 of the plain text (see MultiEncryptNewService).
    private static final String PREFIX = "d@f*g:";

    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
