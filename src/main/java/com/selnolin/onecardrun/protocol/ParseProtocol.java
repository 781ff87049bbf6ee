/*
 * Converts JSON from server responses into the app's domain objects: ads, goods, stores, coupons,
 * regions, addresses, orders, categories, cart contents, messages, reviews and service menus. Each
 * static method takes a JSONObject or JSONArray, walks it by index, builds one new object per
 * element and copies fields across with the opt getters, so a missing scalar key becomes an empty
 * string, 0 or false rather than an error. Nested arrays and array elements are read with
 * getJSONArray and getJSONObject, which throw JSONException when the key is absent or the value
 * has the wrong type. That exception propagates to the caller and no partial list is returned. The
 * methods keep no shared state, so they can be called in any order.
 */
package com.selnolin.onecardrun.protocol;

import android.text.TextUtils;

import com.selnolin.onecardrun.domin.AdBean;
import com.selnolin.onecardrun.domin.Address;
import com.selnolin.onecardrun.domin.Area;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.domin.City;
import com.selnolin.onecardrun.domin.Conpous;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.domin.Message;
import com.selnolin.onecardrun.domin.OrderItem;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.domin.Province;
import com.selnolin.onecardrun.domin.Recommend;
import com.selnolin.onecardrun.domin.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析各种类型数据帮助类
 */
public class ParseProtocol
{
    /**
     * Reads the required "sliders" array and maps each element to an AdBean. A response without
     * "sliders" throws instead of yielding an empty list. An empty array yields an empty list.
     */
    public static List<AdBean> parseAd(JSONObject json) throws JSONException
    {
        List<AdBean> list = new ArrayList<AdBean>();
        JSONArray adArray = json.getJSONArray("sliders");

        for (int i = 0; i < adArray.length(); i++)
        {
            // getJSONObject throws if an element is not an object, so one malformed slider aborts
            // the whole parse.
            JSONObject adJson = adArray.getJSONObject(i);
            AdBean adBean = new AdBean();
            adBean.ad_logo = adJson.optString("sliderImg");
            // The link target id and jump type are kept as strings exactly as sent. A missing key
            // gives "" rather than null.
            adBean.ad_link_id = adJson.optString("moduleId");
            adBean.title = adJson.optString("sliderTitle");
            adBean.ad_link_type = adJson.optString("jumpType");
            adBean.content = adJson.optString("content");

            list.add(adBean);
        }

        return list;
    }

    /**
     * Maps flash-sale entries, whose keys carry a "Q_" prefix, to GoodsItem. The id, title, price
     * and logo fields match the other goods parsers, so the same item type can be displayed
     * regardless of source.
     */
    public static List<GoodsItem> parsePanicGoods(JSONArray panicGoodsArray) throws JSONException
    {
        List<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        for (int i = 0; i < panicGoodsArray.length(); i++)
        {
            JSONObject panicGoodsJson = panicGoodsArray.getJSONObject(i);
            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = panicGoodsJson.optString("Q_id");
            goodsItem.title = panicGoodsJson.optString("Q_title");
            goodsItem.price = panicGoodsJson.optString("Q_price");
            // endTime and nowTime use optLong, so a missing or non-numeric value becomes 0, not an
            // exception. A numeric string such as "1700" is still read as the number.
            goodsItem.endTime = panicGoodsJson.optLong("Q_endtime");
            // The current time is read from each element, next to its end time, rather than from
            // the device.
            goodsItem.nowTime = panicGoodsJson.optLong("Nowtime");
            goodsItem.logo = panicGoodsJson.optString("Q_logo");
            goodsItem.Q_count = panicGoodsJson.optString("Q_count");
            goodsItem.Q_pid = panicGoodsJson.optString("Q_pid");

            goodsList.add(goodsItem);
        }

        return goodsList;
    }

