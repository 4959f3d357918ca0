package listeners;

import android.view.View;

import com.brarolix.xin.ui.LogFragment;
import com.brarolix.xin.util.BlockLog;

/**
 * The log's clear button: empties BlockLog (its total blocked count stays) and refreshes the list.
 */
public final class ClearLogListener implements View.OnClickListener {
    public final LogFragment fragment;

    public ClearLogListener(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        BlockLog.INSTANCE.clear();
        // Refresh after clearing, otherwise the list keeps showing entries BlockLog no longer
        // holds.
        fragment.refreshList();
    }
}
