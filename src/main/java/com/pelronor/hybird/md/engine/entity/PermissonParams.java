package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * The permission settings of a build (PERMISS_CONTENT): the permission groups chosen for the app
 * and those left out. permissions is a comma-separated list of Android permission names.
 */
public class PermissonParams {
    public List<permissonItem> select;
    public List<permissonItem> unSelect;

    public static class permissonItem {
        public String type;
        public String permissions;
    }
}