    /**
     * Reads the "Pro_" keyed product format. Only id, title, price and logo are filled; sold,
     * counts and times keep the GoodsItem defaults.
     */
    public static List<GoodsItem> parseHalfPriceGoods(JSONArray halfPriceGoodsArray) throws JSONException
    {
        List<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        for (int i = 0; i < halfPriceGoodsArray.length(); i++)
        {
            JSONObject halfPriceGoodsJson = halfPriceGoodsArray.getJSONObject(i);
            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = halfPriceGoodsJson.optString("Pro_ID");
            goodsItem.title = halfPriceGoodsJson.optString("Pro_Title");
            // The displayed price is taken from "Pro_newPrice".
            goodsItem.price = halfPriceGoodsJson.optString("Pro_newPrice");
            goodsItem.logo = halfPriceGoodsJson.optString("Pro_logo");
            goodsList.add(goodsItem);
        }

        return goodsList;
    }

    /**
     * Same mapping as parseHalfPriceGoods plus the "sold" field. Both methods must be kept in step
     * if the "Pro_" key names change.
     */
    public static List<GoodsItem> parseNormalGoods(JSONArray normalGoodsArray) throws JSONException
    {
        List<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        for (int i = 0; i < normalGoodsArray.length(); i++)
        {
            JSONObject normalGoodsJson = normalGoodsArray.getJSONObject(i);
            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = normalGoodsJson.optString("Pro_ID");
            goodsItem.title = normalGoodsJson.optString("Pro_Title");
            goodsItem.price = normalGoodsJson.optString("Pro_newPrice");
            goodsItem.logo = normalGoodsJson.optString("Pro_logo");
            goodsItem.sold = normalGoodsJson.optString("sold");
            goodsList.add(goodsItem);
        }

        return goodsList;
    }

    /**
     * Maps product entries used in listings and favourites. A product can be identified by either
     * "productId" or "targetId".
     */
    public static List<GoodsItem> parseGoods(JSONArray goodsArray) throws JSONException
    {
        List<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        for (int i = 0; i < goodsArray.length(); i++)
        {
            JSONObject goodsJson = goodsArray.getJSONObject(i);

            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = goodsJson.optString("productId");
            // TextUtils.isEmpty covers both a missing key and an empty value, since optString
            // returns "" when the key is absent. Example: {"targetId":"42"} gives id "42", and
            // {"productId":"7","targetId":"42"} gives id "7".
            if(TextUtils.isEmpty(goodsItem.id)) {
                goodsItem.id = goodsJson.optString("targetId");
            }
            goodsItem.logo = goodsJson.optString("url");
            goodsItem.title = goodsJson.optString("productName");
            goodsItem.price = goodsJson.optString("price");
            // oldPrice and shopPrice are both filled from "shopPrice", so they always hold the
            // same text.
            goodsItem.oldPrice = goodsJson.optString("shopPrice");
            goodsItem.saleCount = goodsJson.optString("monthSales");

            goodsItem.shopName = goodsJson.optString("shopName");
            goodsItem.shopPrice = goodsJson.optString("shopPrice");
            goodsItem.distance = goodsJson.optString("distance");

            goodsList.add(goodsItem);
        }

        return goodsList;
    }

    /**
     * Maps favourite shops into GoodsItem rather than Store, so shop entries can share lists with
     * goods entries. The shop id comes from "targetId" and the name goes into title.
     */
    public static List<GoodsItem> parseCollectStore(JSONArray goodsArray) throws JSONException
    {
        List<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        for (int i = 0; i < goodsArray.length(); i++)
        {
            JSONObject goodsJson = goodsArray.getJSONObject(i);

            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = goodsJson.optString("targetId");
            goodsItem.logo = goodsJson.optString("url");
            goodsItem.title = goodsJson.optString("shopName");
            // details joins the two fields with " | ". Example: district "Xuhui" and shopType
            // "Snacks" give "Xuhui | Snacks". If both keys are missing the result is " | ", never
            // an empty string.
            goodsItem.details = goodsJson.optString("district") + " | " + goodsJson.optString("shopType");
            goodsItem.distance = goodsJson.optString("distance");

            goodsList.add(goodsItem);
        }

        return goodsList;
    }

