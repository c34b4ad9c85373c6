/*
 * Holds two mutable static integers, OFF as 0 and ON as 1.
 */
package app.linkage;

public class IoMode {
    public static int OFF = 0;
    public static int ON = 1;
}
