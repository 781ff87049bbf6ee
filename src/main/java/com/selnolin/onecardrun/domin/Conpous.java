/*
 * Holds string fields, a select flag and a type every construction must supply.
 */
package com.selnolin.onecardrun.domin;

public class Conpous {

    //isSelect ： true 可选	false 不可选
    public String price , id , useShopId , date , title , lazyPrice , img;
    public boolean isSelect;

    public int type = 0;

    public Conpous(int type) {
        this.type = type;
    }
}
