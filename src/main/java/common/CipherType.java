/*
 * Cipher algorithms; CipherUtil uses each constant's name as the JCA algorithm name.
 */
package common;

public enum CipherType {
    AES, DES
}
