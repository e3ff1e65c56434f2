package com.pelronor.hybird.md.engine.entity;

import java.util.List;

/**
 * Options of alert, confirm and permissionAlert as the page passes them (read with gson).
 * Buttons are numbered from 1 in list order; without buttons a single "确定" is shown.
 */
public class UIAlertParam {
    public String title;
    public String msg;
    public List<String> buttons;
    // false keeps the dialog open on Back and on a touch outside
    public boolean cancelAble = true;
}
