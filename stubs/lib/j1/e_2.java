// Stand-in for the shrunk build's j1.e_2, which is ViewBindings.findChildViewById of
// androidx.databinding:viewbinding (not served here): looks the id up among the root's children.
package j1;

import android.view.View;
import android.view.ViewGroup;

public final class e_2 {
    private e_2() {
    }

    public static View i(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
