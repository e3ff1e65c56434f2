package com.pelronor.hybird.md.engine.ui.mob.lunch.widget;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.entity.WindowAnimation;

/**
 * The parameters of openMApp. They travel to MobActivity as the "paramsWhat" extra, where
 * params, navigationBar and progress are read back by name.
 */
public class WidgetParams {
    // 小应用标识，优先于 alias
    public String identifier;
    public String alias;
    // 跳过更新检测，直接加载本地资源
    public boolean jumpUpdate;
    public WindowAnimation animation;
    // 写入小应用存储的键值
    public JSONObject params;
    public JSONObject navigationBar;
    public JSONObject progress;
}
