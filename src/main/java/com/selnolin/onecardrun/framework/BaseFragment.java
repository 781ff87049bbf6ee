/*
 * Fragment counterpart of BaseActivity. onCreateView builds the root with onCreateThisFragment,
 * then calls initViews and initData before returning it. The root is kept so setTitlePadding and
 * setRefresh search only this fragment's views, and the attached context is kept as an Activity.
 */
package com.selnolin.onecardrun.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.utils.SpUtils;

public abstract class BaseFragment extends Fragment {

    protected Activity context;
    public int index;
    private View root;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not an Activity.
        this.context = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = onCreateThisFragment(inflater, container);
        initViews(root);
        initData();
        return root;
    }

    public abstract View onCreateThisFragment(LayoutInflater inflater, ViewGroup container);

    public abstract void initViews(View root);

    public abstract void initData();

    public void setTitlePadding() {
        // Works only after onCreateView has set root, for example from initViews or initData;
        // earlier it throws NullPointerException.
        BaseActivity.padTitle(root.findViewById(R.id.rl_title));
    }

    public void setRefresh(RefreshListenerAdapter listener) {
        setRefresh(listener, false);
    }

    public void setRefresh(RefreshListenerAdapter listener, boolean loadMore) {
        BaseActivity.initRefresh(root.findViewById(R.id.refresh), listener, loadMore);
    }

    public String getToken() {
        // Reads the same "user_id" entry as BaseActivity.getToken.
        return SpUtils.getString(context, "user_id", "");
    }
}
