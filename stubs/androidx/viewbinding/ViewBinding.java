// Stand-in for androidx.databinding:viewbinding (served by no reachable registry): the interface that
// PermissionX's generated dialog bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
