/*
 * Holds one mutable integer count, lost, set by the constructor or by setLost.
 */
package org.velvaLin.smartphone.ezconfigure.model;

public class EZPingItem {

	private int mLost;
	
	public EZPingItem(int lost)
	{
		this.mLost = lost;
	}
	
	public void setLost(int value)
	{
		this.mLost = value;
	}
	
	public int getLost()
	{
		return this.mLost;
	}
	
	
}
