/*
 * Holds a city's name, id, pinyin fields and nested Area list.
 */
package com.selnolin.onecardrun.domin;

import java.util.List;

public class City {

    public String name;
    public String id;
    public String pinyin , firstL , firstN;     //拼音 首字母 例如广州（guangzhou, g, 6）

    public List<Area> areaList;
}
