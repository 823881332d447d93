/*
 * Callbacks through which a list reports clicks, check changes, long clicks and selection changes,
 * each naming the fragment and the item position.
 */
package com.example.videoplayer.e;

import android.support.v4.app.Fragment;

public interface SelectionListener {
    void onItemClick(Fragment fragment, int position);
    void onItemChecked(Fragment fragment, int position, boolean checked);
    void onItemLongClick(Fragment fragment, int position);
    void onItemSelected(Fragment fragment, int position, boolean selected);
}
