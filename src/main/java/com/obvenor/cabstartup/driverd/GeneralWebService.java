/*
 * Declares an empty public class with no fields or methods.
 */
package com.obvenor.cabstartup.driverd;

public class GeneralWebService {
}
