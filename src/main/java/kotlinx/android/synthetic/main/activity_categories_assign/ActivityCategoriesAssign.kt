// Views of the layout activity_categories_assign, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.activity_categories_assign.*`.
package kotlinx.android.synthetic.main.activity_categories_assign

import android.app.Activity
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.obteren.passwordsafe.huawei.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.btnChangeSelection: ImageButton
    get() = findViewById(R.id.btnChangeSelection)

val Activity.tvExtendedHeader_Subtitle: TextView
    get() = findViewById(R.id.tvExtendedHeader_Subtitle)
