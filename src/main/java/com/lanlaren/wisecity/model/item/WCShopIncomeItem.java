/*
 * Carries four integer money amounts for a shop as plain get/set fields, which
 * WCShopIncomeItemParser fills.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;

public class WCShopIncomeItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Nothing here computes or checks any relation between the four amounts. Each field holds
	 * whatever the parser read for its own key, and a setter call replaces it as given.
	 */
	private int totalEarnPrice;
	private int extractedPrice;
	private int remainingPrice;
	private int drawBackPrice;

	public int getTotalEarnPrice()
	{
		return totalEarnPrice;
	}

	public void setTotalEarnPrice(int totalEarnPrice)
	{
		this.totalEarnPrice = totalEarnPrice;
	}

	public int getExtractedPrice()
	{
		return extractedPrice;
	}

	public void setExtractedPrice(int extractedPrice)
	{
		this.extractedPrice = extractedPrice;
	}

	public int getRemainingPrice()
	{
		return remainingPrice;
	}

	public void setRemainingPrice(int remainingPrice)
	{
		this.remainingPrice = remainingPrice;
	}

	public int getDrawBackPrice()
	{
		return drawBackPrice;
	}

	public void setDrawBackPrice(int drawBackPrice)
	{
		this.drawBackPrice = drawBackPrice;
	}
}
