/*
 * Pairs a name with an ordered, duplicate-free list of integer ids.
 */
package com.dallavan.superapplocker.model;

import java.util.ArrayList;
import java.util.List;

public class NamedIdList {
    public final String name;
    public final List<Integer> ids;

    public NamedIdList(String name) {
        this.name = name;
        this.ids = new ArrayList<>();
    }

    public void addId(int id) {
        // A linear scan keeps repeats out: adding 5 and then 5 again leaves one entry.
        if (!this.ids.contains(id)) {
            this.ids.add(id);
        }
    }
}
