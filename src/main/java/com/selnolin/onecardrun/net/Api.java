/*
 * Builds the full address of each server endpoint the app calls from one configurable host. IP is
 * read from the onecardrun.ip system property, and ROOT_URL appends the /api/app prefix to it.
 * Each endpoint constant then appends its own path to ROOT_URL. The constants cover account, shop,
 * cart, order, payment and personal-centre calls. All values are computed once, when the class is
 * first initialised, so callers only ever read finished strings.
 */
package com.selnolin.onecardrun.net;

/**
 * 请求数据接口
 */

public class Api {
    /**
     * Read during class initialisation, so the onecardrun.ip property must be set before any code
     * first touches Api; setting it later has no effect. The value should hold scheme and host
     * with no trailing slash, because ROOT_URL appends /api/app directly and a value ending in a
     * slash yields a double slash. The field is public and not final, but reassigning it later
     * changes neither ROOT_URL nor any endpoint, since those strings were already concatenated.
     */
    public static String IP = System.getProperty("onecardrun.ip", "http://shop.example");
    /**
     * Static fields initialise in source order, so this line must stay below IP; Java rejects the
     * forward reference otherwise. Each endpoint below is a final copy taken at this moment. With
     * the property unset, login is the default host followed by /api/app/login/token. Because the
     * endpoints depend on a runtime property, they are not compile-time constants, so other
     * classes read them at run time instead of inlining them.
     */
    public static String ROOT_URL = IP + "/api/app";

    //注册
    public static final String registerAccount = ROOT_URL + "/login/registerAccount";
    //获取手机验证码
    public static final String getSmsCode = ROOT_URL + "/common/getSmsCode";
    //登陆
    public static final String login = ROOT_URL + "/login/token";


    //用户信息
    public static final String userInfo = ROOT_URL + "/user/mineInfo";
    //获取第三方信息
    public static final String get_phone = ROOT_URL + "/common/get_phone";
    //修改用户信息
    public static final String update = ROOT_URL + "/user/update";
    //修改个人资料
    public static final String updateMine = ROOT_URL + "/user/updateMine";
    //第三方登录绑定
    public static final String thirdBind = ROOT_URL + "/user/thirdBind";
    //绑定手机号
    public static final String bindMobile = ROOT_URL + "/user/bindMobile";
    //用户初始化
    public static final String userInit = ROOT_URL + "/user/userInit";
    //重置密码
    public static final String resetPwdBySmsCode = ROOT_URL + "/common/resetPwdBySmsCode";


    //app首页
    public static final String appindex = ROOT_URL + "/common/appindex";
    //优惠券列表
    public static final String coupon_list = ROOT_URL + "/common/coupon_list";
    //领取优惠券
    public static final String get_coupon = ROOT_URL + "/coupon/get_coupon";
    //城市列表
    public static final String allcity = ROOT_URL + "/common/allcity";
    //热门城市
    public static final String hot_tables = ROOT_URL + "/common/hot_tables";
    //更多分类
    public static final String more_types = ROOT_URL + "/common/more_types";
    //商品列表
    public static final String shop_list = ROOT_URL + "/common/shop_list";
    //排序列表
    public static final String sort_types = ROOT_URL + "/common/sort_types";
    //商圈列表
    public static final String get_districts = ROOT_URL + "/common/get_districts";
    //商店详情
    public static final String shop_info = ROOT_URL + "/common/shop_info";
    //添加收藏
    public static final String add_collect = ROOT_URL + "/collect/add_collect";
    //商品详情
    public static final String product_info = ROOT_URL + "/common/product_info";
    //店铺的商品列表
    public static final String shop_product_list = ROOT_URL + "/common/shop_product_list";
    //商品评论列表
    public static final String comment_list = ROOT_URL + "/common/comment_list";
    //添加购物车
    public static final String add_cart = ROOT_URL + "/cart/add_cart";
    //立即购买的商品信息
    public static final String product_by_now = ROOT_URL + "/cart/product_by_now";
    //购物车列表
    public static final String cart_list = ROOT_URL + "/cart/cart_list";
    //购物车删除
    public static final String cart_delete = ROOT_URL + "/cart/cart_delete";
    //购物车选中
    public static final String cart_update_checked = ROOT_URL + "/cart/cart_update_checked";
    //修改购物车数量
    public static final String cart_update_number = ROOT_URL + "/cart/cart_update_number";
    //生活服务分类
    public static final String life_page = ROOT_URL + "/common/life_page";
    //购物车商品列表
    public static final String get_cart_to_buy = ROOT_URL + "/order/get_cart_to_buy";
    //可用抵用劵列表
    public static final String can_use_coupons = ROOT_URL + "/coupon/can_use_coupons";
    //购物车下单
    public static final String add_order_from_cart = ROOT_URL + "/order/add_order_from_cart";
    //获取支付信息
    public static final String getOrderInfo = ROOT_URL + "/pay/getOrderInfo";
    //获取支付相关的
    public static final String config = ROOT_URL + "/pay/config";

    //订单(全部,待付款,待发货,,待收货,已收货,待审核)
    public static final String my_order_list = ROOT_URL + "/order/my_order_list";
    //订单取消
    public static final String order_cancel = ROOT_URL + "/order/order_cancel";
    //上传图片
    public static final String upload = ROOT_URL + "/common/upload";
    //删除订单
    public static final String order_delete = ROOT_URL + "/order/order_delete";
    //申请退款
    public static final String order_apply_refund = ROOT_URL + "/order/order_apply_refund";
    //订单详情
    public static final String order_detail = ROOT_URL + "/order/order_detail";
    //评价列表
    public static final String evaluate_product__list = ROOT_URL + "/order/evaluate_product__list";
    //添加评论
    public static final String add_comment = ROOT_URL + "/order/add_comment";

    //我的收藏
    public static final String my_collect_list = ROOT_URL + "/collect/my_collect_list";
    //我的优惠券
    public static final String my_coupons = ROOT_URL + "/coupon/my_coupons";
    //添加反馈
    public static final String add_feedback = ROOT_URL + "/mine/add_feedback";
    //消息系统
    public static final String message_page = ROOT_URL + "/mine/message_page";
    //消息详情列表
    public static final String message_list = ROOT_URL + "/mine/message_list";
    //我的地址列表
    public static final String my_address_list = ROOT_URL + "/mine/my_address_list";
    //所有地址三级联动
    public static final String get_all_area = ROOT_URL + "/common/get_all_area";
    //添加地址
    public static final String add_address = ROOT_URL + "/mine/add_address";
    //修改地址
    public static final String modify_address = ROOT_URL + "/mine/modify_address";
    //修改手机号码
    public static final String modify_mobile = ROOT_URL + "/mine/modify_mobile";
    //获取版本信息
    public static final String get_version = ROOT_URL + "/common/get_version";
    //获取最新协议
    public static final String get_agreement = ROOT_URL + "/common/get_agreement";
    //用户绑定状态
    public static final String account_bind_status = ROOT_URL + "/mine/account_bind_status";
    //删除地址
    public static final String del_address = ROOT_URL + "/mine/del_address";
    //消息详情
    public static final String message_detail = ROOT_URL + "/mine/message_detail";


}
