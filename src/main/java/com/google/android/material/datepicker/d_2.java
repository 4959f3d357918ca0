package com.google.android.material.datepicker;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Binding of fragment_log, built by LogFragment: b is btn_clear, f chip_group_filter, g
 * recycler_log and h tv_log_count.
 */
public final class d_2 {
    public final View b;
    public final View f;
    public final View g;
    public final View h;

    public d_2(LinearLayout root, MaterialButton btnClear, Chip chipAll, Chip chipAllowed, Chip chipBlocked,
            ChipGroup chipGroupFilter, RecyclerView recyclerLog, TextView tvLogCount) {
        this.b = btnClear;
        this.f = chipGroupFilter;
        this.g = recyclerLog;
        this.h = tvLogCount;
    }
}
