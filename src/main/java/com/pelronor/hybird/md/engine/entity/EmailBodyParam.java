package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * A page's mail request; attachments are the page's fs:// paths.
 */
public class EmailBodyParam {
    public List<String> recipients;
    public String subject;
    public String body;
    public List<String> attachments;
}