    /**
     * Parses coupons whose id is "couponSendId". This method and parseConpous2 differ only in the
     * id key.
     */
    public static List<Conpous> parseConpous(JSONArray conpousArray) throws JSONException
    {
        List<Conpous> conpousList = new ArrayList<Conpous>();

        for (int i = 0; i < conpousArray.length(); i++)
        {
            JSONObject conpouseJson = conpousArray.getJSONObject(i);

            // The server's useType is shifted down by one before reaching the constructor.
            // Example: useType 1 gives 0 and useType 2 gives 1. A missing useType gives optInt 0,
            // so the type becomes -1.
            Conpous conpous = new Conpous(conpouseJson.optInt("useType") - 1);
            conpous.id = conpouseJson.optString("couponSendId");
            conpous.lazyPrice = conpouseJson.optString("fulMoney");
            // isSelect is true only when "hasGet" reads exactly "1". A number 1 becomes "1"
            // through optString, while true, "yes" or a missing key give false.
            conpous.isSelect = conpouseJson.optString("hasGet").equals("1");
            conpous.img = conpouseJson.optString("icon");
            conpous.price = conpouseJson.optString("money");
            conpous.title = conpouseJson.optString("name");
            conpous.useShopId = conpouseJson.optString("useShopId");
            conpous.date = conpouseJson.optString("validTime");
            // type is assigned the same shifted value that was passed to the constructor. Both
            // places must change together if the offset changes.
            conpous.type = conpouseJson.optInt("useType")-1;

            conpousList.add(conpous);
        }

        return conpousList;
    }

    /**
     * Same mapping as parseConpous, but the id is read from "couponId".
     */
    public static List<Conpous> parseConpous2(JSONArray conpousArray) throws JSONException
    {
        List<Conpous> conpousList = new ArrayList<Conpous>();

        for (int i = 0; i < conpousArray.length(); i++)
        {
            JSONObject conpouseJson = conpousArray.getJSONObject(i);

            Conpous conpous = new Conpous(conpouseJson.optInt("useType") - 1);
            conpous.id = conpouseJson.optString("couponId");
            conpous.lazyPrice = conpouseJson.optString("fulMoney");
            conpous.isSelect = conpouseJson.optString("hasGet").equals("1");
            conpous.img = conpouseJson.optString("icon");
            conpous.price = conpouseJson.optString("money");
            conpous.title = conpouseJson.optString("name");
            conpous.useShopId = conpouseJson.optString("useShopId");
            conpous.date = conpouseJson.optString("validTime");
            conpous.type = conpouseJson.optInt("useType")-1;

            conpousList.add(conpous);
        }

        return conpousList;
    }

    /**
     * Maps flat lists of ordered products. Each item keeps its own "orderId" and "orderProductId",
     * so it can be traced back to its order line without a parent OrderItem.
     */
    public static List<GoodsItem> parseOrderGoods(JSONArray orderGoodsArray) throws JSONException
    {
        List<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        for (int i = 0; i < orderGoodsArray.length(); i++)
        {
            JSONObject goodsJson = orderGoodsArray.getJSONObject(i);

            GoodsItem goodsItem = new GoodsItem();
            goodsItem.id = goodsJson.optString("productId");
            goodsItem.oid = goodsJson.optString("orderId");
            goodsItem.title = goodsJson.optString("productName");
            goodsItem.logo = goodsJson.optString("smallUrl");
            goodsItem.price = goodsJson.optString("price");
            // The bought quantity is stored as a string in saleCount here. The order parsers below
            // instead put it in the int field count.
            goodsItem.saleCount = goodsJson.optString("buyNumber");
            // isEvaluate goes through optBoolean here, which accepts true or the string "true".
            // The order parsers treat the same key as the string "1".
            goodsItem.isRec = goodsJson.optBoolean("isEvaluate");
            goodsItem.ogid = goodsJson.optString("orderProductId");

            goodsList.add(goodsItem);
        }

        return goodsList;
    }

