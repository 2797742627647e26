/*
 * Holds one legend entry: a position, a name, a color string and a description, all set in the
 * constructor and only read through getters afterwards.
 */
package com.pelsavik.easystudy.agenda;

public class LegendItem {

    private int position;
    private String name;
    private String color;
    private String description;

    public LegendItem(int position, String name, String color, String description) {
        this.position = position;
        this.name = name;
        this.color = color;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
