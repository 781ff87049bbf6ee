package com.selnolin.onecardrun.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ListView;

import com.selnolin.onecardrun.adapter.StoreSortTypeAdapter;
import com.selnolin.onecardrun.domin.Cate;

import java.util.List;

/**
 * A drop-down list of Cates. The picked one is ticked, then the dialog closes and calls back with
 * (position, cate.name, cate.id). The list is shared with the owner, who may refill it.
 */
public class SortDialog extends BaseDialog {

    private DialogCallback callback;
    private List<Cate> list;
    private StoreSortTypeAdapter adapter;

    public SortDialog(Context context, DialogCallback callback, List<Cate> list) {
        super(context);
        this.callback = callback;
        this.list = list;
        dialog = initDialog(context);
    }

    @Override
    public Dialog initDialog(Context context) {
        ListView lv = new ListView(context);
        lv.setBackgroundColor(Color.WHITE);
        lv.setAdapter(adapter = new StoreSortTypeAdapter(context, list));
        lv.setOnItemClickListener((parent, view, position, id) -> {
            for (Cate c : list)
                c.checked = false;
            Cate cate = list.get(position);
            cate.checked = true;
            dismissDialog();
            callback.onCallBack(position, cate.name, cate.id);
        });
        return initMatchDialog(lv, context, Gravity.TOP, android.R.style.Animation_Dialog);
    }

    /** Shows the list yOffset pixels below the top of the window. */
    public void showDialog(int yOffset) {
        adapter.notifyDataSetChanged();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = yOffset;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }
}
