/*
 * Dialog helpers. addPicker shows three linked NumberPickers for a three-level cascade and reports
 * the joined names and indices to the city listener. getDate shows a DatePickerDialog and reports
 * a Date to the date listener. Each constructor sets only one listener, so use the constructor
 * whose listener matches the method you call.
 */
package com.selnolin.onecardrun.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PickerUtils {

    public interface onBackSelectCityListener {
        void getSelectData(String selcity, int option1, int option2, int option3);
    }

    public interface onBackDateListener {
        void getDate(Date date);
    }

    private final Activity activity;
    private onBackSelectCityListener cityListener;
    private onBackDateListener dateListener;

    public PickerUtils(Activity activity, onBackSelectCityListener listener) {
        this.activity = activity;
        this.cityListener = listener;
    }

    public PickerUtils(Activity activity, onBackDateListener listener) {
        this.activity = activity;
        this.dateListener = listener;
    }

    /**
     * options2 is indexed by the first pick, and options3 by the first pick and then the second.
     * The activity argument, not the field, builds the views.
     */
    public void addPicker(Activity activity, String title, int titleColor, int okColor, int cancelColor,
                          List<String> options1, List<List<String>> options2, List<List<List<String>>> options3) {
        NumberPicker p1 = new NumberPicker(activity);
        NumberPicker p2 = new NumberPicker(activity);
        NumberPicker p3 = new NumberPicker(activity);
        LinearLayout layout = new LinearLayout(activity);
        for (NumberPicker p : new NumberPicker[]{p1, p2, p3}) {
            // Blocking descendant focus keeps the pickers' text from being edited, so values
            // change only by scrolling.
            p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            layout.addView(p, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // v holds the array each column currently shows, so the 确定 handler can map the three
        // indices back to strings.
        String[][] v = new String[3][];
        v[0] = setValues(p1, options1);
        // Refills the third column for the current first and second picks. If options3 has fewer
        // entries than the second column, the third column shows a single empty entry.
        Runnable areas = () -> {
            List<List<String>> list = options3.get(p1.getValue());
            v[2] = setValues(p3, p2.getValue() < list.size() ? list.get(p2.getValue()) : null);
        };
        // A new first pick invalidates both lower columns, so this refills the second column and
        // then the third; setValues resets each to index 0.
        Runnable cities = () -> {
            v[1] = setValues(p2, options2.get(p1.getValue()));
            areas.run();
        };
        // Fills the columns once before the change listeners are attached.
        cities.run();
        p1.setOnValueChangedListener((picker, oldVal, newVal) -> cities.run());
        p2.setOnValueChangedListener((picker, oldVal, newVal) -> areas.run());

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title);
        tvTitle.setTextColor(titleColor);
        tvTitle.setTextSize(17);
        tvTitle.setGravity(Gravity.CENTER);
        int pad = MyUtils.dip2px(activity, 12);
        tvTitle.setPadding(pad, pad, pad, pad);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(tvTitle)
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, which) -> {
                    int o1 = p1.getValue(), o2 = p2.getValue(), o3 = p3.getValue();
                    // An empty level contributes "", so first "A", second "B" and no third level
                    // give "AB" with indices 0, 0, 0.
                    cityListener.getSelectData(v[0][o1] + v[1][o2] + v[2][o3], o1, o2, o3);
                })
                .show();
        // getButton returns the buttons only after show(), which is why their colors are set here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(okColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
    }

    private static String[] setValues(NumberPicker picker, List<String> list) {
        // A null or empty list becomes one empty entry, so the max value below is 0 rather than
        // -1.
        String[] values = list == null || list.isEmpty() ? new String[]{""} : list.toArray(new String[0]);
        // Clearing the displayed values before changing the range keeps NumberPicker from indexing
        // the old array when the new range is larger.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(0);
        // The wheel stops at both ends instead of wrapping around.
        picker.setWrapSelectorWheel(false);
        return values;
    }

    public void getDate(String title) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar c = Calendar.getInstance();
            // Only the date is replaced; the time of day stays as the current time. month is
            // 0-based, as DatePicker supplies it.
            c.set(year, month, day);
            dateListener.getDate(c.getTime());
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        dialog.show();
    }
}
