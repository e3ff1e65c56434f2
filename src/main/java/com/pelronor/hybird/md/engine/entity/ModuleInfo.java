package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;

/**
 * One entry of res/raw/module.json: a native module pages can call.
 */
public class ModuleInfo {
    public String className;
    public String name;
    public ArrayList<String> methods;
    public ArrayList<String> syncMethods;
    public boolean global;
    public String launchClassMethod;
}
