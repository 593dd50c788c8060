// Stand-in for androidx.viewbinding:viewbinding (served only outside the reachable registries): the one
// interface that the generated binding classes in databinding/ implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
