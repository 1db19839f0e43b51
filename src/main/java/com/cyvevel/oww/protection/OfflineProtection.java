/*
 * Verifies at startup that the installed package matches a build-time signing digest, version code
 * and platform level, and throws on any mismatch. verifyOfflineLicense hashes the single signing
 * certificate, compares it with the hex signer constant, then uses seed and signer with
 * decryptPayload to open the metadata payload and check package name, version code and minimum
 * SDK. It then decrypts a bundled dex asset under another label, loads a policy class from it, and
 * requires its metadata() to return the same text. When the native library loads and passes a
 * self-test, it repeats the version comparison.
 */
package com.cyvevel.oww.protection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.cyvevel.oww.game2048.BuildConfig;

import dalvik.system.InMemoryDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract with only static members, so it is never instantiated.
 */
public abstract class OfflineProtection {
    private static final String APK_SIGNER = BuildConfig.PROTECTION_SIGNER;
    private static final String PROTECTION_POLICY =
            "com.cyvevel.oww.protectedlogic.ReleasePolicy";
    private static final String PROTECTION_SEED =
            BuildConfig.PROTECTION_SEED;
    private static final String PROTECTION_PAYLOAD =
            BuildConfig.PROTECTION_PAYLOAD;
    private static final String PROTECTED_DEX_ASSET = "protected/release.bin";
    /**
     * Encrypted blobs begin with a 12-byte nonce and end with a 16-byte tag, so inputs of 28 bytes
     * or fewer are rejected.
     */
    private static final int GCM_NONCE_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    /**
     * API 26 is the lowest level metadata may demand, and InMemoryDexClassLoader below needs it
     * too.
     */
    private static final int MINIMUM_ANDROID = Build.VERSION_CODES.O;
    /**
     * Caps the bytes read from the dex asset at 131072; decryptPayload enforces the same bound
     * again.
     */
    private static final int MAX_METADATA_BYTES = 128 * 1024;

