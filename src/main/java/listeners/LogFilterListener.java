/*
 * Runs on every change of chip selection and always ends in refreshList, so the list follows the
 * chips at once.
 */
package listeners;

import com.brarolix.xin.R;
import com.brarolix.xin.ui.LogFragment;
import com.google.android.material.chip.ChipGroup;

import java.util.List;

/**
 * The log's filter chips: sets LogFragment.filterMode (0 all, 1 blocked, 2 allowed) and refreshes.
 */
public final class LogFilterListener implements ChipGroup.OnCheckedStateChangeListener {
    public final LogFragment fragment;

    public LogFilterListener(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
        // The blocked chip is tested first, so it wins if both are checked; with no chip checked
        // the mode falls back to showing all.
        if (checkedIds.contains(R.id.chip_blocked)) {
            fragment.filterMode = 1;
        } else if (checkedIds.contains(R.id.chip_allowed)) {
            fragment.filterMode = 2;
        } else {
            fragment.filterMode = LogFragment.FILTER_ALL;
        }
        fragment.refreshList();
    }
}