    /**
     * Returns exactly three store lists in a fixed order: index 0 from "recommends", index 1 from
     * "trends", index 2 from "discounts". Callers read them by position. All three arrays are
     * fetched before any is parsed, so a missing one throws before any store is built.
     */
    public static List<List<Store>> parseFirstViewGoods(JSONObject json) throws JSONException
    {
        List<List<Store>> firstViewStores = new ArrayList<List<Store>>();

        JSONArray goodsArray1 = json.getJSONArray("recommends");
        JSONArray goodsArray2 = json.getJSONArray("trends");
        JSONArray goodsArray3 = json.getJSONArray("discounts");

        firstViewStores.add(getStoreItemList(goodsArray1));
        firstViewStores.add(getStoreItemList(goodsArray2));
        firstViewStores.add(getStoreItemList(goodsArray3));

        return firstViewStores;
    }

    /**
     * Maps shop summaries to Store. The id comes from "shopId" into the id field; the cart parser
     * instead fills storeId.
     */
    public static List<Store> getStoreItemList(JSONArray array) throws JSONException
    {
        List<Store> storeList = new ArrayList<>();

        for (int k = 0; k < array.length(); k++)
        {
            JSONObject goodsJson = array.getJSONObject(k);
            Store store = new Store();
            store.img = goodsJson.optString("url");
            store.storeName = goodsJson.optString("shopName");
            store.district = goodsJson.optString("district");
            store.shopType = goodsJson.optString("shopType");
            store.saleCount = goodsJson.optString("monthSales");
            store.notice = goodsJson.optString("notice");
            store.score = goodsJson.optString("score");
            store.distance = goodsJson.optString("distance");
            store.id = goodsJson.optString("shopId");
            storeList.add(store);
        }

        return storeList;
    }

    /**
     * Builds a three-level region tree: provinces hold cities, cities hold areas. All three levels
     * use the same "areaId"/"areaName" keys. Every province and every city must have a "children"
     * array, even an empty one, or getJSONArray throws and the whole tree is lost. Areas are
     * leaves and are not asked for children.
     */
    public static List<Province> parseProvinceList(JSONArray areaArray) throws JSONException
    {
        List<Province> provinceList = new ArrayList<Province>();

        for (int i = 0; i < areaArray.length(); i++)
        {
            JSONObject province = areaArray.getJSONObject(i);
            Province tempProvince = new Province();
            tempProvince.name = province.optString("areaName");
            tempProvince.id = province.optString("areaId");

            JSONArray cityArray = province.getJSONArray("children");
            // Each list is created before its loop, so a node with an empty "children" array gets
            // an empty list, not null.
            tempProvince.cityList = new ArrayList<City>();

            for (int j = 0; j < cityArray.length(); j++)
            {
                JSONObject cityJson = cityArray.getJSONObject(j);
                City tempCity = new City();
                tempCity.name = cityJson.optString("areaName");
                tempCity.id = cityJson.optString("areaId");
                tempCity.areaList = new ArrayList<Area>();

                JSONArray areas = cityJson.getJSONArray("children");
                for (int k = 0; k < areas.length(); k++)
                {
                    JSONObject areaJson = areas.getJSONObject(k);
                    Area tempArea = new Area();
                    tempArea.id = areaJson.optString("areaId");
                    tempArea.name = areaJson.optString("areaName");
                    tempCity.areaList.add(tempArea);
                }
                tempProvince.cityList.add(tempCity);
            }
            provinceList.add(tempProvince);
        }
        return provinceList;
    }

