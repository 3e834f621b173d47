/*
 * Form plugin for tree base data; its registerListener registers nothing, and it exposes a
 * use-organisation key constant.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 树形基础资料插件
 **/
public class TreeBaseDataFormPlugin extends AbstractFormPlugin {


    /** 使用组织id */
    public static final String USEORGID = "useorgId";

    @Override
    public void registerListener(EventObject e) {
    }

}
