/*
 * Flat holder for one order's data: status, money, timestamp, shop, courier and refund strings,
 * its goods as GoodsItem entries, an item count and a recommendation flag.
 */
package com.selnolin.onecardrun.domin;

import java.util.List;

/**
 * 订单
 */
public class OrderItem {

    /**
     * ShopName here and shopName below are distinct fields, since Java names are case-sensitive.
     */
    public String O_status, O_status_show, O_money, O_add_time, O_tel, O_desc, ShopName,
            Tid, O_order_num, O_yuji_shouhuo_time, kdnum, ShioId, W_TuiKuan_Show ,refundReason;
    public String img, bid, shopId, O_order_id, O_real_shouhuo_time, couponAmount, O_pay_time, ju_tui_time,
            O_status_Tui, T_Shop_Allow_Time, T_addTime, T_Tui_type;
    public String user_CourierNum, user_CourierName, lognum, O_name, address;

    public String O_pay_way;        //支付方式 0 支付宝	1 微信支付	2 银联支付	3 汇款	4 其他
    public String O_youfei;
    public String O_fa_kdnum;       //发货物流单号
    public String GuanBi_time;      //关闭交流时间
    public String Api_kdname;       //配送方式
    public String O_fa_kdname;      //发货使用物流名
    public String shopName;         //店铺名
    public String O_fahuo_time;     //发货时间
    public String User_faHuo_Time;  //确认退货时间

    public String shstart_time;     //商家确认时间
    public String O_cancel_time;    //取消时间
    public String shend_time;       //配送完成时间
    public String remark;
    public String O_money2;         //客户支付费用

    public List<GoodsItem> orderGoods;
    /**
     * allCount is a plain int kept on its own; nothing here ties it to the size of orderGoods.
     */
    public int allCount;

    public boolean isRec;       //记录是否是推荐位置

}
