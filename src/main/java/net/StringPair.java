/*
 * Holds two public strings, first and second, with no behavior.
 */
package net;

public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
