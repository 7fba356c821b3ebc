/*
 * Wraps the platform RSA cipher with PKCS#1 v1.5 padding for string and byte encryption. One group
 * of methods uses a key pair that generateKeyPair creates and serializes into two app-private
 * files. Those methods read the files back through a static Context that only generateKeyPair
 * sets, so it must run first in the process. The remaining methods take a key, a public key spec
 * or raw key bytes from the caller and use no files. String results are Base64 text, and byte
 * results are raw cipher output.
 */
package hd.vo.connector.encode;

import android.content.Context;
import android.util.Base64;

import hd.vo.muap.pub.RSAPublicKeyVO;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密算法工具类
 *   RSA 公钥、加密和解密，保密和验证处理主类   
 */
public class RSAEncode {
	private static String ALGORITHM = "RSA/ECB/PKCS1Padding";
	/**
	 * With 1024-bit keys this padding accepts at most 128 - 11 = 117 input bytes per doFinal, and
	 * each output block is 128 bytes.
	 */
	private static int KEYSIZE = 1024;
	private static String PUBLIC_KEY_FILE = "PublicKey",
			PRIVATE_KEY_FILE = "PrivateKey";

	/**
	 * Set only by generateKeyPair; encrypt(String), decrypt and getPublicKey dereference it, so
	 * they throw NullPointerException if no pair was generated in this process.
	 */
	private static Context context = null;

	/**
	 * 生成RSA密钥对，并将公钥和私钥分别保存到应用私有文件中
	 */
	public static void generateKeyPair(Context ctx) throws Exception {
		context = ctx;
		SecureRandom sr = new SecureRandom();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");// RSA加密生成密钥
		kpg.initialize(KEYSIZE, sr);
		KeyPair kp = kpg.generateKeyPair();
		Key publicKey = kp.getPublic();
		Key privateKey = kp.getPrivate();
		// Opening with MODE_PRIVATE replaces any earlier key files, so data encrypted under a
		// previous pair cannot be decrypted with what these files then hold.
		ObjectOutputStream publicKeyOos = new ObjectOutputStream(
				ctx.openFileOutput(PUBLIC_KEY_FILE, Context.MODE_PRIVATE));
		ObjectOutputStream privateKeyOos = new ObjectOutputStream(
				ctx.openFileOutput(PRIVATE_KEY_FILE, Context.MODE_PRIVATE));
		publicKeyOos.writeObject(publicKey);
		privateKeyOos.writeObject(privateKey);
		publicKeyOos.close();
		privateKeyOos.close();
	}

