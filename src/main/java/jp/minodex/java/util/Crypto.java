/*
 * Groups AES helpers, repeated MD5 hashing and byte conversions. generateKeyString runs
 * CRYPT_SEED_STRING through MD1328 to get a 32-character hex string. The String AES overloads take
 * such a key, convert text with UTF-8 and Base64, and delegate to the byte-array overloads, which
 * run AES/CBC/PKCS5Padding.
 */
package jp.minodex.java.util;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
	public static String CRYPT_SEED_STRING = "CRYPT_SEED_PLACEHOLDER";

	public static String generateKeyString()
	{
		return MD1328(CRYPT_SEED_STRING);
	}

	/**
	 * The key's UTF-8 bytes become the AES key, so there must be 16, 24 or 32 of them; a 32-char
	 * hex key gives 32 bytes, i.e. AES-256. Both String overloads use the same zero-filled 16-byte
	 * IV, so the output of one decrypts with the other.
	 */
	public static String AESEncrypt(String keyString, String source) throws Exception
	{
		return Base64.encodeToString(AESEncrypt(new byte[16], keyString.getBytes(StandardCharsets.UTF_8), source.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
	}

	public static String AESDecrypt(String keyString, String source) throws Exception
	{
		return new String(AESDecrypt(new byte[16], keyString.getBytes(StandardCharsets.UTF_8), Base64.decode(source.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)));
	}

	public static byte[] AESEncrypt(byte[] initialization_vector, byte[] key, byte[] source) throws Exception
	{
		IvParameterSpec iv = new IvParameterSpec(initialization_vector);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(source);
	}

	public static byte[] AESDecrypt(byte[] initialization_vector, byte[] key, byte[] target) throws Exception
	{
		IvParameterSpec iv = new IvParameterSpec(initialization_vector);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(target);
	}

	/**
	 * Returns lowercase hex with two digits per byte (0x0A becomes "0a"), 32 characters in all. If
	 * MD5 is unavailable, the input returns unchanged.
	 */
	public static String MD5(String source)
	{
		try
		{
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(source.getBytes());
			byte digest[] = md.digest();
			StringBuilder result = new StringBuilder();
			for (byte b : digest)
			{
				StringBuilder temp = new StringBuilder(Integer.toHexString(b & 0xff));
				while (temp.length() < 2)
				{
					temp.insert(0, "0");
				}
				result.append(temp);
			}
			return result.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return source;
	}

	public static String MD1328(String source)
	{
		String hash = MD5(source);
		// The first call plus the loop apply MD5 1328 times.
		for (int i = 1; i < 1328; i++)
		{
			hash = MD5(hash);
		}
		return hash;
	}

	public static String MD5000(String source)
	{
		String hash = MD5(source);
		// Applies MD5 1382 times in all: once before the loop and 1381 times inside it.
		for (int i = 1; i < 1382; i++)
		{
			hash = MD5(hash);
		}
		return hash;
	}

	public static String bytesToString(byte[] value) throws IOException
	{
		return new String(value, StandardCharsets.UTF_8);
	}

	public static byte[] stringToBytes(String value) throws IOException
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Big-endian and reads only the first four bytes; fewer than four throws
	 * BufferUnderflowException. intToBytes(1) gives {0,0,0,1}.
	 */
	public static int bytesToInt(byte[] value)
	{
		return ByteBuffer.wrap(value).asIntBuffer().get();
	}

	public static byte[] intToBytes(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * Uses the same big-endian four-byte layout, read as an IEEE 754 float.
	 */
	public static float bytesToFloat(byte[] value)
	{
		return ByteBuffer.wrap(value).asFloatBuffer().get();
	}

	public static byte[] floatToBytes(float value)
	{
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	/**
	 * Null or empty input gives false, and any nonzero first byte gives true.
	 */
	public static boolean bytesToBoolean(byte[] value)
	{
		boolean result = false;

		if (value != null && value.length != 0)
		{
			result = value[0] != 0x00;
		}

		return result;
	}

	public static byte[] booleanToBytes(boolean value)
	{
		return new byte[]{value ? (byte)0x01 : (byte)0x00};
	}
}