    /**
     * Maps saved addresses. "addressArea" is stored as one string in ssx, while the province, city
     * and area ids are kept separately in pid, cid and areaid.
     */
    public static List<Address> parseAddressList(JSONArray addressArray) throws JSONException
    {
        List<Address> addressList = new ArrayList<Address>();

        for (int i = 0; i < addressArray.length(); i++)
        {
            JSONObject addressJson = addressArray.getJSONObject(i);

            Address address = new Address();
            address.id = addressJson.optString("addressId");
            address.person = addressJson.optString("userName");
            address.tel = addressJson.optString("mobile");
            address.address = addressJson.optString("addressInfo");
            address.ssx = addressJson.optString("addressArea");
            address.pid = addressJson.optString("pid");
            address.cid = addressJson.optString("cid");
            address.areaid = addressJson.optString("areaid");
            // Only a "defAddress" that reads "1" marks the default address. No check stops several
            // entries from being marked, so one element's flag does not reset another's.
            address.isDefault = addressJson.optString("defAddress").equals("1");
            addressList.add(address);
        }

        return addressList;
    }

    /**
     * Reads a single address object that uses different keys ("aid", "name", "phone", "address")
     * from the list format. It fills only id, person, tel and address; ssx, the region ids and
     * isDefault are not set here.
     */
    public static Address parseDefAddress(JSONObject addressJson) throws JSONException
    {
        Address address = new Address();
        address.id = addressJson.optString("aid");
        address.person = addressJson.optString("name");
        address.tel = addressJson.optString("phone");
        address.address = addressJson.optString("address");

        return address;
    }

    /**
     * Builds each order with its products nested inside. Every order must contain a "productList"
     * array, or getJSONArray throws for the whole list.
     */
    public static List<OrderItem> parseOrder(JSONArray dataArray) throws JSONException
    {
        List<OrderItem> orderList = new ArrayList<OrderItem>();

        for (int i = 0; i < dataArray.length(); i++)
        {
            JSONObject orderJson = dataArray.getJSONObject(i);

            OrderItem order = new OrderItem();
            order.O_order_id = orderJson.optString("orderId");
            order.O_order_num = orderJson.optString("orderNo");
            order.O_status = orderJson.optString("orderStatus");
            order.shopId = orderJson.optString("shopId");
            order.shopName = orderJson.optString("shopName");
            order.O_money = orderJson.optString("amount");
            order.refundReason = orderJson.optString("refundReason");
            // Order-level isEvaluate uses optBoolean, while the product-level flag below compares
            // the string with "1". The two read the same key name under different conventions.
            order.isRec = orderJson.optBoolean("isEvaluate");

            order.orderGoods = new ArrayList<GoodsItem>();
            JSONArray goodsArray = orderJson.getJSONArray("productList");

            for (int j = 0; j < goodsArray.length(); j++)
            {
                JSONObject goodsJson = goodsArray.getJSONObject(j);

                GoodsItem goodsItem = new GoodsItem();
                goodsItem.id = goodsJson.optString("gid");
                // Products take their order id from the parent order, not from their own JSON.
                goodsItem.oid = order.O_order_id;
                goodsItem.orderProductId = goodsJson.optString("orderProductId");
                goodsItem.title = goodsJson.optString("productName");
                // The product image here comes from "url"; parseOrderDetails reads "smallUrl"
                // instead.
                goodsItem.logo = goodsJson.optString("url");
                goodsItem.price = goodsJson.optString("price");
                goodsItem.count = goodsJson.optInt("buyNumber");
                // allCount adds up the quantities of all products in the order. Example: products
                // with buyNumber 2 and 3 add 5. A missing or non-numeric buyNumber adds 0.
                order.allCount += goodsItem.count;
                goodsItem.isRec = goodsJson.optString("isEvaluate").equals("1");
                order.orderGoods.add(goodsItem);
            }

            orderList.add(order);
        }
        return orderList;
    }

