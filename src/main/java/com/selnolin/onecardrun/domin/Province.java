/*
 * Holds id, name, money string and the province's City list.
 */
package com.selnolin.onecardrun.domin;

import java.util.List;

/**
 * 省
 */
public class Province {

    public String id, name;
    public String money;    //如果有设置了配送费用，那就是配送费用，没设置就是首单优惠

    public List<City> cityList;
    
}
