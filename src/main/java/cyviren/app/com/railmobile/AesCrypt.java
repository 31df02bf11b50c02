/*
 * Encrypts and decrypts strings with AES in CBC mode, taking both the 256-bit key and the 16-byte
 * IV from one SHA-512 digest of a key source. The no-argument constructor builds that source from
 * SecVar fields, and the one-argument constructor uses the string it is given. Each constructor
 * then stores the key, IV and cipher in static fields. Because that state is static, the latest
 * construction sets the key for every instance, and encrypt or decrypt work only after at least
 * one construction. Ciphertext moves as Base64 text.
 */
package cyviren.app.com.railmobile;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypt {
    public final static String TAG = "apptag";
    private static String ALGORITHM = "AES";
    /**
     * Only the text "MD5" is used here, as part of the default key source; no MD5 digest is ever
     * computed.
     */
    private static String DIGEST = "MD5";
    private static String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    /**
     * Key, IV, cipher and key source are static, so all instances share them and each constructor
     * replaces them.
     */
    private static SecretKey _password;
    private static String addst = "7";
    private static int no2= Integer.parseInt( "798");
    private static IvParameterSpec _IVParamSpec;
    private static Cipher _cipher;
    /**
     * Key source for the one-argument constructor; CreateKey and CreateIV read it only when their
     * argument is 1.
     */
    private static String enkey;

    public static void main(String args[]) {
        System.out.println("Helloe word");
}

    /**
     * Derives key and IV from the SecVar-based source. A missing algorithm or padding is only
     * logged, and the static fields set so far keep their values.
     */
    public AesCrypt() {
            try {
                byte[] digest = CreateKey(0);
                _password = new SecretKeySpec(digest, ALGORITHM);
                _cipher = Cipher.getInstance(TRANSFORMATION);
                byte[] iv = CreateIV(0);
                _IVParamSpec = new IvParameterSpec(iv);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No such algorithm " + ALGORITHM, e);
            } catch (NoSuchPaddingException e) {
                Log.e(TAG, "No such padding PKCS7", e);
            }
        }

    /**
     * The given string is stored before deriving, because CreateKey(1) and CreateIV(1) read enkey,
     * not a parameter.
     */
    public AesCrypt(String tsenkey) {
        try {
            enkey = tsenkey;
            byte[] digest = CreateKey(1);
            _password = new SecretKeySpec(digest, ALGORITHM);
            _cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = CreateIV(1);
            _IVParamSpec = new IvParameterSpec(iv);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm " + ALGORITHM, e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "No such padding PKCS7", e);
        }
    }


    /**
     * Hashes the ISO-8859-1 bytes of the string, one byte per char. On any failure it returns a
     * one-byte array instead of a digest.
     */
    private static byte[] digest(String source, String algorithm) {
        try {
            MessageDigest crypt = MessageDigest.getInstance(algorithm);
            byte b[] = source.getBytes("iso-8859-1");
            crypt.update(b, 0, b.length);
            return crypt.digest();
        } catch (Exception ex) {
            byte b1[] = new byte[1];
            return b1;
        }
    }

    // Key is bytes 5..36 of the SHA-512 digest of the key source
    private static byte[] CreateKey(int tp) {
        // Any tp other than 1 keeps this SecVar-based source.
        String tempss = SecVar.comymn + SecVar.logkey + DIGEST + SecVar.userkey;
        if (tp == 1) {
            tempss = enkey;
        }
        // SHA-512 gives 64 bytes, so indices 5 to 36 fit in the digest.
        byte[] key = digest(tempss, "SHA-512");
        byte key1[] = new byte[32];
        for (int a = 0; a < 32; a++) {
            key1[a] = key[a + 5];
        }
        return key1;
    }
    // IV is bytes 32..47 of the SHA-512 digest of the key source
    private static byte[] CreateIV(int tp) {
        String tempss = SecVar.comymn + SecVar.logkey + DIGEST + SecVar.userkey;
        if (tp == 1) {
            tempss = enkey;
        }
    
        // Recomputes the same digest as CreateKey, so key and IV always come from one source
        // string.
        byte[] hash = digest(tempss, "SHA-512");
        byte iv1[] = new byte[16];
        for (int a = 32; a < 48; a++) {
            iv1[a - 32] = hash[a];
        }
        return iv1;
    }

    public String encrypt(byte[] plain) {
        try {
            // The cipher is set back to the stored key and IV before each call, so the same plain
            // bytes always give the same output.
            _cipher.init(Cipher.ENCRYPT_MODE, _password, _IVParamSpec);
            byte[] encryptedBytes = _cipher.doFinal(plain);
            // Base64.DEFAULT breaks the output into lines of 76 characters and ends it with a line
            // break. Callers must strip these where a newline cannot go.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key  (invalid encoding, wrong length, uninitialized, etc).", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Invalid or inappropriate algorithm parameters for " + ALGORITHM, e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "The length of data provided to a block cipher is incorrect", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "The input data but the data is not padded properly.", e);
        }
        // Any crypto failure is logged and gives null.
        return null;
    }

    public String decrypt(String encoded) {
        try {
            _cipher.init(Cipher.DECRYPT_MODE, _password, _IVParamSpec);
            // The input must come from the same key and IV; a wrong key usually ends in
            // BadPaddingException and a null result.
            byte[] encrypted = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
            byte[] decryptedBytes = _cipher.doFinal(encrypted);
            // The plain bytes are read as UTF-8, while encrypt takes whatever bytes its caller
            // produced.
            return new String(decryptedBytes, Charset.forName("UTF8"));
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key  (invalid encoding, wrong length, uninitialized, etc).", e);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "Invalid or inappropriate algorithm parameters for " + ALGORITHM, e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "The length of data provided to a block cipher is incorrect", e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "The input data but the data is not padded properly.", e);
        }
        return null;
    }

}
