package com.selnolin.onecardrun.domin;

/**
 * 首页公告
 */
public class AdBean {

    //is_qing ：1 不暗 0暗
    public String ad_logo , ad_link_id , ad_link_type , is_qing , content , title;
}
