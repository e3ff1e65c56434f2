/*
 * Three string fields naming a native page type, its module and its parameter.
 */
package com.pelronor.hybird.md.engine.entity;

public class NativePage {
    public String pageTypeName;
    public String moduleName;
    public String nativePageParam;
}
