/*
 * Holds ava, nickname, date, content, reply, images and star value.
 */
package com.selnolin.onecardrun.domin;

import java.util.List;

public class Recommend {

    public String ava, nickname, date, content, reply;
    public List<String> imgList;
    public double star;
}
