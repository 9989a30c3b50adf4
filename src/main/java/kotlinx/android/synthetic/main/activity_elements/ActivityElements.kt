// Views of the layout activity_elements, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.activity_elements.*`.
package kotlinx.android.synthetic.main.activity_elements

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R

val Activity.clContent: CoordinatorLayout
    get() = findViewById(R.id.clContent)

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.fab: FloatingActionButton
    get() = findViewById(R.id.fab)
