/*
 * Form plugin that adds nothing beyond AbstractFormPlugin.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.form.plugin.AbstractFormPlugin;

public class UnassignTreeQueryPlugin extends  AbstractFormPlugin {

}
