/*
 * Shared constant naming the UTF-8 character set used for text encoding.
 */
package com.bmob.utils;

public class Constants {
    public static final String CHARSET = "UTF-8";
}
