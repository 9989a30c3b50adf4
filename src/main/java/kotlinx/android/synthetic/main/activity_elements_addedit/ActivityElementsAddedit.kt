// Views of the layout activity_elements_addedit, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.activity_elements_addedit.*`.
package kotlinx.android.synthetic.main.activity_elements_addedit

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obteren.passwordsafe.huawei.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.editElementName: EditText
    get() = findViewById(R.id.editElementName)

val Activity.useForNewEntrySwitch: SwitchCompat
    get() = findViewById(R.id.useForNewEntrySwitch)

val Activity.listInFloatingWindowSwitch: SwitchCompat
    get() = findViewById(R.id.listInFloatingWindowSwitch)

val Activity.handleAsWebsiteSwitch: SwitchCompat
    get() = findViewById(R.id.handleAsWebsiteSwitch)

val Activity.handleAsPasswordFieldSwitch: SwitchCompat
    get() = findViewById(R.id.handleAsPasswordFieldSwitch)

val Activity.useForNewEntryCell: LinearLayout
    get() = findViewById(R.id.useForNewEntryCell)

val Activity.listInFloatingWindowCell: LinearLayout
    get() = findViewById(R.id.listInFloatingWindowCell)

val Activity.handleAsWebsiteCell: LinearLayout
    get() = findViewById(R.id.handleAsWebsiteCell)

val Activity.handleAsPasswordFieldCell: LinearLayout
    get() = findViewById(R.id.handleAsPasswordFieldCell)

val Activity.elementAddEditContainer: CoordinatorLayout
    get() = findViewById(R.id.elementAddEditContainer)
