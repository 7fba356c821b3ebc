/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode with PKCS5 padding, producing and taking
 * Base64 text. The key is the 16-byte MD5 digest of the secret string, so it is AES-128 whatever
 * the secret's length.
 */
package hd.vo.connector.encode;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密：密钥为密钥串的MD5，密文为Base64
 */
public class AESUtils {

	private static String ALGORITHM = "AES/ECB/PKCS5Padding";

	private SecretKeySpec key;

	public AESUtils(String secretkey) throws Exception {
		// A null secret throws NullPointerException here, before any key exists.
		key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secretkey.getBytes("utf-8")), "AES");
	}

	public String encryptData(String data) throws Exception {
		if (data == null)
			return null;
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes("utf-8")));
	}

	public String decryptData(String data) throws Exception {
		if (data == null)
			return null;
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Input that is not valid Base64 throws IllegalArgumentException; a wrong key or altered
		// ciphertext makes doFinal throw, typically BadPaddingException.
		return new String(cipher.doFinal(Base64.getDecoder().decode(data)), "utf-8");
	}
}
