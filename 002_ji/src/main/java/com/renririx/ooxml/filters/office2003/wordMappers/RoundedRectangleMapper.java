/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

public class RoundedRectangleMapper {
}