	/**
	 * 用RSA算法加密待加密字符串明文
	 * 
	 * @param source
	 *            String 待加密字符串明文
	 * @return String 加密后的字符串密文
	 * @throws Exception
	 *             异常
	 */
	public static String encrypt(String source) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(
				context.openFileInput(PUBLIC_KEY_FILE));
		Key key = (Key) ois.readObject();
		ois.close();
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// UTF-8 is used, so each Chinese character takes three of the 117 available bytes.
		byte[] b = source.getBytes("utf-8");
		// Base64.DEFAULT inserts line breaks, so the 128-byte ciphertext becomes 172 characters
		// plus newlines.
		return Base64.encodeToString(cipher.doFinal(b), Base64.DEFAULT);
	}

	/**
	 * 用RSA算法加密用户数据
	 * 
	 * @param key
	 *            加密用的密钥
	 * @param b
	 *            待加密byte字节
	 * @return 加密后byte字节
	 * @throws Exception
	 *             异常
	 */
	public static byte[] encrypt(Key key, byte[] b) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(b);
		return encrypted;
	}

	/**
	 * 用RSA算法加密用户数据
	 * 
	 * @param key
	 *            加密用的密钥
	 * @param source
	 *            待加密用户数据String字串
	 * @return 加密后String字串密文
	 * @throws Exception
	 *             异常
	 */
	public static String encrypt(Key key, String source) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] b = source.getBytes("utf-8");
		return Base64.encodeToString(cipher.doFinal(b), Base64.DEFAULT);
	}

	/**
	 * 用RSA算法加密用户数据
	 * 
	 * @param keySpec
	 *            public key spec
	 * @param source
	 *            待加密data byte字节
	 * @return 加密后byte字节
	 * @throws Exception
	 *             异常
	 */
	public static byte[] encrypt(RSAPublicKeySpec keySpec, byte[] source)
			throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey keyPublic = kf.generatePublic(keySpec);
		// Rebuilds a PublicKey from only the modulus and exponent, then delegates to the Key
		// overload.
		return encrypt(keyPublic, source);
	}

	/**
	 * 用RSA算法加密用户数据
	 * 
	 * @param keySpec
	 *            public key spec
	 * @param source
	 *            待加密用户数据String字串
	 * @return 加密后String字串密文
	 * @throws Exception
	 *             异常
	 */
	public static String encrypt(RSAPublicKeySpec keySpec, String source)
			throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey keyPublic = kf.generatePublic(keySpec);
		return encrypt(keyPublic, source);
	}

	/**
	 * 如果用同一个密钥来加密和解密，将导致安全问题。用密钥对的其中一个密钥来加密，另一个密钥来解密，这种密钥对就是公钥和私钥，
	 * 一个密钥被公开，称之为公钥，用它来加密，另一个密钥不公开，称之为私钥，用它来解密。理论上说，如果已知公钥和明文，很难计算出私钥。
	 * 
	 * @param key
	 *            public key
	 * @return 公钥规格
	 * @throws Exception
	 */
	public static RSAPublicKeySpec getRSAPublicKeySpec(Key key)
			throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		// Yields the modulus and public exponent; the key must be an RSA public key for this spec
		// class to be produced.
		return (RSAPublicKeySpec) kf.getKeySpec(key, RSAPublicKeySpec.class);
	}

	/**
	 * 如果用同一个密钥来加密和解密，将导致安全问题。用密钥对的其中一个密钥来加密，另一个密钥来解密，这种密钥对就是公钥和私钥，
	 * 一个密钥被公开，称之为公钥，用它来加密，另一个密钥不公开，称之为私钥，用它来解密。理论上说，如果已知公钥和明文，很难计算出私钥。
	 * 
	 * @param key
	 *            public key
	 * @return 含模数和公钥指数的公钥VO
	 * @throws Exception
	 */
	public static RSAPublicKeyVO getRSAPublicKeyVO(Key key) throws Exception {
		RSAPublicKeySpec keyspc = getRSAPublicKeySpec(key);
		RSAPublicKeyVO keyVO = new RSAPublicKeyVO();
		keyVO.setPublicexponent(keyspc.getPublicExponent());
		keyVO.setModulus(keyspc.getModulus());
		return keyVO;
	}

	/**
	 * 用RSA算法解密用户数据
	 * 
	 * @param cryptograph
	 *            待解密数据密文
	 * @return 解密后String字串明文
	 * @throws Exception
	 *             异常
	 */
	public static String decrypt(String cryptograph) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(
				context.openFileInput(PRIVATE_KEY_FILE));
		Key key = (Key) ois.readObject();
		ois.close();
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Input must be Base64 text such as encrypt produces; the decoder accepts the line breaks
		// that Base64.DEFAULT inserted.
		byte[] decoded = Base64.decode(cryptograph, Base64.DEFAULT);
		byte[] b = cipher.doFinal(decoded);
		return new String(b);
	}

	/**
	 * 私钥加密
	 * 
	 * @param privateKey
	 *            私钥
	 * @param data
	 *            待加密数据
	 * @return byte[] 加密数据
	 * @throws Exception
	 *             加密过程中的异常信息
	 */
	public static byte[] encryptByPrivateKey(BigInteger privateKey, String data)
			throws Exception {
		// 实例化密钥材料
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.toByteArray());
		// 实例化密钥工厂
		KeyFactory kf = KeyFactory.getInstance("RSA");
		// The BigInteger's byte array is read as a PKCS#8 encoding, so it must hold the whole
		// encoded structure, not a bare private exponent.
		PrivateKey keyPrivate = kf.generatePrivate(keySpec);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// 初始化Cipher，按照单一方法加密或者解密数据的Cipher初始化方法
		cipher.init(Cipher.ENCRYPT_MODE, keyPrivate);
		// data is Base64-decoded first, so it must be Base64 text, and the cipher output is
		// returned raw without re-encoding.
		byte[] decoded = Base64.decode(data, Base64.DEFAULT);
		// 执行操作
		return cipher.doFinal(decoded);
	}

	public static Key getPublicKey() throws Exception {
		ObjectInputStream ois = new ObjectInputStream(
				context.openFileInput(PUBLIC_KEY_FILE));
		// Returns the public key that generateKeyPair serialized, read fresh from its file on each
		// call.
		Key key = (Key) ois.readObject();
		ois.close();
		return key;
	}
}
