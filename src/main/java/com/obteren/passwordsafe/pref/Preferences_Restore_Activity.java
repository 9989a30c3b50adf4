/*
 * Lets the user pick a backup database file and replace the app's database with it. onCreate asks
 * for storage permission where needed, and that grant, or an existing permission, leads to
 * openFilePicker, which sends a GET_CONTENT intent with request code 11. onActivityResult checks
 * for a .db extension, picks a target path and calls restoreDatabase, asking for confirmation when
 * the database directory already exists. File work runs on background threads, and toasts and
 * dialogs are posted back with runOnUiThread.
 */
package com.obteren.passwordsafe.pref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.obteren.passwordsafe.huawei.R;
import com.obteren.passwordsafe.login.AbsLoginActivity;
import com.obteren.passwordsafe.login.LoginActivity;
import com.obteren.passwordsafe.ui.views.BasePreferenceActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

import androidx.appcompat.app.AlertDialog;
import unnamed.AlarmHelper;
import unnamed.AppSettings;
import unnamed.App;
import unnamed.CredentialPrefs;
import unnamed.DebugLog;
import unnamed.DatabaseHelper;
import unnamed.EntryManager;
import unnamed.ImageShareHelper;
import unnamed.NotificationIconHelper;
import unnamed.PasswordReminderDialogs;
import unnamed.PermissionChecks;
import unnamed.SessionManager;

/**
 * Settings Activity to restore backups
 *
 */
public class Preferences_Restore_Activity extends BasePreferenceActivity {
    /**
     * openFilePicker sends its intent only while this is true and then clears it, so one request
     * opens at most one picker. Being static, it is shared by every instance of this activity.
     */
    public static boolean filePickerRequested;


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerReceiver(getScreenOffReceiver(), createReceiverFilter());

        setDialogMode(true);
        setTitle("");

        super.onCreate(savedInstanceState);

        // From Android M on, write storage must be granted at runtime. Without it, the picker
        // waits until onRequestPermissionsResult sees request code 1 granted.
        if (DebugLog.isApiAtLeast(Build.VERSION_CODES.M) &&
                !PermissionChecks.Companion.hasWriteStoragePermission(this)) {
            String[] perms = {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestPermissions(perms, 1);
        }
        else {
            openFilePicker();
        }
    }

    // Restore Database from Backup-File
    public final void restoreDatabase(Context ctx, String newDB, Uri path) {

        // Records now as the last reminder check, then closes any open database so the backup can
        // overwrite its file. Both failure branches below reopen it, and so does the success
        // branch.
        PasswordReminderDialogs.Companion.setLastCheckTime(ctx , new Date().getTime());
        if (DatabaseHelper.getOrOpenInstance(ctx, false) != null) {
            DatabaseHelper.getOrOpenInstance(ctx, false).close();
        }

        new Thread(() -> {
            // Copy file to our default app folder
            if (path.getScheme().equals("content")) {
                try {
                    InputStream ins = getContentResolver().openInputStream(path);
                    ImageShareHelper.INSTANCE.copyStream(ins, newDB);
                } catch (FileNotFoundException | IllegalStateException e) {
                    if (AppSettings.Accessors.isUnsupported())
                        DebugLog.log(getApplicationContext(), Log.getStackTraceString(e));
                    runOnUiThread(restoreErrorToast(e.toString()));
                    //Reopen Database
                    EntryManager.reopenDatabase(getApplicationContext());
                    return;
                }
            }

            // Create file dir if not already present
            File databaseDir = new File(AppSettings.Accessors.getDatabaseDir(getBaseContext()));
            if (!databaseDir.exists()){
                databaseDir.mkdirs();
            }

            // Overwrite database with backup
            if (ImageShareHelper.INSTANCE.copyDatabase(newDB, AppSettings.Accessors.getDatabaseFile(getApplicationContext()))) {
                File newFile = new File(AppSettings.Accessors.getDatabaseDir(getApplicationContext()) + "PasswordSafe_internal_bak.db");
                if (newFile.exists()) {
                    newFile.delete();
                }
                EntryManager.reopenDatabase(getApplicationContext());
                App.reset();

                // Reset database-tries
                AppSettings.Accessors.setSecurityLevel(ctx, AppSettings.Accessors.getSelfDestructionInterval(ctx));
                // Update notification icon
                NotificationIconHelper.INSTANCE.updateIcon(getApplicationContext());

                // A VerifyError while clearing credentials is swallowed so that the session reset
                // and the restart still run.
                try {
                    CredentialPrefs.clearCredentials(getApplicationContext());
                } catch (VerifyError ignored) {
                }
                SessionManager.Companion.clearSession(ctx ,true);

                // Restart App
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            } else {
                runOnUiThread(restoreErrorToast(""));
                //Reopen Database
                EntryManager.reopenDatabase(getApplicationContext());
            }
        }).start();
    }

