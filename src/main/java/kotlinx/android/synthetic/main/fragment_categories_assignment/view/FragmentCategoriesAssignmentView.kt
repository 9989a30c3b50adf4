// Views of the layout fragment_categories_assignment, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.fragment_categories_assignment.view.*`.
package kotlinx.android.synthetic.main.fragment_categories_assignment.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

val View.listCategorieAssignment: RecyclerView
    get() = findViewById(R.id.listCategorieAssignment)
