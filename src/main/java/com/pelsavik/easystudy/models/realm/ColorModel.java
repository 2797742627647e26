/*
 * Realm-persisted pairing of a display name with a color string; the no-argument constructor
 * defaults to "#FFFFFF" and an empty name, and getColorHex returns the stored string exactly as
 * set.
 */
package com.pelsavik.easystudy.models.realm;

import io.realm.RealmObject;

public class ColorModel extends RealmObject{
    private String color;
    private String name;

    public ColorModel(){
        this.color = "#FFFFFF";
        this.name = "";
    }

    public ColorModel(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getColorHex() {
        return color;
    }

    public String getName() {
        return name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }
}
