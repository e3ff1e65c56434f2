package com.pelronor.hybird.md.engine.entity;

/**
 * The author block of a widget's config.json; the engine reads none of its fields.
 */
public class Author {
}
