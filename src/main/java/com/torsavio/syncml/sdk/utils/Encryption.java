package com.torsavio.syncml.sdk.utils;

/**
 * This is an interface for the encryption & decryption of data.
 * 
 */
public interface Encryption {
    /**
     * This method performs Encryption on data that it receives.
     * 
     * @param strToEncrypt The String data that needs encrypting
     * @return String The encrypted String data
     */
    String encrypt(String strToEncrypt);

    /**
     * This method performs Decryption on data that it receives.
     * 
     * @param strToDecrypt The String data that needs decrypting
     * @return String The decrypted String data
     */
    String decrypt(String strToDecrypt);
}
