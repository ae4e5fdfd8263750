/*
 * Stores the gesture pattern as a random 16-byte salt and the SHA-256 of that salt followed by the
 * pattern's UTF-8 bytes, both as Base64 without line breaks, beside the face unlock flag and face
 * id. All of these live in the private "sp_gesture" preferences. savePattern draws a new salt on
 * every save, and checkPattern decodes both stored values, rehashes the candidate and compares the
 * two digests in constant time. hasPattern only tests for the hash key, and cleanSp drops every
 * key at once.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Gesture pattern (salted SHA-256) and face unlock settings, kept in one SharedPreferences file.
 */
public class SPGestureData {
    private static final String SP_NAME = "sp_gesture";
    private static final String KEY_SALT = "gesture_salt";
    private static final String KEY_HASH = "gesture_hash";
    private static final String KEY_FACE_AUTH = "face_auth";
    private static final String KEY_FACE_ID = "face_id";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasFaceAuth(Context ctx) {
        return sp(ctx).getBoolean(KEY_FACE_AUTH, false);
    }

    public static void setFaceAuth(Context ctx, boolean on) {
        sp(ctx).edit().putBoolean(KEY_FACE_AUTH, on).apply();
    }

    /** Stable random id of the face template; "" if none exists yet and create is false. */
    public static synchronized String getFaceId(Context ctx, boolean create) {
        String id = sp(ctx).getString(KEY_FACE_ID, "");
        // The id is 32 hex characters, a random UUID with its dashes removed. The method is
        // synchronized so two first callers cannot each make a different id; apply updates the
        // in-memory preferences at once, so the second caller reads the first id.
        if (id.isEmpty() && create) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp(ctx).edit().putString(KEY_FACE_ID, id).apply();
        }
        return id;
    }

    /** Removes the gesture pattern and the face settings. */
    public static void cleanSp(Context ctx) {
        sp(ctx).edit().clear().apply();
    }

    /**
     * A salt without a hash still counts as no pattern, because only the hash key is tested.
     */
    static boolean hasPattern(Context ctx) {
        return sp(ctx).contains(KEY_HASH);
    }

    static void savePattern(Context ctx, String pattern) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        sp(ctx).edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, Base64.encodeToString(hash(salt, pattern), Base64.NO_WRAP))
                .apply();
    }

    static boolean checkPattern(Context ctx, String pattern) {
        String salt = sp(ctx).getString(KEY_SALT, null);
        String hash = sp(ctx).getString(KEY_HASH, null);
        // With no stored salt or hash nothing can match, so every pattern is rejected.
        if (salt == null || hash == null) {
            return false;
        }
        return MessageDigest.isEqual(Base64.decode(hash, Base64.NO_WRAP),
                hash(Base64.decode(salt, Base64.NO_WRAP), pattern));
    }

    private static byte[] hash(byte[] salt, String pattern) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(pattern.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
