/*
 * Holds five key strings and overrides four AbstractFormPlugin hooks with empty bodies that do not
 * call super. The inherited versions of those hooks are therefore replaced by no-ops.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

@SuppressWarnings("unused")
public class BdCtrlStrtgyCreateOrgEditPlugin extends AbstractFormPlugin
{
	public static final String CTRLTYPE = "ctrltype";
	public static final String CTRLSTRATEGY = "ctrlstrategy";
	public static final String BOS_FORM_BUSINESS="bos-form-business";
	public static final String CREATEORG = "createorg";
	/**
	 * A dotted path: entryentity, then its forgid property, then that property's id. This class
	 * keeps it as a single string.
	 */
	public static final String ENTRYENTITY_FORGID_ID = "entryentity.forgid.id";
	
	
	@Override
	public void initialize()
	{
	}	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
	}	
	
	@Override
	public void afterCreateNewData(EventObject e)
	{
	}	
	
	@Override
	public void click(EventObject evt)
	{
	}
}
