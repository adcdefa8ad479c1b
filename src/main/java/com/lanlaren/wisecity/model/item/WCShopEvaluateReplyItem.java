/*
 * Holds one reply to a shop evaluation as plain get/set fields. The reply is tied to its
 * evaluation by shopEvaluateId and to its author by userId, plus an optional embedded user.
 */
package com.lanlaren.wisecity.model.item;

public class WCShopEvaluateReplyItem extends WCItemBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Prints only the two ids, so idd 7 with shopEvaluateId 3 gives "【7:3】".
	 */
	@Override
	public String toString()
	{
		return "【" + this.idd + ":" + this.shopEvaluateId + "】";
	}
	
	private int idd;
	private int shopEvaluateId;
	private int userId;
	/**
	 * WCShopEvaluateReplyItemParser fills this only when the JSON carries a non-null "user"
	 * object, so it can be null even when userId is set.
	 */
	private WCUserItem user;
	private String content;
	private String addTime;

	public int getIdd()
	{
		return idd;
	}

	public void setIdd(int idd)
	{
		this.idd = idd;
	}

	public int getShopEvaluateId()
	{
		return shopEvaluateId;
	}

	public void setShopEvaluateId(int shopEvaluateId)
	{
		this.shopEvaluateId = shopEvaluateId;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public WCUserItem getUser()
	{
		return user;
	}

	public void setUser(WCUserItem user)
	{
		this.user = user;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getAddTime()
	{
		return addTime;
	}

	public void setAddTime(String addTime)
	{
		this.addTime = addTime;
	}
}
