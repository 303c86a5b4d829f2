/*
 * Package-visible constants that name FIB version values.
 */
package com.renririx.ooxml.filters.office2003.word;

public class FibVersion {
    static final int Fib1997 = 0x00C1;
    static final int Fib2000 = 0x00D9;
    static final int Fib2002 = 0x0101;
    static final int Fib2003 = 0x010C;
    static final int Fib2007 = 0x0112;
}
