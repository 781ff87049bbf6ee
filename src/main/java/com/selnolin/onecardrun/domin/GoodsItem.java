package com.selnolin.onecardrun.domin;

import java.io.Serializable;
import java.util.List;

public class GoodsItem implements Serializable {
    public List<String> imgs;       //轮播图片
    public String title;        //商品标题
    public String saleCount;        //商品月销售量
    public String price;        //商品售价
    public String iscollect;        //是否被收藏
    public String details;      //详情
    public String left, right;

    /**
     * The value 0 is also the default, so an unset item reads as a goods-list item.
     */
    public int type;            //0属于商品列表 1属于搜索列表 2属于店铺商品列表
    public String shareTitle, shareContent, shareUrl, vidio;
    
    public String Q_count;      //奇迹币
    public String Q_pid;        //是否是奇迹价

    public String carId;        //购物车id
    /**
     * Starts at 1, so a new cart entry counts one unit until it is changed.
     */
    public int count = 1;       //购物车中数量
    /**
     * logo starts as "" and cid as "0", while the other string fields start as null.
     */
    public String logo = "";    //购物车中的logo

    public String cid = "0";       //所属店铺id
    public boolean isRec;

    public String id;            //商品id
    public String scnum;         //收藏人数
    public String shopName;     //店铺名称
    public String ogid;          //店铺id
    public String oid;         //内嵌的order id

    public List<Cate> cateList;
    public String selectCateId; //被选中的规格id
    public String selectCateName;//被选中的规格name
    public String oldPrice;      //原价
    public boolean isChecked; //是否被选中
    public String orderProductId; //订单中商品id


    public String shopPrice;    //店铺评分
    public String sold;     //已售
    public String distance;

    public String responseCount;        //排行榜数量
    /**
     * Both times stay 0 when they are never assigned.
     */
    public long nowTime;
    public long endTime;
}
