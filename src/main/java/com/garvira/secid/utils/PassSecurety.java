/*
 * Obscures strings reversibly. Encrypt XORs every byte of the string's default-charset encoding
 * with one fixed key and Base64-encodes the result without line breaks. Decrypt undoes both steps
 * in reverse order.
 */
package com.garvira.secid.utils;

import android.util.Base64;

public class PassSecurety {

    private final static int key = 0x51;

    public PassSecurety() {
    }

    public static String Encrypt(String data){
        // For example 'a' is byte 0x61, which XOR 0x51 turns into 0x30 before the Base64 step.
        byte[] data_bytes = data.getBytes();
        for(int i=0; i<data_bytes.length; i++){
            data_bytes[i] = (byte)encodeByte(data_bytes[i]);
        }
        String data_encode = Base64.encodeToString(data_bytes, Base64.NO_WRAP);
        return data_encode;
    }

    public static String Decrypt(String encodeStr) {
        byte[] bytes = Base64.decode(encodeStr, Base64.NO_WRAP);
        for(int i=0; i<bytes.length; i++){
            bytes[i] = (byte)decodeByte(bytes[i]);
        }
        // Decoding uses the platform default charset, as getBytes in Encrypt does, so a round trip
        // gives back the input only under the same default.
        return new String(bytes);
    }

    public static void test(){
        String abc = "abcxyzABCXYZ012987~!@#)(*&,./;'<>?:[]";
        String abc_encode = PassSecurety.Encrypt(abc);
        String abc_decode = PassSecurety.Decrypt(abc_encode);
    }

    private static int encodeByte(int byteNum) {
        return byteNum ^ key;
    }
    /**
     * XOR is its own inverse, so this is the same operation as encodeByte; the caller narrows the
     * int result back to a byte.
     */
    private static int decodeByte(int byteNum) {
        return byteNum ^ key;
    }
}
