/*
 * Serializable holder of name, price, image, Id, count and a checked flag.
 */
package com.selnolin.onecardrun.domin;

import java.io.Serializable;

public class Simple implements Serializable {
    public String name;
    public String price;
    public boolean checked;
    public String image;
    public int count;
    public String Id;

}
