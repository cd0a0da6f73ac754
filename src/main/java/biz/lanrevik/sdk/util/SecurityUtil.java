/*
 * Hashing and Base64 helpers built on java.security.MessageDigest and java.util.Base64. Strings
 * are converted with the platform default charset in both directions.
 */
package biz.lanrevik.sdk.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Utilidades de utilidad general para la seguridad de información
 *
 */
public final class SecurityUtil {

	public static final String HASH_SHA1 = "SHA-1";
	public static final String HASH_MD5 =  "MD5";

	/**
	 * Base64 encoder and decoder instances are thread-safe, so one shared pair serves every call.
	 */
	private static Base64.Encoder base64encoder= Base64.getEncoder();
	private static Base64.Decoder base64decoder= Base64.getDecoder();

	private SecurityUtil(){}

	public static String makePasswordDigest(String username, String password){
		 StringBuilder buffer = new StringBuilder();
		 try {
			 MessageDigest md  = MessageDigest.getInstance(HASH_MD5);
			 // The two byte sequences are hashed back to back with no separator, so only their
			 // concatenation matters: ("ab","c") and ("a","bc") give the same result.
			 md.update((username).getBytes());
			 md.update((password).getBytes());
			 byte[] arr = md.digest();
			// Each digest byte is appended as a signed decimal number, e.g. bytes 0x0A and 0xFF
			// become "10-1", so the output length varies with the digest. If MD5 is unavailable,
			// the empty buffer is returned.
			for (byte anArr : arr) {
				buffer.append(anArr);
			}
		 } catch ( NoSuchAlgorithmException e) {
			 // No debe llegar aqui
		 }
		 return buffer.toString();
	}

	/**
	 * Codifica en Base64
	 * @param msg El mensaje a codificar
	 * @return El resultado
	 */
	public static String encodeBase64(String msg)throws IOException {
		return (new String(base64encoder.encode(msg.getBytes()))).trim();
	}

	/**
	 * Decodifica desde Base64
	 * @param msg El mensaje a decodificar
	 * @return El resultado
	 */
	public static String decodeBase64(String msg)throws IOException {
		if(msg!=null)
			msg = msg.trim();
		// Base64.Decoder.decode throws IllegalArgumentException on text outside the basic
		// alphabet; that is not an IOException and reaches the caller as is.
		return (new String(base64decoder.decode(msg)));
	}

	public static String encodeBase64Safe(String msg) {
		try {
			return (base64encoder.encodeToString(msg.getBytes())).trim();
		} catch (Exception e) {
			// On any failure the input itself is returned, so the result alone doesn't show
			// whether encoding happened.
			return msg;
		}
	}


	public static String decodeBase64Safe(String msg) {
		try {
			return (new String(base64decoder.decode(msg))).trim();
		} catch (Exception e) {
			// Input that isn't valid Base64 comes back unchanged, and a null input comes back as
			// null.
			return msg;
		}
	}

	public static byte[] getHash(String type, byte[] msg) throws Exception {
		// Any algorithm name MessageDigest supports works here, not only the two constants; an
		// unknown name throws NoSuchAlgorithmException.
		MessageDigest md = java.security.MessageDigest.getInstance( type);
		md.reset();
		md.update(msg);
		byte [] digest = md.digest();
		// deja el digest limpio después de usarlo
		md.reset();
		return digest;
	}

    /**
     * @param msg El mensaje del cual obtener el hash
     * @return El hash hecho con el algoritmo MD5
     */
    public static byte[] getMD5Hash(byte[] msg) throws Exception {
		return getHash(HASH_MD5, msg);
    }

	/**
	 * @param msg El mensaje del cual obtener el hash
	 * @return El hash hecho con el algoritmo SHA1
	 */
	public static byte[] getSHA1Hash(byte[] msg) throws Exception {
		return getHash(HASH_SHA1, msg);
	}


}
