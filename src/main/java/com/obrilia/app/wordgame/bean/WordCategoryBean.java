/*
 * Plain holder for one word category, filled through setters and read through getters, with no
 * logic of its own.
 */
package com.obrilia.app.wordgame.bean;

/**
 * 互动单词分类（/categories?scope=word 的一项，由 UXAModel.normalizeCategories 手工构建）
 */
public class WordCategoryBean {
    private int id;
    private String scope;
    private String name;
    /**
     * Stored exactly as given; this class does no sorting itself.
     */
    private int sortOrder;
    private boolean enabled;
    /**
     * Exposed as isDefault() and setDefault(boolean); the setter name has no "Is", which matters
     * to any reflection-based mapper.
     */
    private boolean isDefault;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
