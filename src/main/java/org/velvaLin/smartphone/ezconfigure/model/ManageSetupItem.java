/*
 * Holds a title, a key and three int colors (stroke, background and text) for one entry. Every
 * field can be replaced through its own setter.
 */
package org.velvaLin.smartphone.ezconfigure.model;

public class ManageSetupItem {

	private String mKey;
	private String mTitle;
	private int mStrokeColor;
	private int mBackgroundColor;
	private int mTextColor;
	
	/**
	 * Title comes before key here, the reverse of field order, so passing the two strings the
	 * other way round compiles unnoticed. The colors are plain ints with no range check.
	 */
	public ManageSetupItem(String title, String key, int strokeColor, int backgroundColor, int textColor)
	{
		this.mTitle = title;
		this.mKey = key;
		this.mStrokeColor = strokeColor;
		this.mBackgroundColor = backgroundColor;
		this.mTextColor = textColor;
	}
	
	public void setTitle(String value)
	{
		this.mTitle = value;
	}
	
	public void setKey(String value)
	{
		this.mKey = value;
	}
	
	public void setStrokeColor(int value)
	{
		this.mStrokeColor = value;
	}
	
	
	public void setBackgroundColor(int value)
	{
		this.mBackgroundColor = value;
	}
	
	public void setTextColor(int value)
	{
		this.mTextColor = value;
	}
	
	
	
	public String getTitle()
	{
		return this.mTitle;
	}
	
	public String getKey()
	{
		return this.mKey;
	}
	
	
	public int getStrokeColor()
	{
		return this.mStrokeColor;
	}
	
	
	public int getBackgroundColor()
	{
		return this.mBackgroundColor;
	}
	
	public int getTextColor()
	{
		return this.mTextColor;
	}
}
