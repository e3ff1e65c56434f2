package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Options of prompt: like an alert, with an input field preset to text.
 */
public class UIPromptParam {
    public String title;
    public String msg;
    public String text;
    public List<String> buttons;
    public boolean cancelAble = true;
}
