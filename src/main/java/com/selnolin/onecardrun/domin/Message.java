/*
 * Serializable holder of a message's text fields and a read flag.
 */
package com.selnolin.onecardrun.domin;

import java.io.Serializable;

/**
 * 消息
 */
public class Message implements Serializable {

    public boolean read;
    public String id , title , content , shopName , targetId , date , img , smallUrl;
}
