/*
 * Builds a 128-bit AES key from a SecureRandom seeded with the given bytes, and process decrypts
 * byte arrays with that key.
 */
package com.bridato.syncdrive.android.model.util.cipher;

import com.torsavio.android.utils.Cipher;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoCipher implements Cipher.Decoder, Cipher.Encoder {


	private final SecretKey secretKey;

	public CryptoCipher(byte[] saltBytes) throws Exception {
		// The seed is set before any output is drawn, and kgen.init then takes its key material
		// from this generator; getInstance throws if the named provider is not present.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");	
		sr.setSeed(saltBytes);
		
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte acppWinKeyBytes[] = skey.getEncoded();
		secretKey = new SecretKeySpec(acppWinKeyBytes, "AES");
	}

	public final byte[] process(byte[] cipherText) throws Exception {

		byte[] result;
		// A bare "AES" leaves mode and padding to the provider's defaults; doFinal throws on input
		// that does not decrypt or unpad.
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
		result = cipher.doFinal(cipherText);

		return result;
	}

	
}
