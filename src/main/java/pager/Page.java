package pager;

import android.app.Fragment;

/**
 * One of MainActivity's pages: its index and the fragment that shows it.
 */
public class Page {
    public final int index;
    public final Fragment fragment;

    public Page(int index, Fragment fragment) {
        this.index = index;
        this.fragment = fragment;
    }
}
