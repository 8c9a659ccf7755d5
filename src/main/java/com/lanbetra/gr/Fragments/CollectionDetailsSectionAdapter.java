/*
 * Feeds a ViewPager with ItemCollectionFragment pages, as many as the count set from outside, each
 * page told its position.
 */
package com.lanbetra.gr.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One ItemCollectionFragment a page; the fragment reads its "section" and asks the activity for
 * that product.
 */
public class CollectionDetailsSectionAdapter extends FragmentPagerAdapter {

    /**
     * Page count, 0 until setCount is called; because the pager reads getCount, a change should be
     * followed by notifyDataSetChanged.
     */
    private int count;

    public CollectionDetailsSectionAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public Fragment getItem(int i) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment for the position
        // yet, so each page is built once while it is kept.
        ItemCollectionFragment fragment = new ItemCollectionFragment();
        Bundle args = new Bundle();
        args.putInt("section", i);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
