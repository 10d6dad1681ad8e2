package com.elnezo.account.floating.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the passwords kept in the saved-accounts list: encrypt gives Base64 text that can be
 * stored in preferences, decrypt gives the plain password back. The key is fixed, so values stay
 * readable in later sessions.
 */
public class DESUtils {

    private static final String KEY = "wj5Fl0at";
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private final SecretKey mKey;

    public DESUtils() throws Exception {
        mKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8")));
    }

    public String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }
}
