package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class UpdateDialog extends BaseDialog {
    /**
     * Defaults to the resource name. setAppName only takes effect if called before createDialog.
     */
    public String appName = ResourceUtils.getString("c_buoycircle_appmarket_name");

    @Override
    public AlertDialog createDialog() {
        int messageId = ResourceUtils.getStringId("c_buoycircle_update_message_new");
        int installId = ResourceUtils.getStringId("c_buoycircle_install");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getThemeId());
        // appName is formatted into the message string when the dialog is built, not later.
        builder.setMessage(getActivity().getString(messageId, appName));
        // The buttons only forward to the BaseDialog handlers.
        builder.setPositiveButton(installId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClicked();
            }
        });

        builder.setNegativeButton(ResourceUtils.getStringId("c_buoycircle_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegativeClicked();
            }
        });

        return builder.create();
    }

    /**
     * 设置应用名称
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }
}
