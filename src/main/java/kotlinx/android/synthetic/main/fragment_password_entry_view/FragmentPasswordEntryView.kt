// Views of the layout fragment_password_entry_view, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.fragment_password_entry_view.*`.
package kotlinx.android.synthetic.main.fragment_password_entry_view

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obteren.passwordsafe.huawei.R
import com.obteren.passwordsafe.ui.views.NonSwipeableViewPager
import com.obteren.passwordsafe.ui.views.SlidingCoordinatorLayout

val Fragment.coordinatorLayout: SlidingCoordinatorLayout
    get() = requireView().findViewById(R.id.coordinatorLayout)

val Fragment.toolbar: Toolbar
    get() = requireView().findViewById(R.id.toolbar)

val Fragment.headerView: LinearLayout
    get() = requireView().findViewById(R.id.headerView)

val Fragment.extendedHeaderTitle: TextView
    get() = requireView().findViewById(R.id.extendedHeaderTitle)

val Fragment.extendedHeaderSubtitle: TextView
    get() = requireView().findViewById(R.id.extendedHeaderSubtitle)

val Fragment.overflowWindow: ImageButton
    get() = requireView().findViewById(R.id.overflowWindow)

val Fragment.pager: NonSwipeableViewPager
    get() = requireView().findViewById(R.id.pager)

val Fragment.tabs: BottomNavigationView
    get() = requireView().findViewById(R.id.tabs)

val Fragment.progressIndicator: ProgressBar
    get() = requireView().findViewById(R.id.progressIndicator)