    /**
     * Parses one order's detail view. It reads more timing and payment fields than parseOrder and
     * tolerates a missing product list.
     */
    public static OrderItem parseOrderDetails(JSONObject orderJson) throws JSONException
    {
        OrderItem order = new OrderItem();

        order.O_order_id = orderJson.optString("orderId");
        order.O_order_num = orderJson.optString("orderNo");
        order.O_status = orderJson.optString("orderStatus");
        order.O_money = orderJson.optString("amount");
        // O_money holds "amount" and O_money2 holds "totalAmount", both kept as strings exactly as
        // sent.
        order.O_money2 = orderJson.optString("totalAmount");
        order.couponAmount = orderJson.optString("couponAmount");

        order.O_pay_way = orderJson.optString("payTypeText");
        order.O_add_time = orderJson.optString("createTime");
        order.O_pay_time = orderJson.optString("payTime");
        order.remark = orderJson.optString("remark");

        order.O_fahuo_time = orderJson.optString("sendTime");
        order.O_real_shouhuo_time = orderJson.optString("confirmTime");
        // O_cancel_time is filled from "finishTime".
        order.O_cancel_time = orderJson.optString("finishTime");
        order.shstart_time = orderJson.optString("shstart_time");// 开始配送时间
        order.shend_time = orderJson.optString("shend_time");// 配送结束时间
        order.shopName = orderJson.optString("shopName");
        order.img = orderJson.optString("url");
        order.shopId = orderJson.optString("shopId");
        order.refundReason = orderJson.optString("refundReason");

        // orderGoods is created before the check below, so a detail without products still has an
        // empty, non-null list.
        order.orderGoods = new ArrayList<GoodsItem>();

        // optString returns "" for a missing key, so the products are parsed only when
        // "productList" is present and not empty. A value that exists but is not an array still
        // reaches getJSONArray and throws.
        if (!TextUtils.isEmpty(orderJson.optString("productList")))
        {
            JSONArray goodsArray = orderJson.getJSONArray("productList");

            for (int i = 0; i < goodsArray.length(); i++)
            {
                JSONObject goodsJson = goodsArray.getJSONObject(i);

                GoodsItem goodsItem = new GoodsItem();
                goodsItem.id = goodsJson.optString("gid");
                goodsItem.oid = order.O_order_id;
                goodsItem.orderProductId = goodsJson.optString("orderProductId");
                goodsItem.title = goodsJson.optString("productName");
                goodsItem.logo = goodsJson.optString("smallUrl");
                goodsItem.price = goodsJson.optString("price");
                goodsItem.count = goodsJson.optInt("buyNumber");
                // The quantity total is built the same way as in parseOrder. Example: three lines
                // with buyNumber 1 add 3.
                order.allCount += goodsItem.count;
                goodsItem.isRec = goodsJson.optString("isEvaluate").equals("1");
                order.orderGoods.add(goodsItem);
            }
        }
        return order;
    }

    /**
     * Maps category entries from the "tid"/"tname" keys, using the no-argument Cate constructor.
     */
    public static List<Cate> parseCate(JSONArray cateArray) throws JSONException
    {
        List<Cate> cateList = new ArrayList<Cate>();

        for (int i = 0; i < cateArray.length(); i++)
        {
            JSONObject cateItemJson = cateArray.getJSONObject(i);

            Cate cate = new Cate();
            cate.id = cateItemJson.optString("tid");
            cate.name = cateItemJson.optString("tname");
            cateList.add(cate);
        }

        return cateList;
    }

