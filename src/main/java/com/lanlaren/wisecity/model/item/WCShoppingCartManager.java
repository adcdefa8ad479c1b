/*
 * Process-wide registry of shopping carts keyed by the shop id as text, which creates an empty
 * cart the first time a shop is looked up. The lookup, per-shop empty and order-string methods
 * reach the map through sharedInstance(). purgeSharedInstance drops the whole registry, so the
 * next call starts with no carts.
 */
package com.lanlaren.wisecity.model.item;

import java.io.Serializable;
import java.util.HashMap;

public class WCShoppingCartManager implements Serializable {

	private static final long serialVersionUID = 1L;
	private static WCShoppingCartManager mInstance = null;
	private HashMap<String, WCShoppingCartItem> cartDic;
	
	public static synchronized WCShoppingCartManager sharedInstance() {
        if (mInstance == null)
        {
            mInstance = new WCShoppingCartManager();
        }
        return mInstance;
    }
	
	private WCShoppingCartManager(){
		if(cartDic == null){
			cartDic =new HashMap<String, WCShoppingCartItem>();
		}
	}
	
	public static synchronized void purgeSharedInstance() {
        if (mInstance != null)
        {
            mInstance = null;
        }
    }
	
	public HashMap<String,WCShoppingCartItem> getCartDic() {
		return cartDic;
	}

	public void setCartDic(HashMap<String,WCShoppingCartItem> cartDic) {
		this.cartDic = cartDic;
	}
	
	/**
	 * Joins each line as id,count with semicolons in cart order, then strips the leading
	 * separator: ids "12" (count 2) and "7" (count 1) give "12,2;7,1". For an unknown shop it
	 * first creates an empty cart, then returns "".
	 */
	public String ordersForSendingWithShopId(int shopId_){
		WCShoppingCartItem shoppingCart = cartItemWithShopId(shopId_);
		if (shoppingCart.cartItemIds == null || shoppingCart.cartItemIds.size() <= 0)
        {
            return "";
        }

        String strTmp = "";
        for (String itemIdStr: shoppingCart.cartItemIds) {
        	WCShoppingCartProductItem cartProductItem = shoppingCart.cartItemsDic.get(itemIdStr);
        	String orderParams = itemIdStr + "," + cartProductItem.getCount();
        	strTmp = strTmp + ";" + orderParams;
        }
        return strTmp.substring(1);
	}
	
	/**
	 * Reads and writes the map of the current shared instance, not this object's own field.
	 */
	public WCShoppingCartItem cartItemWithShopId( int shopId_){
		WCShoppingCartItem cartItem = null;
        String shopId = "" + shopId_;
        if (sharedInstance().cartDic.containsKey(shopId))
        {
            cartItem = sharedInstance().cartDic.get(shopId); 
        }
        else
        {
        	cartItem = new WCShoppingCartItem();
        	cartItem.shopId = shopId_;
            sharedInstance().cartDic.put(shopId, cartItem);
        }
        return cartItem;
	}	
	
	/**
	 * Sets the shop's play price on every call, replacing any earlier value.
	 */
	public WCShoppingCartItem cartItemWithShopId( int shopId_,  int playPrice_){
		WCShoppingCartItem cartItem = cartItemWithShopId(shopId_);
		cartItem.shopPlayPrice = playPrice_;
		return cartItem;
	}
	
    public void emptyWithShopId( int shopId_){
    	String shopId = "" + shopId_;
        if (sharedInstance().cartDic.containsKey(shopId))
        {
        	WCShoppingCartItem cartItem = sharedInstance().cartDic.get(shopId);
        	cartItem.emptyCurrentShoppingCart();
        }
    }
    
    /**
     * Unlike emptyWithShopId, this drops the cart objects themselves, so later lookups create new
     * ones.
     */
    public void emptyAll(){
    	if(cartDic == null){
    		cartDic = new HashMap<String,WCShoppingCartItem>();
		} else {
			cartDic.clear();
		}
    }
}
