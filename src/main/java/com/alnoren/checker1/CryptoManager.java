/*
 * Two separate encodings. encPref and decPref only turn UTF-8 text into Base64 and back, with no
 * key. encrypt and tryDecrypt share one byte layout: a 12-byte IV, then the ciphertext with its
 * tag. Failures are handled differently: decPref yields an empty string, tryDecrypt returns its
 * input unchanged, and encrypt throws.
 */
package com.alnoren.checker1;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * تشفير قيم التفضيلات وأجسام الطلبات.
 * - encPref/decPref: ترميز Base64 لنص UTF-8 (ما يخزّنه SessionManager).
 * - encrypt/tryDecrypt: AES-GCM بمفتاح التطبيق الثابت، IV من 12 بايت في المقدمة، ثم Base64.
 */
public final class CryptoManager {

    private static final byte[] APP_KEY =
        "Checker1-Alnoren-AppKey-2026-GCM".getBytes(StandardCharsets.UTF_8);
    /**
     * tryDecrypt reads exactly this many leading bytes back as the IV, so both methods must use
     * the same length.
     */
    private static final int IV_LEN  = 12;
    /**
     * doFinal appends a 16-byte tag, and on decrypt any altered byte fails the tag check.
     */
    private static final int TAG_BITS = 128;

    /**
     * A fresh random IV on every encrypt call keeps nonces from repeating under the one fixed key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoManager() {}

    public static String encPref(String value) {
        // Null is stored as empty, so decPref gives "" for both null and "" input.
        if (value == null) value = "";
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decPref(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            // DEFAULT also accepts the NO_WRAP output of encPref; malformed Base64 throws and
            // falls to the empty result below.
            return new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LEN];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // For example, "hi" is 2 bytes, so sealed is 18 bytes with the tag, out is 30 bytes and
        // the Base64 text is 40 characters.
        byte[] out = new byte[IV_LEN + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(sealed, 0, out, IV_LEN, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** يفك التشفير، ويعيد النص كما هو عند الفشل */
    public static String tryDecrypt(String text) {
        try {
            byte[] all = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"),
                        new GCMParameterSpec(TAG_BITS, all, 0, IV_LEN));
            // Text that was never produced by encrypt fails the Base64 decode, the length split or
            // the tag check, so it comes back as it was given.
            return new String(cipher.doFinal(all, IV_LEN, all.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return text;
        }
    }
}
