// Views of the layout fragment_password_data, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.fragment_password_data.*`.
package kotlinx.android.synthetic.main.fragment_password_data

import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R
import unnamed.FastScroller

val Fragment.list: RecyclerView
    get() = requireView().findViewById(R.id.list)

val Fragment.infoScrollView: ScrollView
    get() = requireView().findViewById(R.id.infoScrollView)

val Fragment.loadingIndicator: ProgressBar
    get() = requireView().findViewById(R.id.loadingIndicator)

val Fragment.emptyView: TextView
    get() = requireView().findViewById(R.id.emptyView)

val Fragment.fastscroller: FastScroller
    get() = requireView().findViewById(R.id.fastscroller)
