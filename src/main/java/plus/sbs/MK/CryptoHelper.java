/*
 * Encrypts request text and decrypts hex-encoded responses with AES in CBC mode without padding.
 * The key and IV are sliced from FakeActivity.encKey. The helpers convert between bytes and
 * lowercase hex. encrypt pads its input with spaces to whole 16-byte blocks and returns raw bytes,
 * which callers hex-encode with bytesToHex. decrypt takes hex text directly and returns raw bytes.
 */
package plus.sbs.MK;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    private String keyText;
    private String ivText;
    private String secretText;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private Cipher cipher;

    public CryptoHelper() {

        keyText = FakeActivity.encKey;
        // The IV takes characters 5 to 20 and the key takes characters 21 to 36, sixteen
        // characters each, so encKey must hold at least 37 characters or substring throws
        // StringIndexOutOfBoundsException.
        ivText = keyText.substring(5,21);
        secretText = keyText.substring(21, 37);

        ivSpec = new IvParameterSpec(ivText.getBytes());
        keySpec = new SecretKeySpec(secretText.getBytes(), "AES");

        //AES/CBC/NoPadding (128)
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {
            // Values below 16 get a leading zero so every byte becomes exactly two hex digits. For
            // example, 0x0A gives "0a", so the output is always twice the input length.
            if ((data[i] & 0xFF) < 16) str = str + "0" + Integer.toHexString(data[i] & 0xFF);
            else str = str + Integer.toHexString(data[i] & 0xFF);
        }
        return str;
    }

    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            // An odd trailing character is dropped by the integer division, so "abc" yields the
            // single byte 0xab. A non-hex pair makes parseInt throw NumberFormatException.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    private static String padToBlock(String input) {
        String res = input;
        int len = res.getBytes().length;
        // Always appends between 1 and 16 spaces, because NoPadding accepts only whole 16-byte
        // blocks. A 5-byte input gets 11 spaces to reach 16, and a 16-byte input gets a full extra
        // block of 16.
        int rem = 16 - (len % 16);
        for (int i = 0; i < rem; i++) {
            res += " ";
        }
        return res;
    }

    public byte[] encrypt(final String value) throws  Exception {
        if (value == null || value.length() == 0) throw new Exception("Empty string");
        try {
            // init runs on every call, so one instance can switch between encrypting and
            // decrypting.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(padToBlock(value).getBytes());
            return encrypted;
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public byte[] decrypt(final String value) throws Exception {
        if (value == null || value.length() == 0) throw new Exception("Empty string");
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // hexToBytes gives null for input shorter than two characters. Any failure from init,
            // conversion or doFinal is rethrown with a "[decrypt]" prefix.
            byte[] original = cipher.doFinal(hexToBytes(value));
            return original;
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
