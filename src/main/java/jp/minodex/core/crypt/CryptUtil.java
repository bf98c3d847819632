/*
 * Converts strings to Base64 AES text and back, and converts numbers and flags to and from raw
 * bytes. generateKeyString hashes a fixed seed many times with MD5, and the 32-character hex
 * result becomes a 32-byte AES-256 key once it is encoded as UTF-8. The string methods wrap the
 * byte-level AES methods, adding UTF-8 and Base64, and both directions must use the same key
 * string and IV to round-trip.
 */
package jp.minodex.core.crypt;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public
class CryptUtil {

    // ------------------------------------------------------------
    // Public method
    // ------------------------------------------------------------
    public static String CRYPT_SEED_STRING = "jp.minodex.crypt_seed_string";

    public static
    String generateKeyString() {

        String keyString = MD5000(CRYPT_SEED_STRING);
        return keyString;
    }

    public static
    String AESEncrypt(String chKeyString, String chMessageString) throws Exception {

        //
        // AES/CBC/PKCS5Paddingで暗号化する
        //

        //初期化ベクター（正直あまり意味がなさそうな気はするが）
        byte[] chIvByte = new byte[16];
        // The IV is sixteen zero bytes, one AES block, and AESDecrypt builds the same bytes, which
        // decryption needs to recover the first block.
        chIvByte[0] = 0;
        chIvByte[1] = 0;
        chIvByte[2] = 0;
        chIvByte[3] = 0;
        chIvByte[4] = 0;
        chIvByte[5] = 0;
        chIvByte[6] = 0;
        chIvByte[7] = 0;
        chIvByte[8] = 0;
        chIvByte[9] = 0;
        chIvByte[10] = 0;
        chIvByte[11] = 0;
        chIvByte[12] = 0;
        chIvByte[13] = 0;
        chIvByte[14] = 0;
        chIvByte[15] = 0;

        //それぞれエンコード
        byte[] keyBytes = chKeyString.getBytes("UTF-8");
        // The key string's UTF-8 length must be 16, 24 or 32 bytes or Cipher.init throws, and a
        // generateKeyString result gives 32.
        byte[] messageBytes = chMessageString.getBytes("UTF-8");

        //暗号化
        byte[] encryptedBytes = AESEncrypt(chIvByte, keyBytes, messageBytes);

        //Base64
        String encodedMessage = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

        // Base64.DEFAULT inserts line breaks and a trailing newline, and Base64.decode in
        // AESDecrypt accepts them.
        return encodedMessage;
    }

    public static
    String AESDecrypt(String chKeyString, String chCryptMessageString) throws Exception {

        //
        // AES/CBC/PKCS5Paddingで暗号復号する
        //

        //初期化ベクター（正直あまり意味がなさそうな気はするが）
        byte[] chIvByte = new byte[16];
        chIvByte[0] = 0;
        chIvByte[1] = 0;
        chIvByte[2] = 0;
        chIvByte[3] = 0;
        chIvByte[4] = 0;
        chIvByte[5] = 0;
        chIvByte[6] = 0;
        chIvByte[7] = 0;
        chIvByte[8] = 0;
        chIvByte[9] = 0;
        chIvByte[10] = 0;
        chIvByte[11] = 0;
        chIvByte[12] = 0;
        chIvByte[13] = 0;
        chIvByte[14] = 0;
        chIvByte[15] = 0;

        //それぞれエンコード
        byte[] keyBytes = chKeyString.getBytes("UTF-8");

        //Base64
        byte[] encryptedBytes = Base64.decode(chCryptMessageString.getBytes("UTF-8"), Base64.DEFAULT);

        //復号
        String decryptedString = new String(AESDecrypt(chIvByte, keyBytes, encryptedBytes));

        // The plaintext bytes were turned into text with the platform default charset, which is
        // UTF-8 on Android, the same encoding AESEncrypt used for the message.
        return decryptedString;
    }

    public static
    byte[] AESEncrypt(byte[] iv, byte[] key, byte[] message) throws Exception {

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec skey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);

        // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte message gives 16 bytes of output
        // and a 16-byte message gives 32.
        byte[] encrypted = cipher.doFinal(message);
        return encrypted;
    }

    public static
    byte[] AESDecrypt(byte[] iv, byte[] key, byte[] message) throws Exception {

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec skey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);

        byte[] decrypted = cipher.doFinal(message);
        return decrypted;
    }


    // --------------------------------------------------------------------------------
    // Hash / conversion
    // --------------------------------------------------------------------------------
    public static
    String MD5(String s) {

        MessageDigest m;
        try {

            /** MD5の計算結果を格納 */
            m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            byte[] digest = m.digest();

            /** 16進数表記に変換 */
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<digest.length; ++i) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255, and the loop
                // pads it to two digits, so byte 0x0A becomes "0a" and the 16-byte digest gives 32
                // lowercase hex characters.
                String instr = Integer.toHexString(digest[i] & 0xFF);
                while (instr.length() < 2)
                    instr = "0" + instr;
                sb.append(instr);
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is not available the input comes back unchanged, so MD5000 would then return
            // its seed.
            return  s;
        }
    }

    public static
    String MD5000(String s) {

        int i;

        String md5000 = s;

        // Each round hashes the previous round's hex text, not the raw digest bytes, 1328 times in
        // a row.
        for (i=0; i<1328; ++i) {

            md5000 = MD5(md5000);
        }

        return  md5000;
    }

    public static
    String bytesToString(byte[] bytes) throws IOException {

        String string = new String(bytes, "UTF-8");
        return string;
    }

    public static
    byte[] stringToBytes(String string) throws IOException {

        byte[] bytes = string.getBytes("UTF-8");
        return bytes;
    }

    public static
    int bytesToInt(byte[] bytes) {

        // Reads the first four bytes as a big-endian int, ByteBuffer's default order, and fewer
        // than four bytes throw BufferUnderflowException; for example intToBytes(1) gives
        // {0,0,0,1}, which reads back as 1.
        return ByteBuffer.wrap(bytes).asIntBuffer().get();
    }

    public static
    byte[] intToBytes(int value) {

        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static
    float bytesToFloat(byte[] bytes) {

        return ByteBuffer.wrap(bytes).asFloatBuffer().get();
    }

    public static
    byte[] floatToBytes(float value) {

        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    public static
    boolean bytesToBoolean(byte[] bytes) {

        // Null or empty input reads as false; otherwise any nonzero first byte is true, which
        // matches the 1 or 0 written by booleanToBytes.
        if (bytes == null || bytes.length == 0) {

            return false;
        }
        return bytes[0] != 0;
    }

    public static
    byte[] booleanToBytes(boolean value) {

        return new byte[] { (byte) (value ? 1 : 0) };
    }

}
