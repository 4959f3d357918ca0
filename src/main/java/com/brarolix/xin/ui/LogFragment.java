/*
 * Shows entries from BlockLog in a RecyclerView, optionally narrowed by filterMode. onCreateView
 * builds the view binding, and onViewCreated creates the LogAdapter and wires the clear button and
 * the filter chip group. Each onResume launches a LoadLogTask in the lifecycle scope. refreshList
 * reads BlockLog, filters by filterMode, submits the result to the adapter and writes the entry
 * count. binding is nulled in onDestroyView, and refreshList checks for that so it can be called
 * after the view is gone.
 */
package com.brarolix.xin.ui;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.brarolix.xin.R;
import com.brarolix.xin.util.BlockLog;
import com.brarolix.xin.util.LogEntry;

import androidx.viewbinding.ViewBindings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import databinding.FragmentLogBinding;

import app.ui.tasks.AddDomainAction;
import listeners.ClearLogListener;
import listeners.LogFilterListener;
import tasks.LoadLogTask;
import tasks.LogAdapter;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class LogFragment extends Fragment {
	/**
	 * Equals filterMode's default of 0, and refreshList leaves the list unfiltered for every mode
	 * other than 1 and 2.
	 */
	public static final int FILTER_ALL = 0;
	/**
	 * Non-null only between onCreateView and onDestroyView.
	 */
	public FragmentLogBinding binding;
	/**
	 * Assigned in onViewCreated, and any read before that throws
	 * UninitializedPropertyAccessException through the Intrinsics check.
	 */
	public LogAdapter adapter;
	/**
	 * 1 keeps only blocked entries, 2 keeps only allowed ones, and any other value keeps all.
	 */
	public int filterMode;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(inflater, "inflater");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_log, container, false);
		// id always holds the view currently being looked up, so if chip_allowed is absent the
		// exception below names chip_allowed.
		int id = R.id.btn_clear;
		MaterialButton btnClear = (MaterialButton) ViewBindings.findChildViewById(view, R.id.btn_clear);
		if (btnClear != null) {
			id = R.id.chip_all;
			Chip chipAll = (Chip) ViewBindings.findChildViewById(view, R.id.chip_all);
			if (chipAll != null) {
				id = R.id.chip_allowed;
				Chip chipAllowed = (Chip) ViewBindings.findChildViewById(view, R.id.chip_allowed);
				if (chipAllowed != null) {
					id = R.id.chip_blocked;
					Chip chipBlocked = (Chip) ViewBindings.findChildViewById(view, R.id.chip_blocked);
					if (chipBlocked != null) {
						id = R.id.chip_group_filter;
						ChipGroup chipGroupFilter = (ChipGroup) ViewBindings.findChildViewById(view, R.id.chip_group_filter);
						if (chipGroupFilter != null) {
							id = R.id.recycler_log;
							RecyclerView recyclerLog = (RecyclerView) ViewBindings.findChildViewById(view, R.id.recycler_log);
							if (recyclerLog != null) {
								id = R.id.tv_log_count;
								TextView tvLogCount = (TextView) ViewBindings.findChildViewById(view, R.id.tv_log_count);
								if (tvLogCount != null) {
									// The layout's root must be a LinearLayout or this cast throws
									// ClassCastException.
									LinearLayout root = (LinearLayout) view;
									binding = new FragmentLogBinding(root, btnClear, chipAll, chipAllowed, chipBlocked,
											chipGroupFilter, recyclerLog, tvLogCount);
									return root;
								}
							}
						}
					}
				}
			}
		}
		// Reached only when a lookup in the chain above returned null.
		String resourceName = view.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// refreshList depends on this null to skip work for a destroyed view.
		binding = null;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The coroutine is tied to the fragment's lifecycle scope and is cancelled when that
		// lifecycle is destroyed.
		BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadLogTask(this, null));
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(view, "view");

		adapter = new LogAdapter(
				new AddDomainAction(this, 0),
				new AddDomainAction(this, 1)
		);

		// onCreateView runs before onViewCreated and has set binding by now.
		Intrinsics.checkNotNull(binding);
		binding.recyclerLog.setLayoutManager(new LinearLayoutManager(requireContext()));
		LogAdapter logAdapter = adapter;
		if (logAdapter == null) {
			Intrinsics.throwUninitializedPropertyAccessException("adapter");
			throw null;
		}
		binding.recyclerLog.setAdapter(logAdapter);
		binding.btnClear.setOnClickListener(new ClearLogListener(this));
		binding.chipGroupFilter.setOnCheckedStateChangeListener(new LogFilterListener(this));
	}

	/**
	 * Returns without work when binding is null or isAdded() is false, so late async callbacks after the
	 * view is destroyed are ignored.
	 */
	public final void refreshList() {
		if (binding == null || !isAdded()) {
			return;
		}
		List<LogEntry> all = BlockLog.INSTANCE.getAll();

		int mode = filterMode;
		// Example: with three entries of which two are blocked, mode 1 leaves 2, mode 2 leaves 1,
		// and mode 0 keeps all 3.
		if (mode != 1) {
			if (mode == 2) {
				ArrayList<LogEntry> allowedList = new ArrayList<>();
				Iterator<LogEntry> iterator2 = all.iterator();
				while (iterator2.hasNext()) {
					LogEntry logEntry = iterator2.next();
					if (!logEntry.getBlocked()) {
						allowedList.add(logEntry);
					}
				}
				all = allowedList;
			}
		} else {
			ArrayList<LogEntry> blockedList = new ArrayList<>();
			Iterator<LogEntry> iterator = all.iterator();
			while (iterator.hasNext()) {
				LogEntry entry = iterator.next();
				if (entry.getBlocked()) {
					blockedList.add(entry);
				}
			}
			all = blockedList;
		}

		// ListAdapter computes the difference from the previous list off the main thread before
		// updating rows.
		ListAdapter listAdapter = adapter;
		if (listAdapter == null) {
			Intrinsics.throwUninitializedPropertyAccessException("adapter");
			throw null;
		}
		listAdapter.submitList(all);

		// binding is read again so the count update is skipped when it is null.
		TextView textView = binding != null ? binding.tvLogCount : null;
		if (textView == null) {
			return;
		}
		// The count is the size of the filtered list, so mode 1 in the example above shows 2.
		textView.setText(all.size() + " 条记录");
	}
}
