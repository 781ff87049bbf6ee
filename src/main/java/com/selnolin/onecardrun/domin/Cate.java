/*
 * Holds an option's name, id, price, image and checked flag.
 */
package com.selnolin.onecardrun.domin;

import java.io.Serializable;

/**
 * 规格
 */

public class Cate implements Serializable {

    public String name;
    public String id;
    public String price;
    public String image;    //商品图片
    public boolean checked;

    public Cate() {}

    /**
     * Argument order is id first, then name.
     */
    public Cate(String id, String name) {
        this.name = name;
        this.id = id;
    }
}
