// Stand-in for the support library's Fragment, on the framework Fragment.
package android.support.v4.a;

import android.app.Fragment;

public class i extends Fragment {
}
