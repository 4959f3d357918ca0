/*
 * Holds the log screen's clear button, filter chip group, list and count label for LogFragment and
 * its listeners.
 */
package databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Binding of fragment_log, built by LogFragment from the views it looks up.
 */
public final class FragmentLogBinding {
    public final MaterialButton btnClear;
    public final ChipGroup chipGroupFilter;
    public final RecyclerView recyclerLog;
    public final TextView tvLogCount;

    /**
     * The chips are reached through chipGroupFilter, whose checked ids LogFilterListener reads.
     */
    public FragmentLogBinding(LinearLayout root, MaterialButton btnClear, Chip chipAll, Chip chipAllowed, Chip chipBlocked,
            ChipGroup chipGroupFilter, RecyclerView recyclerLog, TextView tvLogCount) {
        this.btnClear = btnClear;
        this.chipGroupFilter = chipGroupFilter;
        this.recyclerLog = recyclerLog;
        this.tvLogCount = tvLogCount;
    }
}
