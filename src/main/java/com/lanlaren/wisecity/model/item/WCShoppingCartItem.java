/*
 * Holds one shop's cart: an ordered list of item id strings, a map from those same ids to line
 * entries with count and prices, and running totals. Adding or removing an item updates its line
 * and then recomputes every total from scratch by walking the id list, so the list and the map
 * must hold the same keys. The saving is the gap between the original-price total and the actual
 * total.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WCShoppingCartItem implements Serializable{

	private static final long serialVersionUID = 1L;

	public List<String> cartItemIds;
	public HashMap<String, WCShoppingCartProductItem> cartItemsDic;
	
	public int itemTotalCount;
	public int totalCost;
	public int totalOriginCost;
	public int shopId;
	public int shopPlayPrice;
	
	/**
	 * Example: one line of count 2, price 80 and origin price 100 gives 200 - 160 = 40.
	 */
	public int totalSavingCost(){
		return totalOriginCost - totalCost;
	}

	WCShoppingCartItem(){
		itemTotalCount = 0;
		totalCost = 0;
		totalOriginCost = 0;
		emptyCurrentShoppingCart();
    }
	
	public void emptyCurrentShoppingCart(){
		itemTotalCount = 0;
		totalCost = 0;
        totalOriginCost = 0;
        
		if(cartItemIds == null){
			cartItemIds = new ArrayList<String>();
		}
		
		if(cartItemsDic == null){
			cartItemsDic = new HashMap<String, WCShoppingCartProductItem>();
		}
		
		cartItemIds.clear();
        cartItemsDic.clear();
	}
	
	public void addToCartWithItem(WCItemItem item_){
		if(item_ != null){
			if(cartItemIds == null){
				cartItemIds = new ArrayList<String>();
			}
			
			if(cartItemsDic == null){
				cartItemsDic = new HashMap<String, WCShoppingCartProductItem>();
			}
			
			// Keys are the decimal text of the item id, and they are what the manager's order
			// string emits.
			String itemKey = "" + item_.getIdd();
			WCShoppingCartProductItem cartProductItem;
			
			if (cartItemsDic.containsKey(itemKey)){
				cartProductItem = cartItemsDic.get(itemKey);
				cartProductItem.setCount(cartProductItem.getCount() + 1);
			}else{
				cartItemIds.add(itemKey);
				cartProductItem = new WCShoppingCartProductItem();
				cartProductItem.setCount(1);
			}
			
			// Title and prices are overwritten on every add, so a line carries the values of the
			// latest item passed in.
			cartProductItem.setItemId(item_.getIdd());
			cartProductItem.setItemTitle(item_.getTitle());
			cartProductItem.setPrice(item_.getPrice());
			cartProductItem.setOriginPrice(item_.getOriginPrice());
			cartItemsDic.put(itemKey, cartProductItem);
			
			recaculateAllCountAfterPlusOrMinus();
		}
	}
	
	public void removeFromCartWithItem(WCItemItem item_){
		if(item_ != null){
			String itemKey = "" + item_.getIdd();
			if(cartItemsDic.containsKey(itemKey)){
				WCShoppingCartProductItem cartProductItem = cartItemsDic.get(itemKey);
				cartProductItem.setCount(cartProductItem.getCount() - 1);
				// At zero the key leaves both the list and the map, keeping them in step; an id
				// not in the cart changes nothing, but the totals are still recomputed.
				if(cartProductItem.getCount() <= 0){
					cartItemIds.remove(itemKey);
					cartItemsDic.remove(itemKey);
				}
			}
			recaculateAllCountAfterPlusOrMinus();
		}
	}
	
	public void recaculateAllCountAfterPlusOrMinus(){
		itemTotalCount = 0;
		totalCost = 0;
		totalOriginCost = 0;
		
		for (String itemIdStr: cartItemIds) {
			WCShoppingCartProductItem cartProductItem = cartItemsDic.get(itemIdStr);
            if(cartProductItem != null){
            	itemTotalCount += cartProductItem.getCount();
            	totalCost += cartProductItem.getCount() * cartProductItem.getPrice();
            	// A line counts at origin price only when that price is positive and above the
            	// sale price; otherwise the sale price is used, so no line adds a negative saving.
            	if (cartProductItem.getOriginPrice() > 0 && cartProductItem.getOriginPrice() - cartProductItem.getPrice() > 0)
                {
                	totalOriginCost += cartProductItem.getCount() * cartProductItem.getOriginPrice();
                }else{
                	totalOriginCost += cartProductItem.getCount() * cartProductItem.getPrice();
                }
            }
        }
	}

}