    /**
     * Returns the toast as a Runnable rather than showing it, so that background threads can hand
     * it to runOnUiThread. An empty string shows only the restore-error text; any other text is
     * appended after ", ".
     */
    public final Runnable restoreErrorToast(String exception) {
        return () -> {
            if (exception.length() == 0)
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.Settings_Restore_Error),
                        Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.Settings_Restore_Error) + ", " + exception,
                        Toast.LENGTH_LONG).show();
        };
    }

    public final void openFilePicker() {
        try {
            // Send an Open-Intent
            if (filePickerRequested) {
                // The openable category and wildcard type let the user choose any file that opens
                // as a stream. The .db check happens only after selection, in onActivityResult.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                try {
                    startActivityForResult(i, 11);// Calls "onActivityResult"
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.Error_Access_Framework, Toast.LENGTH_LONG).show();
                }

                // Prevent multiple requests
                filePickerRequested = false;
            }
        } catch (Exception e) {
            if (AppSettings.Accessors.isUnsupported())
                DebugLog.log(getApplicationContext(), Log.getStackTraceString(e));
            Toast.makeText(getBaseContext(),
                    getResources().getString(R.string.Settings_Restore_Error),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Afterwards, onActivityResult(int requestCode, int resultCode, Intent data) will be called

    // We get a file-path as a response from our file-picker-intent
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        // The builder is created here on the UI thread, filled in on the background thread below,
        // and shown through runOnUiThread.
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {

                setSkipLoginCheck(true);

                new Thread(() -> {
                    // The picker may return the URI as the intent data or as the first ClipData
                    // item. Data wins, and if neither is present, path stays null.
                    Uri path = null;
                    if (intent.getData() != null)
                        path = intent.getData();
                    else if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0)
                        path = intent.getClipData().getItemAt(0).getUri();

                    // Any file without a .db extension shows a file-type error toast and closes
                    // the activity.
                    if (ImageShareHelper.INSTANCE.hasFileExtension(Preferences_Restore_Activity.this, path, ".db")) {
                        try {
                            String newDB;
                            // Content URIs get a fresh target in the external files dir, named
                            // PWDSafe_Import plus the current millisecond count plus .db, so
                            // repeated imports do not collide. File URIs are used in place.
                            if (path.getScheme().equals("content")) {
                                // Move to new File
                                Date now = new Date();
                                newDB = AppSettings.Accessors.getExternalFilesDir(Preferences_Restore_Activity.this)
                                        + "/PWDSafe_Import" + String.valueOf(now.getTime()) + ".db";
                            } else {
                                newDB = path.getPath();
                            }

                            // Create file dir if not already present
                            File databaseDir = new File(AppSettings.Accessors.getDatabaseDir(getBaseContext()));
                            // A missing database directory is created and the restore starts at
                            // once. An existing one means there is data to overwrite, so the
                            // restore waits for the dialog, and cancelling or dismissing it closes
                            // the activity.
                            if (!databaseDir.exists()) {
                                databaseDir.mkdirs();
                                restoreDatabase(Preferences_Restore_Activity.this, newDB, path);
                            } else {
                                b.setTitle(getResources().getString(R.string.Settings_Restore_Header));
                                b.setMessage(getResources().getString(R.string.Settings_Restore_Message));
                                b.setCancelable(true);
                                // The dialog lambda needs effectively final values, and path is
                                // reassigned after its declaration, so both are copied here.
                                String _newDB = newDB;
                                Uri _path = path;
                                b.setPositiveButton(getResources().getString(R.string.OK), (dialog, which) -> {
                                    restoreDatabase(Preferences_Restore_Activity.this, _newDB, _path);
                                });
                                b.setNegativeButton(getResources().getString(R.string.CANCEL), (dialog, which) -> finish());
                                b.setOnCancelListener(dialog -> finish());

                                runOnUiThread(() -> b.create().show());
                            }

                        } catch (Exception e) {
                            if (AppSettings.Accessors.isUnsupported())
                                DebugLog.log(getApplicationContext(), Log.getStackTraceString(e));
                            // Any exception while preparing the restore is toasted with its text,
                            // and the database is reopened, since restoreDatabase may already have
                            // closed it.
                            runOnUiThread(restoreErrorToast(e.toString()));
                            //Reopen Database
                            EntryManager.reopenDatabase(getApplicationContext());
                        }
                    } else {
                        runOnUiThread(() ->
                                Toast.makeText(getBaseContext(),
                                        getResources().getString(R.string.Settings_Restore_Error_Filetype),
                                        Toast.LENGTH_LONG).show());
                        finish();
                    }
                }).start();
            } else {
                // Selection got aborted
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back pops one fragment and consumes the key only when more than one entry is
            // stacked. Otherwise the activity finishes, and the key still goes to the superclass.
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                getFragmentManager().popBackStack();
                getFragmentManager().executePendingTransactions();
                ft.commit();
                return true;
            }
            else {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pausing while the app is unlocked schedules the auto-lock; a locked app schedules
        // nothing.
        if (App.getInstance().isUnlocked()) {
            AlarmHelper.Companion.scheduleAutoLock(getApplicationContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request code 1 is the storage permission asked for in onCreate. If it is
                // granted, the picker opens; if it is denied or the result is empty, the activity
                // finishes with RESULT_CANCELED and a permission_denied_storage extra set to true.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                } else {
                    Intent i = new Intent();
                    i.putExtra("permission_denied_storage", true);
                    setResult(Activity.RESULT_CANCELED, i);
                    finish();
                }
            }
        }
    }
}
