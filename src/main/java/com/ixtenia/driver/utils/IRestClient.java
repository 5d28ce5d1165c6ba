/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package com.ixtenia.driver.utils;

public interface IRestClient {
}
