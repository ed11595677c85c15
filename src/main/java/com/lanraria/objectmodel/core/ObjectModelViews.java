/*
 * Tracks the set of view ids one object model owns, with duplicates collapsed. getAll returns a
 * copy, so ids can be added or removed while iterating it.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectModelViews {

    final Set<Integer> views = new HashSet<>();

    @Inject
    public ObjectModelViews() {
    }

    public void add(int viewIndex) {
        views.add(viewIndex);
    }

    public Iterable<Integer> getAll() {
        List<Integer> result = new ArrayList<>(views.size());
        result.addAll(views);
        return result;
    }

    public void remove(int viewIndex) {
        views.remove(viewIndex);
    }

}
