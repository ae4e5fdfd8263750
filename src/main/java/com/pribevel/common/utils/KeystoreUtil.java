/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android keystore under one
 * fixed alias. getInstance creates the single instance, opens the keystore and generates the pair
 * only when the alias is missing, so a stored key is reused. encrypt takes the public key from the
 * alias's certificate and returns Base64 text, and decrypt reverses it with the private key. Both
 * methods catch failures and return an empty string, so callers cannot tell a failure from empty
 * input.
 */
package com.pribevel.common.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.pribevel.common.base.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeystoreUtil {

    /**
     * This is refreshed on every getInstance call, and it is set before initKeyStore because
     * createNewKeys needs it for the KeyPairGeneratorSpec builder.
     */
    private static Context appContext;

    private static KeystoreUtil instance;
    private static KeyStore keyStore;
    private final static String ALIAS_QAX = "alias_for_qax_app";

    public static KeystoreUtil getInstance(Context context) {
        // The AndroidKeyStore provider first appears in API 18, so this returns null below it and
        // callers must check for null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            log.e("keystore can not support sdk below 18, current sdk " + Build.VERSION.SDK_INT);
            return null;
        }

        appContext = context.getApplicationContext();
        // The class lock ensures that creating the instance and setting up the key run only once,
        // even when callers arrive concurrently.
        synchronized (KeystoreUtil.class) {
            if (instance == null) {
                instance = new KeystoreUtil();
                initKeyStore();
            }
        }

        return instance;
    }

    private static void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore needs load(null), with no stream or password, before any other
            // KeyStore call.
            keyStore.load(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        createNewKeys(KeystoreUtil.ALIAS_QAX);
    }

    /*
    * 根据alias是创建对应的key, 如果alias指定的key已经存在,则不创建
    * alias 指定key的名称
    * */
    private static void createNewKeys(String alias) {

        try {
            // Is alias exist ? 判断别名key是否存在
            if (keyStore.containsAlias(alias)) {
                return;
            }
        } catch (KeyStoreException e) {
            // A failed lookup is only logged, and the code falls through to generate the pair
            // anyway.
            log.e("KeyStoreException: " + e.getMessage());
            e.printStackTrace();
        }

        log.v("create keystore new key");
        // Create a new key
        // Generate a key pair for encryption
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The generated self-signed certificate is valid for one year from the moment of creation.
        end.add(Calendar.YEAR, 1);


        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                .setAlias(alias)  // 生成key的别名， 根据此别名可以获取key
                .setSubject(new X500Principal("CN=sampleapp, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        try {
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpGenerator.initialize(spec);
            // generateKeyPair stores the pair in the Android keystore under the alias, which is
            // why the returned pair is not kept.
            kpGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    public void deleteKey () {
        try {
            // Afterwards encrypt and decrypt fail and return "". getInstance does not create the
            // key again, because it generates keys only while instance is still null.
            keyStore.deleteEntry(KeystoreUtil.ALIAS_QAX);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    //加密
    public String encrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        byte[] vals = null;
        try {
            Cipher input;
            PublicKey publicKey;
            // On API 28 and later the public key is read straight from the stored certificate.
            // Earlier versions fetch the whole private key entry and take the certificate from it,
            // using the same transformation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                publicKey = keyStore.getCertificate(KeystoreUtil.ALIAS_QAX).getPublicKey();
                input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }
            else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KeystoreUtil.ALIAS_QAX, null);
                publicKey = privateKeyEntry.getCertificate().getPublicKey();
                input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }

            input.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            // PKCS#1 v1.5 RSA encrypts a single block, so the UTF-8 input can be at most the
            // modulus length in bytes minus 11.
            cipherOutputStream.write(text.getBytes("UTF-8"));
            // close runs the final cipher step, and the ciphertext is in outputStream only after
            // that.
            cipherOutputStream.close();
            vals = outputStream.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            log.e("encrypt Exception " + e.toString());
        }
        // If anything above failed, vals is still null and "" is returned, as for empty input.
        String encryptedText = vals == null ? "" : Base64.encodeToString(vals, Base64.DEFAULT);
        return encryptedText;
    }

    //解密
    public String decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String readVals = "";
        try {
            Cipher cipher;
            PrivateKey privateKey;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey) keyStore.getKey(KeystoreUtil.ALIAS_QAX, null);
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }
            else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KeystoreUtil.ALIAS_QAX, null);
                privateKey = privateKeyEntry.getPrivateKey();
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // The input is Base64-decoded with the same DEFAULT flags that encrypt uses.
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // The plaintext length is not known in advance, so bytes are collected one at a time
            // until read returns -1 at the end of the cipher stream.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            readVals = new String(bytes, 0, bytes.length, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as input that is not valid Base64 or was not produced with this
            // key, yields "".
            readVals = "";
            log.e("decrypt Exception " + e.toString());
        }
        return readVals;
    }


}
