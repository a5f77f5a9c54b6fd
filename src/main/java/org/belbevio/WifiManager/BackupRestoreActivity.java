/*
 * Lets the user save the app's settings to an XML file on external storage and load them back.
 * Each of the two buttons starts an AsyncTask. The task shows a progress dialog that cannot be
 * cancelled, does the file work on a background thread, then hides the dialog and shows a result
 * message. A non-null mProgressDialog marks a running task and blocks further clicks. The running
 * task survives a configuration change: it is returned from onRetainNonConfigurationInstance and
 * rebound with setActivity in the next onCreate. onDestroy detaches it so that later callbacks
 * skip the dead instance.
 */
package org.belbevio.WifiManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.belbevio.WifiManager.best.BestNetworkSwitcher;
import org.belbevio.WifiManager.compat.ActionBarHelper;
import org.belbevio.WifiManager.util.BackupDataHelper;
import org.belbevio.WifiManager.util.XmlUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class BackupRestoreActivity extends Activity implements DialogInterface.OnDismissListener,
        View.OnClickListener {
    private static final String TAG = "BackupRestore";

    /**
     * Resolved against the external storage root, not the app's private storage.
     */
    private static final String BACKUP_DIR = "backup/WiFiManager";
    private static final String BACKUP_FILE = "WiFiManager.settings.backup";
    /**
     * Milliseconds each task lasts at the least, so the progress dialog does not just flash on
     * screen.
     */
    private static final int MIN_RUN_TIME = 1000;

    /**
     * On restore, a section whose Version attribute is missing or differs from its constant here
     * is skipped without error.
     */
    private static final String BACKUP_VERSION_1 = "1";

    private static final String ADVANCED_OPTIONS_VERSION_1 = "1";
    private static final String BEST_NETWORK_SWITCHER_VERSION_1 = "1";

    private static final String XML_TAG_BACKUP = "Backup";

    private static final String XML_ATTR_VERSION = "Version";

    private static final String XML_TAG_ADVANCED_OPTIONS = "AdvancedOptions";
    private static final String XML_TAG_BEST_NETWORK_SWITCHER = "BestNetworkSwitcher";

    private Button mButtonBackup;
    private Button mButtonRestore;

    private TextView mViewMessageBasic;
    private TextView mViewMessageFileName;
    private TextView mViewMessageFileTime;

    private ProgressDialog mProgressDialog;
    private ProgressTask mProgressTask;

    private ActionBarHelper mActionBar;

    /**
     * Holds the application context for the background work, plus an activity reference that can
     * be swapped or nulled as the activity is recreated or destroyed.
     */
    private static abstract class ProgressTask extends AsyncTask<Void, Void, Void> {
        final Context appContext;
        final int titleResId;
        /**
         * Null between onDestroy and the next instance's setActivity, so every callback that uses
         * it checks for null first.
         */
        BackupRestoreActivity activity;

        ProgressTask(BackupRestoreActivity activity, int titleResId) {
            this.activity = activity;
            this.appContext = activity.getApplicationContext();
            this.titleResId = titleResId;
        }

        int getTitleResId() {
            return titleResId;
        }

        /**
         * Shared end-of-task hook that subclasses extend to post their results; onPostExecute only
         * delegates here.
         */
        protected void finishTask(Void result) {
            super.onPostExecute(result);
            if (activity != null) {
                activity.hideProgressDialog(this);
            }
        }

        void setActivity(BackupRestoreActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (activity != null) {
                activity.hideProgressDialog(this);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            finishTask(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgressDialog(this);
        }
    }

    private static abstract class BackupTaskBase extends ProgressTask {
        final File file;

        /**
         * True when message holds error text and is shown alone; false when it is shown together
         * with the file path and modified time.
         */
        boolean formatted;
        String message;

        BackupTaskBase(BackupRestoreActivity activity, int titleResId, File file) {
            super(activity, titleResId);
            this.file = file;
        }

        void setMessage(int resId) {
            formatted = false;
            message = appContext.getString(resId);
        }

        void setFormattedMessage(int resId, Object... formatArgs) {
            formatted = true;
            message = appContext.getString(resId, formatArgs);
        }

        /**
         * startTime is turned into the time still owed: started at 10000 and now 10300 gives 10000
         * + 1000 - 10300 = 700 ms of sleep, and at 11000 or later there is no sleep. An interrupt
         * ends the wait early.
         */
        void waitForMinRunTime(long startTime) {
            startTime += MIN_RUN_TIME - System.currentTimeMillis();
            if (startTime > 0) {
                try {
                    Thread.sleep(startTime);
                } catch (InterruptedException x) {
                    // Ignore
                }
            }
        }

        @Override
        protected void finishTask(Void result) {
            super.finishTask(result);
            // message is null only if doInBackground set none; a cancelled task goes through
            // onCancelled and never reaches here.
            if (activity != null && message != null) {
                if (formatted) {
                    activity.setMessageBasic(message);
                }
                else {
                    activity.setMessageFile(message, file);
                }
            }
        }
    }

    private static class RestoreTask extends BackupTaskBase {
        /**
         * Set only when an AdvancedOptions section with a matching version was parsed and applied.
         */
        private boolean restored;

        RestoreTask(BackupRestoreActivity activity, File file) {
            super(activity, R.string.backup_button_restore, file);
        }

        /**
         * Walks every start tag in the document at any depth. On a matching section name and
         * version, the parser is handed to that section's reader, which continues from the current
         * position.
         */
        @Override
        protected Void doInBackground(Void... args) {
            CrashLogger.logInfo(TAG, "Backup task doInBackground");

            InputStream in = null;
            long start = System.currentTimeMillis();

            try {
                in = new BufferedInputStream(new FileInputStream(file), 8192);
                XmlPullParser pullParser = XmlUtil.newParser(in, "UTF-8");

                AdvancedOptions.OptionsSnapshot options = null;

                for (;;) {
                    int event = pullParser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        String name = pullParser.getName();

                        if (name.equals(XML_TAG_ADVANCED_OPTIONS)) {
                            String version = pullParser
                                    .getAttributeValue(null, XML_ATTR_VERSION);
                            // On a mismatch the section is skipped and the loop steps through its
                            // content as ordinary tags.
                            if (version != null && version.equals(ADVANCED_OPTIONS_VERSION_1)) {
                                options = AdvancedOptions.parseOptions(pullParser, name);
                            }
                        }
                        else if (name.equals(XML_TAG_BEST_NETWORK_SWITCHER)) {
                            String version = pullParser
                                    .getAttributeValue(null, XML_ATTR_VERSION);
                            if (version != null && version.equals(BEST_NETWORK_SWITCHER_VERSION_1)) {
                                BestNetworkSwitcher.readPriorityXml(pullParser, appContext, name);
                            }
                        }
                    }
                }

                // Options are applied only after the whole document has parsed, so an exception
                // later in the file leaves them unapplied.
                if (options != null) {
                    AdvancedOptions.getInstance(appContext).applyOptions(options);
                    restored = true;
                }

                // Reported as success even when the file contained neither section.
                setMessage(R.string.backup_msg_restore_done);
            } catch (Exception x) {
                // Any failure, a missing or unreadable file included, becomes error text that is
                // shown without the file details.
                setFormattedMessage(R.string.backup_msg_backup_error, x.toString());
            } finally {
                XmlUtil.closeStream(in);
                // Runs on both success and failure, so the stream is always closed and the minimum
                // run time always kept.
                waitForMinRunTime(start);
            }

            return null;
        }

        @Override
        protected void finishTask(Void result) {
            // Data-changed notification is sent only after options were actually applied, and
            // after the dialog and message have been updated.
            super.finishTask(result);
            if (restored) {
                BackupDataHelper.triggerDataChanged(appContext);
            }
        }
    }

    private static class BackupTask extends BackupTaskBase {
        BackupTask(BackupRestoreActivity activity, File file) {
            super(activity, R.string.backup_button_backup, file);
        }

        @Override
        protected Void doInBackground(Void... args) {
            CrashLogger.logInfo(TAG, "Backup task doInBackground");

            OutputStream out = null;
            long start = System.currentTimeMillis();

            // Snapshot taken once before writing, so the file reflects the options as they were at
            // that moment.
            AdvancedOptions.OptionsSnapshot options = AdvancedOptions.getInstance(appContext)
                    .snapshot();

            try {
                // FileOutputStream truncates an existing backup, so each backup replaces the
                // previous one.
                out = new FileOutputStream(file);
                out = new BufferedOutputStream(out, 8192);

                XmlSerializer serializer = XmlUtil.newSerializer(out, "UTF-8");

                serializer.startDocument("UTF-8", null);

                // Written layout: a Backup element with Version 1 holding an AdvancedOptions
                // element and then a BestNetworkSwitcher element, each with its own Version
                // attribute of 1.
                serializer.startTag(null, XML_TAG_BACKUP);
                serializer.attribute(null, XML_ATTR_VERSION, BACKUP_VERSION_1);

                {
                    serializer.startTag(null, XML_TAG_ADVANCED_OPTIONS);
                    serializer.attribute(null, XML_ATTR_VERSION, ADVANCED_OPTIONS_VERSION_1);

                    AdvancedOptions.writeOptions(serializer, options);

                    serializer.endTag(null, XML_TAG_ADVANCED_OPTIONS);
                }

                {
                    serializer.startTag(null, XML_TAG_BEST_NETWORK_SWITCHER);
                    serializer.attribute(null, XML_ATTR_VERSION, BEST_NETWORK_SWITCHER_VERSION_1);

                    BestNetworkSwitcher.writePriorityXml(serializer,
                            appContext);

                    serializer.endTag(null, XML_TAG_BEST_NETWORK_SWITCHER);
                }

                serializer.endTag(null, XML_TAG_BACKUP);

                serializer.endDocument();
                // Flushed inside the try so that a write error is reported as failure instead of
                // the success message.
                out.flush();

                setMessage(R.string.backup_msg_backup_done);
            } catch (Exception x) {
                setFormattedMessage(R.string.backup_msg_backup_error, x.toString());
            } finally {
                XmlUtil.closeStream(out);
                waitForMinRunTime(start);
            }

            return null;
        }
    }

    private static String formatFileDateTime(Context context, File f) {
        int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

        // Uses the file's last-modified time, formatted as an abbreviated date with year and time.
        return DateUtils.formatDateTime(context, f.lastModified(), flags);
    }

    /**
     * With canCreate, returns the path in the backup directory once that directory exists; the
     * file itself may not exist yet. Otherwise it returns an existing file from the backup
     * directory, or else a file of the same name in the public Downloads directory. It returns
     * null when no external storage directory is reported or nothing qualifies.
     */
    private File getBackupFile(boolean canCreate) {
        File store = Environment.getExternalStorageDirectory();
        if (store != null) {
            File dir = new File(store, BACKUP_DIR);
            File f = new File(dir, BACKUP_FILE);

            if (canCreate) {
                // The file may not exist
                if (dir.exists() || dir.mkdirs() || dir.exists()) {
                    return f;
                }
            } else {
                // The file must exist
                if (f.exists()) {
                    return f;
                }
                f = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                if (f != null) {
                    f = new File(f, BACKUP_FILE);
                    if (f.exists()) {
                        return f;
                    }
                }
            }
        }

        return null;
    }

    private void hideProgressDialog(ProgressTask task) {
        // Acts only for the task that owns the dialog, so a stale task finishing cannot close a
        // dialog that belongs to another task.
        if (mProgressDialog != null && mProgressTask == task) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mProgressTask = null;
        }
    }

    private void setMessageBasic(String message) {
        mViewMessageBasic.setText(message);
        mViewMessageFileName.setVisibility(View.GONE);
        mViewMessageFileTime.setVisibility(View.GONE);
    }

    private void setMessageDirectory(String message, File f) {
        mViewMessageBasic.setText(message);
        if (f != null) {
            mViewMessageFileName.setText(f.getAbsolutePath());
            mViewMessageFileName.setVisibility(View.VISIBLE);
        } else {
            mViewMessageFileName.setVisibility(View.GONE);
        }
        mViewMessageFileTime.setVisibility(View.GONE);
    }

    private void setMessageFile(String message, File f) {
        mViewMessageBasic.setText(message);
        mViewMessageFileName.setText(f.getAbsolutePath());
        mViewMessageFileName.setVisibility(View.VISIBLE);
        mViewMessageFileTime.setText(formatFileDateTime(this, f));
        mViewMessageFileTime.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the dialog lazily. The task's title replaces the message only when the task changes;
     * in a recreated activity mProgressTask starts null, so a rebound task gets its title back.
     */
    private void showProgressDialog(ProgressTask task) {
        if (mProgressDialog == null) {
            ProgressDialog d = new ProgressDialog(this);
            d.setIndeterminate(true);
            d.setMessage(getString(R.string.backup_restore_title));
            // The dismiss listener clears both fields, so the busy state ends however the dialog
            // goes away.
            d.setOnDismissListener(this);
            d.setCancelable(false);

            mProgressDialog = d;
        }
        if (mProgressTask != task) {
            mProgressDialog.setMessage(getString(task.getTitleResId()));
        }
        mProgressDialog.show();
        mProgressTask = task;
    }

    private void startTask(ProgressTask task) {
        task.execute();
    }

    /**
     * Restore is enabled only when a backup file was found; otherwise the message shows the
     * directory where backups are written.
     */
    private void updateState() {
        File f = getBackupFile(false);
        if (f != null && f.exists()) {
            setMessageFile(getString(R.string.backup_msg_found_file), f);
            mButtonRestore.setEnabled(true);
        }
        else {
            File store = Environment.getExternalStorageDirectory();
            f = store != null ? new File(store, BACKUP_DIR) : null;
            setMessageDirectory(getString(R.string.backup_msg_no_file), f);
            mButtonRestore.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Clicks are ignored while a task's dialog is up, so only one task runs at a time.
        if (mProgressDialog == null) {
            if (viewId == R.id.backup_button_backup) {
                File f = getBackupFile(true);
                // A backup click does nothing when no storage directory exists or the directory
                // cannot be created.
                if (f != null) {
                    startTask(new BackupTask(this, f));
                }
            }
            else if (viewId == R.id.backup_button_restore) {
                File f = getBackupFile(false);
                if (f != null) {
                    startTask(new RestoreTask(this, f));
                }
                else {
                    // The file vanished since the last state check, so the button is brought back
                    // in line with that.
                    mButtonRestore.setEnabled(false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WifiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        mActionBar = ActionBarHelper.create(this);
        mActionBar.enableHomeUp();

        setContentView(R.layout.backup_restore_activity);

        mButtonBackup = (Button) findViewById(R.id.backup_button_backup);
        mButtonBackup.setOnClickListener(this);

        mButtonRestore = (Button) findViewById(R.id.backup_button_restore);
        mButtonRestore.setOnClickListener(this);

        mViewMessageBasic = (TextView) findViewById(R.id.backup_message_basic);
        mViewMessageFileName = (TextView) findViewById(R.id.backup_message_file_name);
        mViewMessageFileTime = (TextView) findViewById(R.id.backup_message_file_time);

        // Returns the task that the previous instance passed out in
        // onRetainNonConfigurationInstance, which is null when none was running.
        Object previous = getLastNonConfigurationInstance();
        if (previous instanceof ProgressTask) {
            ProgressTask progressTask = (ProgressTask) previous;
            progressTask.setActivity(this);
            showProgressDialog(progressTask);
        }

        updateState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the task so that its callbacks after this point do not touch this destroyed
        // instance.
        if (mProgressTask != null) {
            mProgressTask.setActivity(null);
            mProgressTask = null;
        }

        if (mProgressDialog != null) {
            // The dialog belongs to this instance's window, so it is dismissed here; a rebound
            // task creates a new one.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // hideProgressDialog nulls the field after dismissing, so a dismiss callback that arrives
        // later finds no match and changes nothing.
        if (mProgressDialog == dialog) {
            mProgressDialog = null;
            mProgressTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && mActionBar != null && mActionBar.isHomeItem(item.getItemId())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running task, or null, to the next instance so that the work and its dialog
        // survive the configuration change.
        return mProgressTask;
    }
}
