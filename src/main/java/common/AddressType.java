/*
 * Integer constants for address kinds, held as plain ints like the type AddressInfo parses.
 */
package common;

public class AddressType {
    /** 公网地址 */
    public static final int PUBLIC = 1;
}
