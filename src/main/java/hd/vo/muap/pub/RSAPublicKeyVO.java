/*
 * Serializable carrier for the two numbers of an RSA public key, the modulus and the public
 * exponent, held as BigInteger values so their full size is kept.
 */
package hd.vo.muap.pub;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * RSA公钥
 */
public class RSAPublicKeyVO implements Serializable {

	private BigInteger modulus;// 模数
	private BigInteger publicexponent;// 公钥指数

	public BigInteger getModulus() {
		return modulus;
	}
	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
	}
	public BigInteger getPublicexponent() {
		return publicexponent;
	}
	public void setPublicexponent(BigInteger publicexponent) {
		this.publicexponent = publicexponent;
	}
}
