/*
 * Plain data holder for a vault entry: a name, an integer type and a count. The two-argument
 * constructor fills name and type, and count stays 0 until it is set.
 */
package com.dallavan.superapplocker.photovault.model;

public class VaultItem {
    private String name;
    private int type;
    private int count;

    public VaultItem() {
    }

    public VaultItem(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
