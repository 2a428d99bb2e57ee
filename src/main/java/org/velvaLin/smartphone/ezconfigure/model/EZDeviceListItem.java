/*
 * Groups a header string and a list of DeviceItem objects under one of three kinds: title, current
 * or other. All three are fixed at construction. The list is stored by reference, so later changes
 * the caller makes to it show through getItems.
 */
package org.velvaLin.smartphone.ezconfigure.model;

import java.util.List;

import org.velvaLin.smartphone.provisioning.model.DeviceItem;

public class EZDeviceListItem {

	public enum EzDeviceListItemType {
		
		typeTitle,
		typeCurrent,
		typeOther
		
	}
	
	private String mHeader;
	private List<DeviceItem> mItems;
	private EzDeviceListItemType mType;
	
	public EZDeviceListItem(String header, List<DeviceItem> items, EzDeviceListItemType type)
	{
		this.mHeader = header;
		this.mItems = items;
		this.mType = type;
	}
	
	
	public String getHeader()
	{
		return this.mHeader;
	}
	
	public List<DeviceItem> getItems()
	{
		return this.mItems;
	}
	
	public EzDeviceListItemType getType()
	{
		return this.mType;
	}
}
