// Stand-in for PagerBottomTabStrip (not served by any registry): only what this app calls.
package me.majiajie.pagerbottomtabstrip.listener;

public interface OnTabItemSelectListener {
    void onSelected(int index, Object tag);

    void onRepeatClick(int index, Object tag);
}
