/*
 * Shows rule counts from a DnsFilter and opens a dialog for viewing and editing custom rules.
 * onCreateView builds the view binding. onViewCreated creates the DnsFilter, launches a
 * ReloadFilterTask in the lifecycle scope and sets click listeners on the three rule rows.
 * refreshCounts writes the counts, and showListDialog builds a dialog over a copy of the custom
 * rules. filter must be assigned in onViewCreated before refreshCounts or showListDialog run, or
 * they throw UninitializedPropertyAccessException.
 */
package com.brarolix.xin.ui;

import androidx.fragment.app.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.brarolix.xin.R;
import com.brarolix.xin.filter.DnsFilter;

import databinding.FragmentRulesBinding;

import androidx.viewbinding.ViewBindings;

import java.util.ArrayList;

import databinding.DialogRulesBinding;

import app.ui.tasks.AddRuleClickListener;
import app.ui.tasks.DialogDismissListener;
import app.ui.tasks.ReloadFilterTask;
import app.ui.tasks.RemoveRuleAction;
import app.ui.tasks.RulesAdapter;
import app.ui.tasks.RulesClickListener;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class RulesFragment extends Fragment {

	public static final int INITIAL_STATE = 0;
	/**
	 * Non-null only between onCreateView and onDestroyView, and refreshCounts checks this.
	 */
	public FragmentRulesBinding binding;
	/**
	 * Set in onViewCreated, and every read goes through an uninitialized-property check.
	 */
	public DnsFilter filter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(inflater, "inflater");

		View view = inflater.inflate(R.layout.fragment_rules, container, false);
		// id tracks the view being looked up, so the exception after the chain names the first one
		// missing, for example tv_builtin_count.
		int id = R.id.row_builtin;
		LinearLayout rowBuiltin = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_builtin);
		if (rowBuiltin != null) {
			id = R.id.row_custom_black;
			LinearLayout rowCustomBlack = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_custom_black);
			if (rowCustomBlack != null) {
				id = R.id.row_custom_white;
				LinearLayout rowCustomWhite = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_custom_white);
				if (rowCustomWhite != null) {
					id = R.id.tv_blacklist_count;
					TextView tvBlacklistCount = (TextView) ViewBindings.findChildViewById(view, R.id.tv_blacklist_count);
					if (tvBlacklistCount != null) {
						id = R.id.tv_builtin_count;
						TextView tvBuiltinCount = (TextView) ViewBindings.findChildViewById(view, R.id.tv_builtin_count);
						if (tvBuiltinCount != null) {
							id = R.id.tv_custom_black_count;
							TextView tvCustomBlackCount = (TextView) ViewBindings.findChildViewById(view, R.id.tv_custom_black_count);
							if (tvCustomBlackCount != null) {
								id = R.id.tv_custom_white_count;
								TextView tvCustomWhiteCount = (TextView) ViewBindings.findChildViewById(view, R.id.tv_custom_white_count);
								if (tvCustomWhiteCount != null) {
									id = R.id.tv_whitelist_count;
									TextView tvWhitelistCount = (TextView) ViewBindings.findChildViewById(view, R.id.tv_whitelist_count);
									if (tvWhitelistCount != null) {
										// The layout's root must be a NestedScrollView or this
										// cast throws ClassCastException.
										NestedScrollView root = (NestedScrollView) view;
										binding = new FragmentRulesBinding(root, rowBuiltin, rowCustomBlack,
												rowCustomWhite, tvBlacklistCount, tvBuiltinCount, tvCustomBlackCount,
												tvCustomWhiteCount, tvWhitelistCount);
										return root;
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached only when one of the lookups above returned null.
		String resourceName = view.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Lets refreshCounts return early once the view is destroyed.
		binding = null;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(view, "view");

		// Each view creation replaces the previous filter with a new DnsFilter.
		filter = new DnsFilter(requireContext());
		// filter is assigned on the line above, so the task already sees it set when it runs.
		BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new ReloadFilterTask(this).run(cont));

		FragmentRulesBinding b = binding;
		Intrinsics.checkNotNull(b);
		// The three rows each get a RulesClickListener that differs only in its index: 0, 1 or 2.
		b.rowBuiltin.setOnClickListener(new RulesClickListener(this, 0));

		b = binding;
		Intrinsics.checkNotNull(b);
		b.rowCustomBlack.setOnClickListener(new RulesClickListener(this, 1));

		b = binding;
		Intrinsics.checkNotNull(b);
		b.rowCustomWhite.setOnClickListener(new RulesClickListener(this, 2));
	}

	public final void refreshCounts() {
		// Returns without work once the view is gone, so late calls after onDestroyView are
		// ignored.
		if (binding == null) {
			return;
		}

		FragmentRulesBinding b = binding;
		Intrinsics.checkNotNull(b);
		DnsFilter filter = this.filter;
		if (filter == null) {
			Intrinsics.throwUninitializedPropertyAccessException("filter");
			throw null;
		}
		// Each count gets the suffix 条 appended, so a count of 120 is shown as "120 条".
		b.tvBuiltinCount.setText(filter.getBlockedCount() + " 条");

		FragmentRulesBinding b2 = binding;
		Intrinsics.checkNotNull(b2);
		DnsFilter filter2 = this.filter;
		if (filter2 != null) {
			b2.tvBlacklistCount.setText(filter2.getBlockedCount() + " 条");

			FragmentRulesBinding b3 = binding;
			Intrinsics.checkNotNull(b3);
			DnsFilter filter3 = this.filter;
			if (filter3 == null) {
				Intrinsics.throwUninitializedPropertyAccessException("filter");
				throw null;
			}
			// This count is the number of entries returned by getCustomRules().
			b3.tvCustomBlackCount.setText(filter3.getCustomRules().size() + " 条");

			FragmentRulesBinding b4 = binding;
			Intrinsics.checkNotNull(b4);
			DnsFilter filter4 = this.filter;
			if (filter4 != null) {
				b4.tvWhitelistCount.setText(filter4.getWhitelistCount() + " 条");

				FragmentRulesBinding b5 = binding;
				Intrinsics.checkNotNull(b5);
				// This row shows a fixed label rather than a count.
				b5.tvCustomWhiteCount.setText("查看/编辑");
				return;
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("filter");
				throw null;
			}
		} else {
			Intrinsics.throwUninitializedPropertyAccessException("filter");
			throw null;
		}
	}

	/**
	 * Needs filter to be set by onViewCreated first; isWhite is used only to choose the title text
	 * below.
	 */
	public final void showListDialog(boolean isWhite) {
		Context context = requireContext();
		Dialog dialog = new Dialog(context);
		// FEATURE_NO_TITLE must be requested before setContentView, or
		// Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// getLayoutInflater creates the inflater once and caches it for later dialogs.
		LayoutInflater layoutInflater = getLayoutInflater();

		// No parent is passed, so the root's own layout params are not applied, and the window
		// size is set explicitly below instead.
		View view = layoutInflater.inflate(R.layout.dialog_rules, null, false);
		// id tracks the view being looked up, so the exception at the end names the first missing
		// view.
		int id = R.id.btn_add;
		MaterialButton btnAdd = (MaterialButton) ViewBindings.findChildViewById(view, R.id.btn_add);
		if (btnAdd != null) {
			id = R.id.et_domain;
			EditText etDomain = (EditText) ViewBindings.findChildViewById(view, R.id.et_domain);
			if (etDomain != null) {
				id = R.id.rv_rules;
				RecyclerView rvRules = (RecyclerView) ViewBindings.findChildViewById(view, R.id.rv_rules);
				if (rvRules != null) {
					id = R.id.tv_close;
					TextView tvClose = (TextView) ViewBindings.findChildViewById(view, R.id.tv_close);
					if (tvClose != null) {
						id = R.id.tv_dialog_subtitle;
						TextView tvDialogSubtitle = (TextView) ViewBindings.findChildViewById(view, R.id.tv_dialog_subtitle);
						if (tvDialogSubtitle != null) {
							id = R.id.tv_dialog_title;
							TextView tvDialogTitle = (TextView) ViewBindings.findChildViewById(view, R.id.tv_dialog_title);
							if (tvDialogTitle != null) {
								LinearLayout root = (LinearLayout) view;
								// dialogBinding is handed to the add-button listener so it can
								// reach the dialog's views.
								DialogRulesBinding dialogBinding = new DialogRulesBinding(root, btnAdd, etDomain, rvRules, tvClose,
										tvDialogSubtitle, tvDialogTitle);

								dialog.setContentView(root);
								// getWindow can return null, and sizing is skipped in that case.
								Window window = dialog.getWindow();
								if (window != null) {
									// A transparent window, so only the
									// layout's own background shows.
									window.setBackgroundDrawableResource(android.R.color.transparent);
									// The dialog is 90% of screen width, for example 1080 px gives
									// 972 px; the height wraps the content.
									int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9d);
									window.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
								}

								// A true isWhite selects the whitelist title, and false selects
								// the blacklist title.
								tvDialogTitle.setText(isWhite ? "自定义白名单" : "自定义黑名单");
								tvDialogSubtitle.setText("点击条目右侧删除");

								DnsFilter filter = this.filter;
								if (filter == null) {
									Intrinsics.throwUninitializedPropertyAccessException("filter");
									throw null;
								}
								// The new ArrayList is a copy of the rules, and this one instance
								// is shared by RemoveRuleAction, RulesAdapter and
								// AddRuleClickListener, so a change made through one is seen by
								// the others.
								ArrayList<String> list = new ArrayList<>(filter.getCustomRules());
								RemoveRuleAction removeRuleAction = new RemoveRuleAction(this, list);
								RulesAdapter adapter = new RulesAdapter(this, list, removeRuleAction);

								rvRules.setLayoutManager(new LinearLayoutManager(requireContext()));
								rvRules.setAdapter(adapter);

								// The listener gets the binding, the shared list and the adapter,
								// so a rule added through it lands in the same list the adapter
								// shows.
								btnAdd.setOnClickListener(new AddRuleClickListener(dialogBinding, this, list, adapter));

								// Clicking close dismisses this dialog through a
								// DialogDismissListener built with the value 2.
								tvClose.setOnClickListener(new DialogDismissListener(dialog, 2));

								// Shown only after the content, the window size and all listeners
								// are set.
								dialog.show();
								return;
							}
						}
					}
				}
			}
		}
		// Reached only when a lookup in the dialog layout returned null.
		String resourceName = view.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}
}
