/*
 * Base row holder; MyBaseAdapter sets convertView and stores the holder as the row's tag.
 */
package com.selnolin.onecardrun.framework;

import android.view.View;

public class BaseViewHolder {
    public View convertView;
}
