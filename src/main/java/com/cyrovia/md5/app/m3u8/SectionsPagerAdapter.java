/*
 * Supplies the four pages of M3U8Activity's pager, with titles taken from TAB_TITLES. Position 0
 * always returns one cached TaskFragment, positions 1 and 2 build new download-list fragments, and
 * every other position builds the local merge fragment.
 */
package com.cyrovia.md5.app.m3u8;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cyrovia.md0.R;

/**
 * A FragmentPagerAdapter that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Cached on the first getItem(0) so that the activity can reach the same instance later.
     */
    public TaskFragment taskFragment;

    /**
     * Its length sets getCount. getPageTitle indexes it directly, so a position at or beyond four
     * would throw.
     */
    @StringRes
    public static final int[] TAB_TITLES = new int[]{R.string.m3u8_tab_1, R.string.m3u8_tab_2,
            R.string.m3u8_tab_3, R.string.m3u8_tab_4};
    public final Context context;

    public SectionsPagerAdapter(Context c, FragmentManager fm) {
        super(fm);
        context = c;
    }

    /**
     * FragmentPagerAdapter calls this only when the page's fragment is not already in the manager.
     * New instances for positions 1 to 3 are therefore created only then.
     */
    @Override
    public Fragment getItem(int position) {
        // the task page is created once and reused
        if (position == 0) {
            if (taskFragment == null) {
                taskFragment = new TaskFragment();
            }
            return taskFragment;
        } else if (position == 1) {
            return DowningFragment.newInstance(1);
        } else if (position == 2) {
            return DownEndFragment.newInstance(2);
        }
        return LocalM3u8Fragment.newInstance();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are resolved from resources on each call through the stored context.
        return context.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }


}
