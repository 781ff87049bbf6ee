/*
 * Sorts cities by first letter, with the "#" group last, and by full pinyin within a group. For
 * "#" against "B" it returns 1, so "#" sorts after "B".
 */
package com.selnolin.onecardrun.utils.slider;

import com.selnolin.onecardrun.domin.City;

import java.util.Comparator;

public class PinyinComparator implements Comparator<City> {

    @Override
    public int compare(City o1, City o2) {
        if (o1.firstN.equals(o2.firstN)) {
            return o1.pinyin.compareTo(o2.pinyin);
        }
        if (o1.firstN.equals("#")) {
            return 1;
        }
        if (o2.firstN.equals("#")) {
            return -1;
        }
        return o1.firstN.compareTo(o2.firstN);
    }
}
