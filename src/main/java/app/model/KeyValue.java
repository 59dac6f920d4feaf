/*
 * Holds one name and its string value as public fields.
 */
package app.model;

public class KeyValue {
    public String name;
    public String value;
}
