/*
 * Builds the app's about screen: it inflates the layout, fills the version label from package
 * info, adjusts the header to the premium status, and sends every tap on the contact cards and
 * buttons through one onClick that branches on the view id. The dialog field holds at most one
 * imprint dialog at a time; it is replaced on each tap and dismissed in onDestroy. updateHeader
 * reads only PremiumStatus and the current view, so calling it again re-applies the name and logo.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.obteren.passwordsafe.huawei.R

import java.util.Locale

class AboutAppFragment : Fragment(), View.OnClickListener {

    /**
     * Null until the imprint button is first tapped; it keeps a reference so a later tap or
     * onDestroy can dismiss the dialog that is showing.
     */
    private var dialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // App Version
        try {
            // The label reads like "Version 1.2 (#12)": the version string resource, then
            // versionName, then versionCode after '#' in parentheses. A NameNotFoundException
            // leaves the layout's own text in place.
            view.findViewById<TextView>(ResourceIds.tvAppVersion)?.let {
                it.text = "${resources.getString(R.string.AboutApp_Version)} ${activity?.packageManager?.getPackageInfo(activity?.packageName
                        ?: "", 0)?.versionName} (#${activity?.packageManager?.getPackageInfo(activity?.packageName ?: "", 0)?.versionCode})"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // We will not handle this.
        }

        // Update header
        updateHeader()

        // Click listeners
        view.findViewById<CardView>(ResourceIds.contactEmail)?.setOnClickListener(this)
        view.findViewById<CardView>(ResourceIds.contactTwitter)?.setOnClickListener(this)
        view.findViewById<CardView>(ResourceIds.contactWebsite)?.setOnClickListener(this)
        view.findViewById<LinearLayout>(ResourceIds.btnGooglePlay)?.setOnClickListener(this)
        view.findViewById<LinearLayout>(ResourceIds.btnImpressum)?.setOnClickListener(this)
        // All six views share this fragment as their listener, so onClick must have a branch for
        // each of their ids.
        view.findViewById<LinearLayout>(ResourceIds.btnRecommend)?.setOnClickListener(this)
    }

    override fun onDestroy() {
        // Dismissing before super keeps a showing dialog from outliving the fragment that created
        // it.
        dialog?.dismiss()

        super.onDestroy()
    }

    /**
     * Does nothing while there is no view, for example before onCreateView. The logo is only
     * changed for pro; the non-pro case never resets it to another drawable.
     */
    fun updateHeader() {
        // Set app name
        view?.findViewById<TextView>(ResourceIds.appName)?.let {
            if (PremiumStatus.isPro()) {
                // Joins the two strings with a space, for example the app name followed by the pro
                // tag.
                it.text = "${resources.getString(R.string.app_name)} ${resources.getString(R.string.Pro_Tag)}"
            } else {
                it.text = "${resources.getString(R.string.app_name)}"
            }
        }

        // Set logo
        if (PremiumStatus.isPro()) {
            this.view?.findViewById<ImageView>(ResourceIds.ivLogo)?.let {
                it.setImageResource(R.drawable.ic_launcher_pro)
            }
        }
    }

    override fun onClick(view: View?) {
        // Ids without a branch, and a null view, fall through with no effect.
        when (view?.id) {
            R.id.contactEmail -> {
                val email = Intent(Intent.ACTION_SEND)
                email.type = "plain/text"
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))

                var version = ""
                try {
                    // If getPackageInfo throws, the += is never applied, so version keeps " Pro"
                    // or "". On success it reads like " Pro v2.0 (#20)".
                    version = if (PremiumStatus.isPro()) " Pro" else ""
                    version += " v" + activity?.packageManager?.getPackageInfo(activity?.packageName
                            ?: "", 0)?.versionName + " (#" + activity?.packageManager?.getPackageInfo(activity?.packageName ?: "", 0)?.versionCode + ")"
                } catch (e: PackageManager.NameNotFoundException) {
                }

                email.putExtra(Intent.EXTRA_SUBJECT, "PasswordSafe" + version)
                // Blank lines come first so the user types above the separator. Below it go the
                // device model, the Android release and SDK level, the package name and the
                // default locale's display language.
                email.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n---\n" + Build.MODEL + "\n" + "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" + (context?.packageName ?: "") + "\n" + Locale.getDefault().displayLanguage)

                startActivity(Intent.createChooser(email, "E-Mail"))
            }

            R.id.btnRecommend -> {
                val recommendIntent = Intent(Intent.ACTION_SEND)
                recommendIntent.type = "plain/text"
                recommendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                // The shared text is a newline followed by the store page link.
                recommendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + "https://appstore.huawei.com/app/YOUR_APP_ID")
                startActivity(Intent.createChooser(recommendIntent, "E-Mail"))
            }

            R.id.btnGooglePlay -> {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://appstore.huawei.com/app/YOUR_APP_ID")
                try {
                    // If no app can handle the link, the user gets a toast instead of a crash.
                    startActivity(browserIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.ActivityNotFound, Toast.LENGTH_LONG).show()
                }
            }

            R.id.contactWebsite -> {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                // Only the "de" localization gets the German page; every other value falls back to
                // the English one.
                if (resources.getString(R.string.Localization) == "de") {
                    browserIntent.data = Uri.parse("http://website.example/de")
                } else {
                    browserIntent.data = Uri.parse("http://website.example/en")
                }
                try {
                    startActivity(browserIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.ActivityNotFound, Toast.LENGTH_LONG).show()
                }
            }

            R.id.contactTwitter -> {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("http://social.example/profile")
                try {
                    startActivity(browserIntent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.ActivityNotFound, Toast.LENGTH_LONG).show()
                }
            }

            R.id.btnImpressum -> {
                // If the fragment has no context, for example when detached, no dialog is shown.
                context?.let {
                    val alertDialog = AlertDialog.Builder(it)
                    alertDialog.setCancelable(true)
                    alertDialog.setTitle(resources.getString(R.string.AboutApp_Contact_Imprint))
                    alertDialog.setMessage("Jane Doe\nExample Street 1\n12345 Example City\nExampleland")
                    // Dismissing the earlier dialog before replacing the reference keeps an older
                    // dialog from staying on screen with no way to close it in code.
                    dialog?.dismiss()
                    dialog = alertDialog.create()
                    dialog?.show()
                }
            }
        }
    }
}