    public static void verifyOfflineLicense(Context context)
            throws PackageManager.NameNotFoundException, IOException,
            IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // From API 28 signers come from signingInfo and older releases use the signatures field;
        // the flag and the read below must choose the same way.
        int signinglaliga = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), signinglaliga);
        Signature[] signatures = Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.P
                ? (info.signingInfo == null
                ? null
                : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        // Exactly one signer is required; a missing list or several signers fail.
        if (signatures == null || signatures.length != 1) {
            throw new SecurityException();
        }
        // SHA-256 of the certificate bytes yields 32 bytes to compare with the constant.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                signatures[0].toByteArray());
        // Requiring exactly 64 hex digits lets the loop parse 32 bytes without running past the
        // string.
        if (!APK_SIGNER.matches("[0-9a-fA-F]{64}")) {
            throw new SecurityException();
        }
        byte[] signer = new byte[32];
        for (int i = 0; i < signer.length; i++) {
            // Byte i comes from characters 2i and 2i+1, so a pair such as "ff" becomes (byte)
            // 0xff, which is -1.
            int start = i * 2;
            signer[i] = (byte) Integer.parseInt(
                    APK_SIGNER.substring(start, start + 2), 16);
        }
        // MessageDigest.isEqual also rejects arrays of different length.
        if (!MessageDigest.isEqual(digest, signer)) {
            throw new SecurityException();
        }

        byte[] seed = Base64.getDecoder().decode(PROTECTION_SEED);
        // The verified signer is part of the key material, so the payload only decrypts when the
        // expected signer is used.
        byte[] plainPayload = decryptPayload(
                seed,
                signer,
                Base64.getDecoder().decode(PROTECTION_PAYLOAD),
                context.getPackageName(),
                "oww-offline-v1");
        String metadata = new String(plainPayload, StandardCharsets.UTF_8);
        Arrays.fill(plainPayload, (byte) 0);
        // Limit -1 keeps trailing empty fields, so text ending in a newline, such as "a\nb\nc\n",
        // gives four fields and fails.
        String[] fields = metadata.split("\\n", -1);
        if (fields.length != 3
                || !context.getPackageName().equals(fields[0])) {
            throw new SecurityException();
        }
        // Non-numeric fields throw NumberFormatException here instead of SecurityException.
        int expectedVersionCode = Integer.parseInt(fields[1]);
        int minimumSdk = Integer.parseInt(fields[2]);
        long installed = Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        // Rejects a non-positive version code, a minimum SDK below 26, a different installed
        // version, or a device older than the stated minimum.
        if (expectedVersionCode <= 0 || minimumSdk < MINIMUM_ANDROID ||
                installed != expectedVersionCode ||
                Build.VERSION.SDK_INT < minimumSdk) {
            throw new SecurityException();
        }

        byte[] plainDex;
        byte[] protectedDex;
        try (InputStream input = context.getAssets().open(PROTECTED_DEX_ASSET)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so a read that would carry the total past the cap fails
                // instead of growing the buffer.
                if (output.size() + read > MAX_METADATA_BYTES) {
                    throw new SecurityException();
                }
                output.write(buffer, 0, read);
            }
            protectedDex = output.toByteArray();
            // A different label changes both the derived key and the associated data, so the
            // metadata and dex ciphertexts cannot be swapped.
            plainDex = decryptPayload(
                    seed,
                    signer,
                    protectedDex,
                    context.getPackageName(),
                    "oww-offline-dex-v1");
        }
        Arrays.fill(seed, (byte) 0);
        // A DEX file starts with an 8-byte magic whose first three bytes spell "dex".
        if (plainDex.length < 8 || plainDex[0] != 'd' || plainDex[1] != 'e'
                || plainDex[2] != 'x') {
            throw new SecurityException();
        }
        Class<?> policyClass;
        try {
            // The app's class loader is the parent, so the loaded class can resolve app classes;
            // load and link failures are wrapped in SecurityException.
            policyClass = new InMemoryDexClassLoader(ByteBuffer.wrap(plainDex), context.getClassLoader())
                    .loadClass(PROTECTION_POLICY);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new SecurityException(e);
        }
        Method metadataMethod = policyClass.getMethod("metadata");
        // metadata() must be static, since it is invoked with a null target; a return value that
        // is not an equal String fails.
        if (!metadata.equals(metadataMethod.invoke(null))) {
            throw new SecurityException();
        }
        try {
            System.loadLibrary("owwofflineguard");
            // Self-test with known inputs: 1.2.3 against 1.2.4 must give -1, and 2 against 1 must
            // give 1; other results return without the final native check.
            if (nativeCompareVersions(new int[]{1, 2, 3}, new int[]{1, 2, 4}) != -1 ||
                    nativeCompareVersions(new int[]{2}, new int[]{1}) != 1) {
                return;
            }
        } catch (LinkageError | SecurityException ignored) {
            // The native guard is optional; without it the native check is skipped.
            return;
        }
        // The installed code is cast to int before the native comparison, which must report
        // equality.
        if (nativeCompareVersions(
                new int[]{(int) installed},
                new int[]{expectedVersionCode}) != 0) {
            throw new SecurityException();
        }
    }

    public static byte[] decryptPayload(
            byte[] seed,
            byte[] signer,
            byte[] encrypted,
            String packageName,
            String label)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Seed and signer must be 32 bytes each, and the blob longer than 28 and at most 131072
        // bytes.
        if (seed.length != 32 || signer.length != 32 ||
                encrypted.length <= GCM_NONCE_BYTES + GCM_TAG_BITS / Byte.SIZE ||
                encrypted.length > 128 * 1024) {
            throw new SecurityException();
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(seed);
        digest.update(signer);
        digest.update(label.getBytes(StandardCharsets.UTF_8));
        // Key is SHA-256(seed, signer, label), 32 bytes, so AES runs with a 256-bit key.
        byte[] key = digest.digest();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is the first 12 bytes of the blob itself.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(
                            GCM_TAG_BITS,
                            encrypted,
                            0,
                            GCM_NONCE_BYTES));
            // Associated data is packageName|label; a blob sealed for another package or label
            // fails the tag check with a BadPaddingException subtype.
            cipher.updateAAD((packageName + "|" + label).getBytes(StandardCharsets.UTF_8));
            // The ciphertext and trailing tag follow the nonce; doFinal returns plaintext only
            // after the tag verifies.
            return cipher.doFinal(
                    encrypted,
                    GCM_NONCE_BYTES,
                    encrypted.length - GCM_NONCE_BYTES);
        } finally {
            // The derived key is zeroed whether decryption succeeds or throws.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Returns -1, 0 or 1, as the self-test above expects.
     */
    private static native int nativeCompareVersions(int[] left, int[] right);
}
