package com.renririx.icu.api;

/**
 * Marks a source of ICU conversion data handed to the HTML filter; when the filter's context
 * holds one, text is decoded through ICUConverter instead of directly with the JDK.
 */
public interface ICUDataLoader
{
}
