/*
 * Holds three public strings with no behaviour; any of them may be null.
 */
package app.parse.model;

/**
 * 通用三元组 DTO。
 */
public class StringTriple {
    public String first;
    public String second;
    public String third;
}
