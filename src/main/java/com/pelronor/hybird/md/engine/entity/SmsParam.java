package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * A page's sms request: the numbers, the text, and whether to send silently.
 */
public class SmsParam {
    public List<String> numbers;
    public String text;
    public boolean silent;
}
