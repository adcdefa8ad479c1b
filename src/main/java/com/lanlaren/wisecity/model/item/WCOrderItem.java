/*
 * Carries one order as a serializable value: status and type codes, payment and delivery choices,
 * and refund state. It also holds the price components, notes, pickup and consume codes, and the
 * buyer, shop, address, item list and share info. Besides getters and setters, five boolean
 * helpers turn these fields into display decisions, and only has_OnlinepayMinusPrice looks into a
 * nested object. Nothing validates the integer codes, so each helper is only as correct as the
 * values set on the order.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.Constants;

import java.io.Serializable;
import java.util.List;

public class WCOrderItem implements Serializable{
    /**
     * Fixed so that serialized orders keep deserializing while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private int idd;                    //	编号
    private int type;                    //	类型 1：购物车 2一键下单 3 直接下单
    private int status;                    //	0待支付 1失败的支付 2成功订单 3完成的订单 4客户取消的订单 5商家取消的订单
    private int evaluated;                //	已评价：1 或 未评价：0
    private int userId;                    //	购买者id
    /**
     * The id and the nested object are set independently, and nothing here keeps them in step.
     * user can be null while userId is set, and the same holds for shop and address.
     */
    private WCUserItem user;        //	购买者
    private int shopId;                    //	商家编号
    private WCShopItem shop;        //	店铺详情
    private int payType;                //	支付方式 1货到付款 2在线支付
    private int trafficType;            //	配送方式 1自己配送 2快递配送
    private int deliveryType;            //  1：全部送达，2：先送已完成物品，支付已完成部分的配送费，3：单独送每一件物品，分别支付配送费
    private int drawback;                //	退款：1否: 0是 退款 这是订单的整体显示 如果部分退款还是 退款
    private int drawbackStatus;            //  退款进度(0未申请退款，1同意退款，2拒绝退款)
    private int drawbackFee;            //	退款费用 如果订单已经被退款了 这个才有作用 否则为0
    private String outTradeNo;            //	支付流水号。如果是货到付款后面四个参数都为"0"
    private int totalFee;                //	实付总价
    /**
     * Kept as the raw string; this class never splits it into ids and counts.
     */
    private String itemIdsAndCount;        //	此字段目的是快速下单以及购物车下单 1_5;2_6@美好的一天可以这么过 就表示的是该订单中包含商品id为1的商品购买了5份。
    private int totalCount;                //	商品总数量
    private int itemsTotalPrice;        //	商品总价
    private int deliveryPrice;            //	配送费
    private int onlinePayMinusPrice;    //  在线支付优惠
    private int fullMarkDownPrice;        //	全减 满多少 再减多少，即fullGiftStepPrice和fullMarkDownStepPrice
    private int fullMarkDownStepPrice;    //	全减 满多少 再减多少，即fullGiftStepPrice和fullMarkDownStepPrice  多少元里包含了多少个fullMarkDownStepPrice 就表示就减多少个fullMarkDownPrice
    private String fullGift;            //	赠品 文字描述
    private int fullGiftStepPrice;        //	赠品 文字描述 满多少元才赠送赠品
    private String notes;                //	备注
    private int addressId;                //	我的地址id
    private WCMyAddressItem address;    //  我的地址
    private String pickupAddress;        //	自提地址
    private String consumeCode;            //	消费码
    /**
     * Stored and returned by reference, so changes a caller makes to the list after setItems or
     * getItems are seen by this order.
     */
    private List<WCItemItem> items;//	包含的商品[OrderItemVo]
    private String shopSendOutTime;        //	送达时间
    private String addTime;                //	下单时间
    private int deliveryStatus;            //  配送状态 1已完成 2, 配送中
    private int deliveryUserId;            //  配送员id（deliveryUserId=0 表示没有这个属性，但是只有deliveryStatus==2 这个属性才有）
    private WCShareWebItem share;        //	分享信息，brief,cover,
    
    
    /**
     * True only when a gift threshold is set and fullGift passes Constants.CHECK_VALID_STRING. For
     * example, a threshold of 0 gives false even when gift text exists.
     */
    public boolean has_FullGift(){
        return (fullGiftStepPrice>0&&Constants.CHECK_VALID_STRING(fullGift));
    }
    /**
     * Both the step and the markdown must be positive; a step of 100 with a markdown of 0 gives
     * false.
     */
    public boolean has_FullMinusPrice(){
        return (fullMarkDownStepPrice>0&&fullMarkDownPrice>0);
    }
    /**
     * Takes the discount from the nested shop, not from this order's own onlinePayMinusPrice, and
     * only for payType 2. A null shop gives false before getOnlinePayMinusPrice is called.
     */
    public boolean has_OnlinepayMinusPrice(){
        return (payType==2&&shop!=null&&shop.getOnlinePayMinusPrice()>0);
    }
    /**
     * Looks only at the discount stored on the order and ignores payType and shop, so it can
     * differ from has_OnlinepayMinusPrice. For example, payType 1 with onlinePayMinusPrice 5 is
     * true here but false there.
     */
    public boolean has_OnlinepayMinusPrice_OrderSelf(){
        return (onlinePayMinusPrice > 0);
    }
    /**
     * 是否扫码买买
     */
    public boolean isBuyDirectInShop(){
        // Only type 3 counts; types 1 and 2 from the type field's code list give false.
        return (type == 3);
    }
    
    public WCShareWebItem getShare() {
        return share;
    }
    public void setShare(WCShareWebItem share) {
        this.share = share;
    }
    public int getIdd() {
        return idd;
    }
    public void setIdd(int idd) {
        this.idd = idd;
    }
    public int getType() {
        return type;
    }
    /**
     * No range check is made; a value of 3 makes isBuyDirectInShop true.
     */
    public void setType(int type) {
        this.type = type;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public int getEvaluated() {
        return evaluated;
    }
    public void setEvaluated(int evaluated) {
        this.evaluated = evaluated;
    }
    public int getUserId() {
        return userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public WCUserItem getUser() {
        return user;
    }
    public void setUser(WCUserItem user) {
        this.user = user;
    }
    public int getShopId() {
        return shopId;
    }
    public void setShopId(int shopId) {
        this.shopId = shopId;
    }
    public WCShopItem getShop() {
        return shop;
    }
    /**
     * Replacing or clearing the shop changes what has_OnlinepayMinusPrice returns, since that
     * method reads the shop's discount on each call.
     */
    public void setShop(WCShopItem shop) {
        this.shop = shop;
    }
    public int getPayType() {
        return payType;
    }
    /**
     * has_OnlinepayMinusPrice depends on this value being exactly 2.
     */
    public void setPayType(int payType) {
        this.payType = payType;
    }
    public int getTrafficType() {
        return trafficType;
    }
    public void setTrafficType(int trafficType) {
        this.trafficType = trafficType;
    }
    public int getDeliveryType() {
        return deliveryType;
    }
    public void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
    }
    public int getDrawback() {
        return drawback;
    }
    public void setDrawback(int drawback) {
        this.drawback = drawback;
    }
    public int getDrawbackStatus() {
        return drawbackStatus;
    }
    public void setDrawbackStatus(int drawbackStatus) {
        this.drawbackStatus = drawbackStatus;
    }
    public int getDrawbackFee() {
        return drawbackFee;
    }
    public void setDrawbackFee(int drawbackFee) {
        this.drawbackFee = drawbackFee;
    }
    public String getOutTradeNo() {
        return outTradeNo;
    }
    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
    public int getTotalFee() {
        return totalFee;
    }
    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }
    public String getItemIdsAndCount() {
        return itemIdsAndCount;
    }
    public void setItemIdsAndCount(String itemIdsAndCount) {
        this.itemIdsAndCount = itemIdsAndCount;
    }
    public int getTotalCount() {
        return totalCount;
    }
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    public int getItemsTotalPrice() {
        return itemsTotalPrice;
    }
    public void setItemsTotalPrice(int itemsTotalPrice) {
        this.itemsTotalPrice = itemsTotalPrice;
    }
    public int getDeliveryPrice() {
        return deliveryPrice;
    }
    public void setDeliveryPrice(int deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }
    public int getOnlinePayMinusPrice() {
        return onlinePayMinusPrice;
    }
    /**
     * Only has_OnlinepayMinusPrice_OrderSelf reads this value; has_OnlinepayMinusPrice ignores it.
     */
    public void setOnlinePayMinusPrice(int onlinePayMinusPrice) {
        this.onlinePayMinusPrice = onlinePayMinusPrice;
    }
    public int getFullMarkDownPrice() {
        return fullMarkDownPrice;
    }
    public void setFullMarkDownPrice(int fullMarkDownPrice) {
        this.fullMarkDownPrice = fullMarkDownPrice;
    }
    public int getFullMarkDownStepPrice() {
        return fullMarkDownStepPrice;
    }
    public void setFullMarkDownStepPrice(int fullMarkDownStepPrice) {
        this.fullMarkDownStepPrice = fullMarkDownStepPrice;
    }
    public String getFullGift() {
        return fullGift;
    }
    /**
     * has_FullGift checks this text with Constants.CHECK_VALID_STRING, so setting the threshold
     * alone is not enough.
     */
    public void setFullGift(String fullGift) {
        this.fullGift = fullGift;
    }
    public int getFullGiftStepPrice() {
        return fullGiftStepPrice;
    }
    public void setFullGiftStepPrice(int fullGiftStepPrice) {
        this.fullGiftStepPrice = fullGiftStepPrice;
    }
    public String getNotes() {
        return notes;
    }
    public void setNotes(String notes) {
        this.notes = notes;
    }
    public int getAddressId() {
        return addressId;
    }
    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }
    public WCMyAddressItem getAddress() {
        return address;
    }
    public void setAddress(WCMyAddressItem address) {
        this.address = address;
    }
    public String getPickupAddress() {
        return pickupAddress;
    }
    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }
    public String getConsumeCode() {
        return consumeCode;
    }
    public void setConsumeCode(String consumeCode) {
        this.consumeCode = consumeCode;
    }
    public List<WCItemItem> getItems() {
        return items;
    }
    public void setItems(List<WCItemItem> items) {
        this.items = items;
    }
    public String getShopSendOutTime() {
        return shopSendOutTime;
    }
    public void setShopSendOutTime(String shopSendOutTime) {
        this.shopSendOutTime = shopSendOutTime;
    }
    public String getAddTime() {
        return addTime;
    }
    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }
    public int getDeliveryStatus() {
        return deliveryStatus;
    }
    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
    public int getDeliveryUserId() {
        return deliveryUserId;
    }
    public void setDeliveryUserId(int deliveryUserId) {
        this.deliveryUserId = deliveryUserId;
    }

}
