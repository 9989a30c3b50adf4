/*
 * Checks the typed password against the session password held in App. When it matches, control
 * passes to the activity through PasswordChangeListener. A mismatch only sets an error on the
 * field, and clearFields lets the activity empty that field.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obteren.passwordsafe.huawei.R
import java.net.URLEncoder

/**
 * First page of the password change: the current password must be entered before a new one.
 */
class CurrentPasswordFragment : Fragment() {

    fun clearFields() {
        // Does nothing before the view exists or after it is destroyed.
        view?.findViewById<EditText>(ResourceIds.editOldPassword)?.text?.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_changepassword_current, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionButton>(ResourceIds.fab).setOnClickListener {
            val editOldPassword = requireView().findViewById<EditText>(ResourceIds.editOldPassword)
            // The session holds the URL-encoded password, so the input is encoded the same way.
            if (URLEncoder.encode(editOldPassword.text.toString(), "UTF-8") == App.getInstance().password) {
                // Clearing the error removes the message left by an earlier wrong attempt.
                editOldPassword.error = null
                // ActivityDismisser runs before the callback. An activity that does not implement
                // PasswordChangeListener gets no callback at all.
                ActivityDismisser.dismiss(context, activity)
                (activity as? PasswordChangeListener)?.onCorrectPasswordEntered()
            } else {
                editOldPassword.error = resources.getString(R.string.Error_Wrong_Password)
            }
        }
    }
}
