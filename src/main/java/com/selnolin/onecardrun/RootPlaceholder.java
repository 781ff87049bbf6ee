/*
 * Declares an empty public class with no fields or methods.
 */
package com.selnolin.onecardrun;

public class RootPlaceholder{}
