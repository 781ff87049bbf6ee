package com.selnolin.onecardrun.domin;

import java.io.Serializable;

/**
 * 收货地址
 */

public class Address implements Serializable {

    /**
     * Every field is a String, so ids must be compared with equals, never with ==.
     */
    public String address , person, tel , ssx , id , cid , pid , areaid;
    /**
     * Defaults to false on a new instance.
     */
    public boolean isDefault;
}
