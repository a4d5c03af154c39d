/*
 * Decrypts a whole byte array in one call using ECB mode and PKCS5 padding, with the algorithm
 * chosen by CipherType; the key length must suit that algorithm, such as 8 bytes for DES.
 */
package crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import common.CipherType;

public class CipherUtil {
    public static byte[] decrypt(byte[] data, byte[] key, CipherType type) throws Exception {
        Cipher cipher = Cipher.getInstance(type.name() + "/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, type.name()));
        return cipher.doFinal(data);
    }
}
