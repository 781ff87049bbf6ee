/*
 * Dialog result callback; Sure2DeleteDialog passes position 1 and no params.
 */
package com.selnolin.onecardrun.dialog;

public interface DialogCallback {
    void onCallBack(int position, Object... params);
}
