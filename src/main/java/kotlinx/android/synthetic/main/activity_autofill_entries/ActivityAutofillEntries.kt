// Views of the layout activity_autofill_entries, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.activity_autofill_entries.*`.
package kotlinx.android.synthetic.main.activity_autofill_entries

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

val Activity.autoFillEntryList: RecyclerView
    get() = findViewById(R.id.autoFillEntryList)
