/*
 * Base for pagers whose pages are fragments tied to file sections; subclasses supply the section
 * at each position and a way to rebuild their pages.
 */
package com.novell.filr.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.novell.filr.android.service.FileSection;

public abstract class FilrPagerAdapter extends FragmentStatePagerAdapter {

    public FilrPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract void refreshPages();

    public abstract FileSection getLocationAt(int position);

    /**
     * Reports no pages, and getItem gives null, unless a subclass overrides both.
     */
    public int getCount() {
        return 0;
    }

    public Fragment getItem(int position) {
        return null;
    }

}
