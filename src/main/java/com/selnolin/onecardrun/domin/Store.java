/*
 * Serializable holder of a shop's strings, star count, collect and checked flags, and its
 * GoodsItem list.
 */
package com.selnolin.onecardrun.domin;

import java.io.Serializable;
import java.util.List;

public class Store implements Serializable {
    public String img;      // 商家图片
    public String storeName; //商家名字
    public String district; //配送区域
    public String score;        //综合评分
    /**
     * starCount is an int, while score stays a string.
     */
    public int starCount;        //星的数量
    public String collectionCount;     //被收藏数量
    public String ShopAllPrice;     //配送费用额
    public String shopYoufei;       //订单金额
    public String Shop_story;      //店铺故事
    public boolean isCollect;    //是否被收藏
    public String storeId;      //店铺的id

    public String notice;
    public String shopType;     //店铺服务说明
    public String ProCount;

    public boolean isChecked;   //是否被选中

    public List<GoodsItem> goods;
    public String saleCount;      //销量
    public String shopProPrice;      //评分
    /**
     * storeId and id are separate fields; code filling one does not set the other.
     */
    public String id;
    public String cid ;
    public String distance;      //距离

}
