package com.jaltaTix;

import android.widget.BaseAdapter;

/**
 * The type of Gallery_Fragment's listAdapter field, which its handler refreshes on message 1.
 */
public abstract class ListBaseAdapter extends BaseAdapter {
}
