/*
 * Declares an empty form plugin that overrides nothing, so every hook keeps its AbstractFormPlugin
 * behaviour.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.form.plugin.AbstractFormPlugin;

@SuppressWarnings("unused")
public class BdCtrlStrtgyFormPlugin extends AbstractFormPlugin 
{
}
