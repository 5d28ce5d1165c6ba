/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.ixtenia.driver.utils;

public class RestClient {}
