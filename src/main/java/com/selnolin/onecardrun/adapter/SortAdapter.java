/*
 * Backs an alphabetical city list in a ListView and uses the SectionIndexer methods to decide
 * which row shows a letter header. getView reuses rows through a ViewHolder stored in the view's
 * tag. It then compares the row's position with the first position of the row's section, and only
 * that first row shows the catalog TextView. updateListView and setData both swap the list
 * reference and refresh the view.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.City;

import java.util.List;

/**
 * City list where the first row of each section shows its letter header. Sections are the
 * character codes of the uppercased first char of firstN.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * May be null. getCount then returns 0, while the other methods that read the list would
     * throw.
     */
    private List<City> list = null;
    private Context mContext;

    public SortAdapter(Context mContext, List<City> list) {
        this.mContext = mContext;
        this.list = list;
    }

    public void updateListView(List<City> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_sort_, null);
            viewHolder.tvTitle = view
                    .findViewById(R.id.title);
            viewHolder.tvLetter = view
                    .findViewById(R.id.catalog);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 获取数据
        final City city = list.get(position);

        // Example with firstN values "A", "A", "B": row 1 has section 65, but
        // getPositionForSection(65) returns 0, so its header is hidden. Row 2 has section 66,
        // which first appears at 2, so its header shows. Headers group correctly only if the list
        // is sorted by firstN.
        int section = getSectionForPosition(position);

        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            // The header shows the whole firstN string, not only its first letter.
            viewHolder.tvLetter.setText(city.firstN);
        } else {
            // The header must be hidden explicitly, because a reused view may have shown one for
            // an earlier row.
            viewHolder.tvLetter.setVisibility(View.GONE);
        }

        viewHolder.tvTitle.setText(city.name);

        return view;

    }

    final static class ViewHolder {
        TextView tvLetter;
        TextView tvTitle;
    }

    /**
     * Returns the char code of the uppercased first char, so "A" and "a" give 65. An empty firstN
     * throws.
     */
    public int getSectionForPosition(int position) {
        return list.get(position).firstN.toUpperCase().charAt(0);
    }


    /**
     * Scans linearly from the start and returns the first index whose uppercased firstN begins
     * with that character code, or -1 if none does. Each getView call pays this scan.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).firstN.toUpperCase().charAt(0) == section) {
                return i;
            }

        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied.
        return null;
    }

    /**
     * Takes the first character after trimming and uppercases it. It returns that letter when it
     * is A to Z and "#" otherwise, so " beijing" gives "B" and "1st" gives "#". A blank string
     * throws from substring.
     */
    private String getAlpha(String str) {
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }

    }

    /**
     * Gives the same element as getItem, but already typed as City.
     */
    public City getCity(int position) {
        return list.get(position);
    }

    public void setData(List<City> data) {
        this.list = data;
        notifyDataSetChanged();
    }

}
