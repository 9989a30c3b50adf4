// Views of the layout fragment_categorieslist, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.fragment_categorieslist.*`.
package kotlinx.android.synthetic.main.fragment_categorieslist

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

val Fragment.progressIndicator: ProgressBar
    get() = requireView().findViewById(R.id.progressIndicator)

val Fragment.empty: TextView
    get() = requireView().findViewById(R.id.empty)

val Fragment.categoryList: RecyclerView
    get() = requireView().findViewById(R.id.categoryList)
