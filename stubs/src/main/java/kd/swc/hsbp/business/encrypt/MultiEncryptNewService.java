// Stand-in for the sister module (kd.swc.hsbp): encrypts payslip values for one encryption type and level.
package kd.swc.hsbp.business.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import kd.bos.host.EntityStore;
import kd.swc.hsbp.common.dto.salary.EncryptCodeDTO;

/**
 * A plain reversible encoding, not real cryptography. The system encoding is "d@f*g:" + Base64 of the text, which
 * kd.bos.encrypt.Encrypters.decode reads back. The keyed encoding XORs the text with the MD5 of the joined keys
 * before Base64, so only a holder of the same keys reads it back.
 */
public class MultiEncryptNewService {
    private static final String PREFIX = "d@f*g:";

    private final String encryptType;
    private final String encryptLevel;
    private final Long encryptId;
    private final Long secretKeyId;

    // Each service stands for a new encryption record and secret key, so both get fresh ids.
    public MultiEncryptNewService(EncryptCodeDTO encryptType, EncryptCodeDTO encryptLevel) {
        this.encryptType = encryptType == null ? null : encryptType.getCode();
        this.encryptLevel = encryptLevel == null ? null : encryptLevel.getCode();
        this.encryptId = EntityStore.nextId();
        this.secretKeyId = EntityStore.nextId();
    }

    public String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String encode(List<String> keys, String text) {
        if (text == null) {
            return null;
        }
        byte[] key = md5(encryptType + "|" + encryptLevel + "|" + String.join(",", keys));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    public Long getEncryptId() {
        return encryptId;
    }

    public Long getSecretKeyId() {
        return secretKeyId;
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
