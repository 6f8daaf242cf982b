/*
 * Numeric product ID constants, visible only to the package and to subclasses.
 */
package com.gardazo.print;

public class ProductIds {

    protected static final int PID_30011 = 30011;

    protected static final int PID_30020 = 30020;

    protected static final int PID_30029 = 30029;


    protected static final int PID_300126 = 300126;
}
