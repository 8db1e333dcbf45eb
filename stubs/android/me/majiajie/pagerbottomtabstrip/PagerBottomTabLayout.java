// Stand-in for PagerBottomTabStrip (not served by any registry): only what this app calls.
package me.majiajie.pagerbottomtabstrip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectListener;

/**
 * Bottom bar of equal tabs (icon over text). The selected tab is drawn in SELECTED_COLOR, the
 * others in the default colour. build() returns the layout itself as the controller.
 */
public class PagerBottomTabLayout extends LinearLayout {

    private static final int SELECTED_COLOR = 0xFF009688;

    private int defaultColor = 0xFF888888;
    private int selected;
    private OnTabItemSelectListener listener;

    public PagerBottomTabLayout(Context context) {
        this(context, null);
    }

    public PagerBottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Builder builder() {
        return new Builder();
    }

    public class Builder {
        private final List<Integer> icons = new ArrayList<Integer>();
        private final List<String> texts = new ArrayList<String>();

        public Builder addTabItem(int drawableRes, String text) {
            icons.add(drawableRes);
            texts.add(text);
            return this;
        }

        public Builder setDefaultColor(int color) {
            defaultColor = color;
            return this;
        }

        public PagerBottomTabLayout build() {
            buildTabs(icons, texts);
            return PagerBottomTabLayout.this;
        }
    }

    public void addTabItemClickListener(OnTabItemSelectListener listener) {
        this.listener = listener;
    }

    private void buildTabs(List<Integer> icons, List<String> texts) {
        removeAllViews();
        selected = 0;
        float density = getResources().getDisplayMetrics().density;
        int iconSize = (int) (24 * density);
        int padding = (int) (6 * density);
        for (int i = 0; i < icons.size(); i++) {
            final int index = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setTag(texts.get(i));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(icons.get(i));
            tab.addView(icon, new LayoutParams(iconSize, iconSize));
            TextView text = new TextView(getContext());
            text.setText(texts.get(i));
            text.setTextSize(12);
            tab.addView(text);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateColors();
    }

    private void onTabClick(int index) {
        Object tag = getChildAt(index).getTag();
        if (index == selected) {
            if (listener != null) {
                listener.onRepeatClick(index, tag);
            }
            return;
        }
        selected = index;
        updateColors();
        if (listener != null) {
            listener.onSelected(index, tag);
        }
    }

    private void updateColors() {
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) getChildAt(i);
            int color = i == selected ? SELECTED_COLOR : defaultColor;
            ((ImageView) tab.getChildAt(0)).setColorFilter(color);
            ((TextView) tab.getChildAt(1)).setTextColor(color);
        }
    }
}
