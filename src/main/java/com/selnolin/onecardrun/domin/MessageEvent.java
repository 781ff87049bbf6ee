/*
 * Carries one int type, which its sole constructor requires.
 */
package com.selnolin.onecardrun.domin;

public class MessageEvent {	  
	  
    public int type;

    public MessageEvent(int type) {
        this.type = type;
    }
}
