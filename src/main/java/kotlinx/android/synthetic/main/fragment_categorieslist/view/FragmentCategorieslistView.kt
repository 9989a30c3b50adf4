// Views of the layout fragment_categorieslist, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.fragment_categorieslist.view.*`.
package kotlinx.android.synthetic.main.fragment_categorieslist.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

val View.categoryList: RecyclerView
    get() = findViewById(R.id.categoryList)
