/*
 * Plain holder of a name and an id, both strings.
 */
package com.selnolin.onecardrun.domin;

public class Area {

    public String name;
    public String id;
}
