// Views of the layout fragment_notes_data, each looked up by the id of the same name: they stand in
// for the properties that the removed Kotlin Android Extensions plugin made for
// `import kotlinx.android.synthetic.main.fragment_notes_data.*`.
package kotlinx.android.synthetic.main.fragment_notes_data

import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obteren.passwordsafe.huawei.R

val Fragment.notesList: RecyclerView
    get() = requireView().findViewById(R.id.notesList)

val Fragment.notesInfoScrollView: ScrollView
    get() = requireView().findViewById(R.id.notesInfoScrollView)

val Fragment.notesEmptyView: TextView
    get() = requireView().findViewById(R.id.notesEmptyView)

val Fragment.notesLoadingIndicator: ProgressBar
    get() = requireView().findViewById(R.id.notesLoadingIndicator)