    /**
     * Parses one goods detail page with its image gallery and specification options. Both
     * "imageList" and "cmList" are required arrays, and a missing one throws.
     */
    public static GoodsItem parseGoodsDetail(JSONObject json) throws JSONException
    {
        GoodsItem goodsItem = new GoodsItem();
        goodsItem.id = json.optString("gid");
        goodsItem.title = json.optString("gname");
        goodsItem.price = json.optString("gprice");
        goodsItem.saleCount = json.optString("salecount");
        goodsItem.details = json.optString("details");
        goodsItem.scnum = json.optString("scnum");
        // iscollect is kept as the raw string from "iscol", not turned into a boolean.
        goodsItem.iscollect = json.optString("iscol");

        JSONArray imgArray = json.getJSONArray("imageList");
        goodsItem.imgs = new ArrayList<String>();
        for (int i = 0; i < imgArray.length(); i++)
        {
            JSONObject imgItemJson = imgArray.getJSONObject(i);
            // Only the "image" string of each gallery entry is kept, in the order the array gives.
            goodsItem.imgs.add(imgItemJson.optString("image"));
        }

        JSONArray cateArray = json.getJSONArray("cmList");
        goodsItem.cateList = new ArrayList<Cate>();

        for (int i = 0; i < cateArray.length(); i++)
        {
            JSONObject cateItemJson = cateArray.getJSONObject(i);

            // Each specification entry becomes a Cate built from "attrid" and "spec", with its own
            // price and image.
            Cate cate = new Cate(cateItemJson.optString("attrid"), cateItemJson.optString("spec"));
            cate.price = cateItemJson.optString("price");
            cate.image = cateItemJson.optString("image");
            // The first specification starts selected, so a page with at least one option always
            // has a default choice. An empty "cmList" leaves nothing selected.
            if (i == 0) cate.checked = true;
            goodsItem.cateList.add(cate);
        }
        return goodsItem;
    }

    /**
     * Groups cart lines by shop. Each element is one shop with a required "cartList" array of
     * lines; the shop id goes into storeId, not id.
     */
    public static List<Store> parseCartsList(JSONArray storeArray) throws JSONException
    {
        List<Store> storeList = new ArrayList<Store>();

        for (int i = 0; i < storeArray.length(); i++)
        {
            JSONObject storeJson = storeArray.getJSONObject(i);

            Store store = new Store();
            store.storeName = storeJson.optString("shopName");
            store.storeId = storeJson.optString("shopId");

            JSONArray goodsArray = storeJson.getJSONArray("cartList");
            store.goods = new ArrayList<GoodsItem>();

            // The shop's flag starts true and is ANDed with each line below, so it ends true only
            // if every line is checked. Example: lines true, true give true, and true, false give
            // false. A shop with an empty cartList stays checked.
            store.isChecked = true;
            for (int j = 0; j < goodsArray.length(); j++)
            {
                JSONObject goodsJson = goodsArray.getJSONObject(j);

                GoodsItem goodsItem = new GoodsItem();
                goodsItem.id = goodsJson.optString("productId");
                goodsItem.carId = goodsJson.optString("cartId");
                // count is an int from "number"; a missing or non-numeric value gives 0.
                goodsItem.count = goodsJson.optInt("number");
                goodsItem.title = goodsJson.optString("productName");
                goodsItem.price = goodsJson.optString("price");
                goodsItem.logo = goodsJson.optString("url");
                goodsItem.isChecked = goodsJson.optBoolean("isChecked");
                store.isChecked &= goodsItem.isChecked;

                store.goods.add(goodsItem);
            }

            storeList.add(store);
        }

        return storeList;
    }

    /**
     * Maps general notification messages. The return type uses a wildcard, so callers can read
     * Message elements but cannot add to the list through this type.
     */
    public static List<? extends Message> parseMsgList(JSONArray msgArray) throws JSONException
    {
        List<Message> messageList = new ArrayList<Message>();

        for (int i = 0; i < msgArray.length(); i++)
        {
            JSONObject msgItemJson = msgArray.getJSONObject(i);
            Message msg = new Message();
            msg.id = msgItemJson.optString("msgId");
            msg.title = msgItemJson.optString("title");
            msg.date = msgItemJson.optString("createTime");
            // isRead goes through optBoolean here. parseOrderMsgList reads the same key by
            // comparing its string with "1".
            msg.read = msgItemJson.optBoolean("isRead");
            messageList.add(msg);
        }

        return messageList;
    }

