// Stand-in for the PSPDFKit PDF SDK (not to be had): the display settings picker, one row of
// choices for each shown item (scroll direction, page layout, page transition, theme). A choice
// made by the user is told to the listener; the set* methods only show the current choice.
package com.pspdfkit.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.settings.SettingsMenuItemType;
import com.pspdfkit.configuration.theming.ThemeMode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class SettingsModePicker extends LinearLayout {
    private final Map<SettingsMenuItemType, View> rows = new EnumMap<>(SettingsMenuItemType.class);
    private final Map<SettingsMenuItemType, RadioGroup> groups = new EnumMap<>(SettingsMenuItemType.class);
    private OnModeChangedListener listener;
    private boolean showing;

    public SettingsModePicker(Context context) {
        this(context, null);
    }

    public SettingsModePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        addRow(SettingsMenuItemType.SCROLL_DIRECTION, R.string.pspdf__scroll_direction,
                new int[]{R.string.pspdf__horizontal, R.string.pspdf__vertical},
                index -> listener.OnScrollDirectionChange(PageScrollDirection.values()[index]));
        addRow(SettingsMenuItemType.PAGE_LAYOUT, R.string.pspdf__page_layout,
                new int[]{R.string.pspdf__auto, R.string.pspdf__single, R.string.pspdf__double},
                index -> listener.OnPageLayoutChange(PageLayoutMode.values()[index]));
        addRow(SettingsMenuItemType.PAGE_TRANSITION, R.string.pspdf__page_transition,
                new int[]{R.string.pspdf__per_page, R.string.pspdf__continuous},
                index -> listener.OnScrollModeChange(PageScrollMode.values()[index]));
        addRow(SettingsMenuItemType.THEME, R.string.pspdf__theme,
                new int[]{R.string.pspdf__default, R.string.pspdf__night},
                index -> listener.OnThemeChange(ThemeMode.values()[index]));
    }

    /** Choice labels are in the order of the enum's values. */
    private void addRow(SettingsMenuItemType type, int title, int[] labels, Choice choice) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(Color.DKGRAY);
        row.addView(titleView);
        RadioGroup group = new RadioGroup(getContext());
        group.setOrientation(HORIZONTAL);
        for (int label : labels) {
            RadioButton button = new RadioButton(getContext());
            button.setId(View.generateViewId());
            button.setText(label);
            button.setTextColor(Color.BLACK);
            group.addView(button);
        }
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            int index = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
            if (!showing && listener != null && index >= 0) {
                choice.chosen(index);
            }
        });
        row.addView(group);
        addView(row);
        rows.put(type, row);
        groups.put(type, group);
    }

    public void setItemsVisibility(EnumSet<SettingsMenuItemType> items) {
        for (Map.Entry<SettingsMenuItemType, View> row : rows.entrySet()) {
            row.getValue().setVisibility(items.contains(row.getKey()) ? VISIBLE : GONE);
        }
    }

    public void setScrollMode(PageScrollDirection scrollDirection) {
        show(SettingsMenuItemType.SCROLL_DIRECTION, scrollDirection.ordinal());
    }

    public void setPageLayoutMode(PageLayoutMode layoutMode) {
        show(SettingsMenuItemType.PAGE_LAYOUT, layoutMode.ordinal());
    }

    public void setTransitionMode(PageScrollMode scrollMode) {
        show(SettingsMenuItemType.PAGE_TRANSITION, scrollMode.ordinal());
    }

    public void setThemeMode(ThemeMode themeMode) {
        show(SettingsMenuItemType.THEME, themeMode.ordinal());
    }

    private void show(SettingsMenuItemType type, int index) {
        RadioGroup group = groups.get(type);
        showing = true;
        group.check(group.getChildAt(index).getId());
        showing = false;
    }

    public void setOnModeChangedListener(OnModeChangedListener listener) {
        this.listener = listener;
    }

    private interface Choice {
        void chosen(int index);
    }

    public interface OnModeChangedListener {
        void OnThemeChange(ThemeMode themeMode);

        void OnScrollModeChange(PageScrollMode scrollMode);

        void OnScrollDirectionChange(PageScrollDirection scrollDirection);

        /**
         * No row here ever sends this call, unlike PSPDFKit's picker, which offers a screen
         * timeout choice.
         */
        void OnScreenTimeoutChange(long timeoutMillis);

        void OnPageLayoutChange(PageLayoutMode layoutMode);
    }
}
