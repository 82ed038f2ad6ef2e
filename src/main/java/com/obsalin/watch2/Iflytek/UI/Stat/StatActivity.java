/*
 * Hosts a two-page pager: the chat list fragment and the sports statistics fragment. The
 * activity's delete button is shown or hidden on request, and its clicks go to the single
 * registered DeleteClickListener. Both pages are built once in the pager adapter and kept alive
 * offscreen. setStatActive reaches the sports fragment by its fixed index 1. The tab strip is
 * hidden when the exercise function is not shown.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hbxwatchfeidian.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class StatActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Creates both fragments up front in a fixed order: position 0 is the chat list and position 1
     * the sports fragment. Titles are stored in the same order.
     */
    private class StatPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;
        private final List<String> titles;
        public StatPagerAdapter(FragmentManager fm) {
            super(fm);
            titles = new ArrayList();

            fragments = new ArrayList();
            fragments.add(new DeviceChatFragment());
            fragments.add(new SportsStatFragment());
            titles.add("使用详情");
            titles.add("运动统计");
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    public interface DeleteClickListener {
        void onDeleteClick();
    }

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private StatPagerAdapter pagerAdapter;
    private ImageView deleteButton;

    /**
     * Only one listener is kept, and each setClickListener call replaces the previous one.
     */
    private DeleteClickListener clickListener;
    public void setClickListener(DeleteClickListener listener){
        clickListener = listener;
    }

    private boolean statActive = false;


    protected void setStatActive(boolean active) {
        statActive = active;
        // The cast depends on the sports fragment staying at index 1, and pagerAdapter must
        // already be set by onCreate.
        SportsStatFragment sportsFragment = (SportsStatFragment) pagerAdapter.getItem(1);
        sportsFragment.setActive(active);
    }

    /**
     * The chat fragment calls this after each list refresh and when it becomes visible, so
     * deleteButton must already be found in onCreate.
     */
    public void setDeleteButtonVisible(boolean isVisible) {
        if(isVisible)
            deleteButton.setVisibility(View.VISIBLE);
        else
            deleteButton.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete_device_chat_msg:
                // Clicks that arrive before any listener is registered are ignored.
                if(clickListener != null)
                    clickListener.onDeleteClick();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_activity);

        setToolbarTitle(R.string.usage_stat);

        viewPager = (CustomViewPager) findViewById(R.id.vp_stat);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        deleteButton = (ImageView)findViewById(R.id.iv_delete_device_chat_msg);
        deleteButton.setOnClickListener(this);
        boolean hasSportStat = AppManager.getInstance().getFunctionConfig().isExerciseShown(this);
        if(!hasSportStat)
            tabLayout.setVisibility(View.GONE);
        pagerAdapter = new StatPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // A limit equal to the page count keeps both pages' fragments in memory, so neither page's
        // view is torn down while the other is shown.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        viewPager.setScrollEnabled(false);
        Log.d("test", "statActivity oncreate");
        tabLayout.setupWithViewPager(viewPager);
    }

}