    /**
     * Maps order notifications. These carry more than general messages: the related targetId, the
     * shop name and image, and the body text.
     */
    public static List<? extends Message> parseOrderMsgList(JSONArray msgArray) throws JSONException
    {
        List<Message> messageList = new ArrayList<Message>();

        for (int i = 0; i < msgArray.length(); i++)
        {
            JSONObject msgItemJson = msgArray.getJSONObject(i);
            Message msg = new Message();
            msg.id = msgItemJson.optString("msgId");
            msg.targetId = msgItemJson.optString("targetId");
            msg.title = msgItemJson.optString("title");
            msg.shopName = msgItemJson.optString("shopName");
            msg.smallUrl = msgItemJson.optString("url");
            msg.date = msgItemJson.optString("createTime");
            msg.content = msgItemJson.optString("content");
            // read is true only for the string form "1". A JSON true becomes "true" and gives
            // false.
            msg.read = msgItemJson.optString("isRead").equals("1");
            messageList.add(msg);
        }

        return messageList;
    }

    /**
     * Fills only id, title and date. The help entries use the keys "hid" and "time", so it cannot
     * share the message mapping above.
     */
    public static List<? extends Message> parseHelpList(JSONArray msgArray) throws JSONException
    {
        List<Message> messageList = new ArrayList<Message>();

        for (int i = 0; i < msgArray.length(); i++)
        {
            JSONObject msgItemJson = msgArray.getJSONObject(i);
            Message msg = new Message();
            msg.id = msgItemJson.optString("hid");
            msg.title = msgItemJson.optString("title");
            msg.date = msgItemJson.optString("time");

            messageList.add(msg);
        }

        return messageList;
    }

    /**
     * Maps reviews with their photo albums. Each review must carry an "album" array, even an empty
     * one, or getJSONArray throws.
     */
    public static Collection<? extends Recommend> parseRecommend(JSONArray dataArray) throws JSONException
    {
        List<Recommend> recommendList = new ArrayList<Recommend>();

        for (int i = 0; i < dataArray.length(); i++)
        {
            JSONObject recommendJson = dataArray.getJSONObject(i);

            Recommend recommend = new Recommend();
            recommend.ava = recommendJson.optString("avatar");
            recommend.nickname = recommendJson.optString("nickName");
            // optDouble returns NaN when "starLevel" is missing or not numeric, so any display or
            // maths on star must allow for NaN rather than 0.
            recommend.star = recommendJson.optDouble("starLevel");
            recommend.date = recommendJson.optString("time");
            recommend.content = recommendJson.optString("content");
            recommend.reply = recommendJson.optString("reply");

            JSONArray imgArray = recommendJson.getJSONArray("album");

            recommend.imgList = new ArrayList<String>();
            for (int j = 0; j < imgArray.length(); j++)
            {
                JSONObject imgJson = imgArray.getJSONObject(j);
                // Only the "url" of each album entry is kept, in the array's order.
                recommend.imgList.add(imgJson.optString("url"));
            }

            recommendList.add(recommend);
        }
        return recommendList;
    }

    /**
     * Maps service menu entries. isOpen uses optBoolean, so a missing key gives false and the
     * string "true" is accepted as true.
     */
    public static List<OrderMenu> parseService(JSONArray dataArray) throws JSONException
    {
        List<OrderMenu> orderMenus = new ArrayList<>();

        for (int i = 0; i < dataArray.length(); i++)
        {
            JSONObject serviceJson = dataArray.getJSONObject(i);

            OrderMenu serviceMenu = new OrderMenu();
            serviceMenu.title = serviceJson.optString("name");
            serviceMenu.img = serviceJson.optString("icon");
            serviceMenu.isOpen = serviceJson.optBoolean("isOpen");
            serviceMenu.content = serviceJson.optString("content");

            orderMenus.add(serviceMenu);
        }
        return orderMenus;
    }
}
