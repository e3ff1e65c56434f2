package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;

/**
 * Options of actionSheet: the title, the red destructive button, the cancel button and the items.
 */
public class UIActionSheetParam {
    public String title;
    public String cancelTitle;
    public String destructiveTitle;
    public ArrayList<String> buttons;
}
