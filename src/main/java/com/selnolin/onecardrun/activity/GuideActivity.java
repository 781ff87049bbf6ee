/*
 * Shows a three-page swipeable image guide and leaves it for the main screen once the last page is
 * tapped. The pager adapter builds one full-size ImageView per drawable in imgs. A page-change
 * listener keeps the tv_timer counter in step with the visible page. Tapping the last page writes
 * a marker into the FIRSTOPEN_KEY_SP2 preferences, starts MainActivity and finishes, so the guide
 * leaves the back stack.
 */
package com.selnolin.onecardrun.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.utils.SpUtils;

public class GuideActivity extends BaseActivity {
    /**
     * Drawable ids shown in page order; the array length sets the pager's page count.
     */
    private int[] imgs = new int[]{
            R.mipmap.wel_1,
            R.mipmap.wel_2,
            R.mipmap.wel_3,
    };
    TextView tv_timer;
    /**
     * Step counter for next(); starting at -1 makes the first call land on image 0.
     */
    private int index = -1;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_guide);
    }

    @Override
    public void initViews() {
        tv_timer = (TextView) findViewById(R.id.tv_timer);

        ViewPager vp_content = (ViewPager) findViewById(R.id.vp_content);
        vp_content.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return imgs.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView iv = new ImageView(mActivity);
                // FIT_XY stretches each image to fill the page whatever its aspect ratio.
                iv.setScaleType(ScaleType.FIT_XY);
                iv.setImageResource(imgs[position]);
                container.addView(iv);

                iv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the first page advances to the second; tapping the middle page
                        // does nothing.
                        if (position == 0) {
                            vp_content.setCurrentItem(1);
                        } else if (position == 2) {
                            String uid = SpUtils.getString(mActivity, "user_id", "");
                            SharedPreferences sp = getSharedPreferences("FIRSTOPEN_KEY_SP2", Context.MODE_PRIVATE);
                            // commit writes synchronously, so the marker is stored before
                            // MainActivity starts.
                            sp.edit().putString("something", "1").commit();
                            Intent intent = new Intent(mActivity, MainActivity.class);
                            startActivity(intent);
                            // Finishing removes the guide, so pressing back in MainActivity does
                            // not return here.
                            finish();
                        }
                    }
                });
                return iv;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        vp_content.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so position 1 shows as 2/3.
                tv_timer.setText((position + 1) + "/3");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void initData() {

    }

    /**
     * Advances one image per call. On the fourth call index reaches 3, the marker is written, and
     * the user goes to LoginActivity when no user_id is stored, otherwise to MainActivity.
     */
    private void next() {
        index++;
        if (index >= imgs.length) {
            String uid = SpUtils.getString(mActivity, "user_id", "");
            SharedPreferences sp = getSharedPreferences("FIRSTOPEN_KEY_SP2", Context.MODE_PRIVATE);
            sp.edit().putString("something", "1").commit();
            if (TextUtils.isEmpty(uid)) {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mActivity, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

}
