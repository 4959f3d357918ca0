/*
 * Inflates the home screen layout and resolves in one pass every view HomeFragment works with, so
 * no lookup happens later. The private constructor fills each field through find, which turns a
 * missing id into an immediate failure naming the resource, instead of a null that would surface
 * later inside a listener. Callers get an instance only through inflate, and reach the layout's
 * top view through getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.brarolix.xin.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Binding of fragment_home: one field per view that HomeFragment and its listeners touch.
 */
public final class FragmentHomeBinding {
    private final View root;
    public final MaterialCardView cardStatus;
    public final TextView tvStatus;
    public final TextView tvBlockedCount;
    public final TextView tvTodayCount;
    public final TextView tvTotalCount;
    public final TextView tvModeDesc;
    public final SwitchCompat switchProtection;
    public final SwitchCompat switchAutoStart;
    public final ProgressBar progressLoading;
    public final View layoutVpnMode;
    public final View layoutRootMode;
    public final View layoutRootActions;
    public final ImageView ivVpnCheck;
    public final ImageView ivRootCheck;
    public final View btnRestore;
    public final View btnQq;
    public final View btnTg;
    public final View btnSponsor;

    private FragmentHomeBinding(View root) {
        this.root = root;
        cardStatus = find(root, R.id.card_status);
        tvStatus = find(root, R.id.tv_status);
        tvBlockedCount = find(root, R.id.tv_blocked_count);
        tvTodayCount = find(root, R.id.tv_today_count);
        tvTotalCount = find(root, R.id.tv_total_count);
        tvModeDesc = find(root, R.id.tv_mode_desc);
        switchProtection = find(root, R.id.switch_protection);
        switchAutoStart = find(root, R.id.switch_auto_start);
        progressLoading = find(root, R.id.progress_loading);
        layoutVpnMode = find(root, R.id.layout_vpn_mode);
        layoutRootMode = find(root, R.id.layout_root_mode);
        layoutRootActions = find(root, R.id.layout_root_actions);
        ivVpnCheck = find(root, R.id.iv_vpn_check);
        ivRootCheck = find(root, R.id.iv_root_check);
        btnRestore = find(root, R.id.btn_restore);
        btnQq = find(root, R.id.btn_qq);
        btnTg = find(root, R.id.btn_tg);
        btnSponsor = find(root, R.id.btn_sponsor);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, LayoutInflater.inflate returns the parent rather than the new
     * layout, so root and getRoot are then the parent; the lookups still reach the views inside
     * it.
     */
    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent));
    }

    /**
     * T is inferred from the field being assigned, so the cast is checked only at that assignment;
     * a view of another class fails there with a ClassCastException.
     */
    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
        }
        return view;
    }
}
