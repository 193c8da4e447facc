/*
 * Plain id-and-name pair for a category, with getters and setters only.
 */
package com.pelbelia.common.bean;

public class CategoryBean {
    private int id;
    private String name;

    public int getId() { return id; }
    public void setId(int v) { this.id = v; }

    public String getName() { return name; }
    public void setName(String v) { this.name = v; }
}
