/*
 * A label with its value, both kept as display text.
 */
package model;

public class StatisticRow {
    public String label;
    public String value;
}
