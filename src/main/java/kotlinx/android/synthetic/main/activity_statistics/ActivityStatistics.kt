// Views of the layout activity_statistics, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.activity_statistics.*`.
package kotlinx.android.synthetic.main.activity_statistics

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obteren.passwordsafe.huawei.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.pager: ViewPager
    get() = findViewById(R.id.pager)

val Activity.tabs: TabLayout
    get() = findViewById(R.id.tabs)
