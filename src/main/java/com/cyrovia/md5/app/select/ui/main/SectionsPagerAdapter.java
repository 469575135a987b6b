/*
 * Supplies a view pager with pages taken from a caller-provided fragment list and tab titles from
 * a parallel title list. It also lets callers find the first file-browsing page among those
 * fragments.
 */
package com.cyrovia.md5.app.select.ui.main;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public final Context context;
    public List<Fragment> fragments;
    public List<String> titles;

    public SelectFileFragment defaultFragment;

    public SectionsPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
        this.titles = titles;
    }

    /**
     * Scans the fragments in list order and returns the first SelectFileFragment. When none is
     * present it falls back to defaultFragment, which stays null unless a caller assigns it.
     */
    public SelectFileFragment findSelectFileFragment() {
        for (Fragment fragment : fragments) {
            if(fragment instanceof SelectFileFragment) {
                return (SelectFileFragment) fragment;
            }
        }
        return defaultFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return fragments.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from the titles, so titles and fragments must have the same length.
        // A longer title list makes getItem throw IndexOutOfBoundsException for the extra
        // positions.
        return titles.size();
    }
}
