/*
 * Holds a nullable boxed Double score with a label and comment text.
 */
package app.model;

public class Review {
    public Double score;
    public String label;
    public String comment;
}
