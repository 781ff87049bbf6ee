/*
 * Holds title, image, content, id, count and an open flag; title optional at construction.
 */
package com.selnolin.onecardrun.domin;

/**
 * 订单
 */
public class OrderMenu {

    public boolean isOpen;
    public int count;
    public String title;
    public String img;
    public String content , id;

    public OrderMenu(String title) {
        this.title = title;
    }

    public OrderMenu() {
    }
}
