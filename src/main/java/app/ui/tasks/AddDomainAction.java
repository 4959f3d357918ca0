/*
 * Adds a domain to one of two rule stores, chosen by mode. Mode 0 passes it to a DnsFilter built
 * on the fragment's context. Any other mode appends it to custom_rules_white.txt in the app files
 * directory. The Object overload is the Function1 entry point and only casts and forwards.
 */
package app.ui.tasks;

import com.brarolix.xin.filter.DnsFilter;
import com.brarolix.xin.ui.LogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

public final class AddDomainAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final LogFragment fragment;

    public final void invoke(String d) {
        int mode = this.mode;
        androidx.fragment.app.Fragment host = this.fragment;
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(d, "domain");
                new DnsFilter(host.requireContext()).addCustomRule(d);
                break;
            default:
                Intrinsics.checkNotNullParameter(d, "domain");
                try {
                    // The file holds one domain per line. It is read whole, the domain is appended
                    // if absent, and the file is rewritten with no trailing newline: lines a.com
                    // and b.com plus c.com become "a.com\nb.com\nc.com". The match is exact and
                    // case-sensitive. Any exception, including one from requireContext, is caught,
                    // so the call returns normally.
                    File f = new File(host.requireContext().getFilesDir(), "custom_rules_white.txt");
                    List<String> list = f.exists() ? new ArrayList<>(FilesKt.readLines(f, kotlin.text.Charsets.UTF_8)) : new ArrayList<>();
                    if (!list.contains(d)) {
                        list.add(d);
                        FilesKt.writeText(f, String.join("\n", list), kotlin.text.Charsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                break;
        }
    }

    public AddDomainAction(LogFragment host, int mode) {
        super(1);
        this.mode = mode;
        this.fragment = host;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                invoke((String) obj);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                invoke((String) obj);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
