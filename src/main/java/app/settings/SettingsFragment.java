/*
 * Builds the settings screen from a preference XML, finds each entry by key, and fills summaries
 * and the switch from values stored in AppPrefs. Clicks on six entries are routed through
 * onPreferenceClick. The process and PDF-size entries open a list dialog whose listener writes
 * back into this fragment's public fields and dismisses the shared dialog field. The email and
 * page-details entries use EmailChangeListener and PageDetailsPrefListener. The other entries
 * launch a feedback mail chooser, the privacy page or a backup screen.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.BackUpActivity;
import com.jaldetor.camscan.ui.activity.BackUpChooseActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.adapter.ProgressAdapter;
import app.filemenu.AppPrefs;
import app.filemenu.FileDialogs;
import app.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Cached in onCreate and used for resources, inflaters and intents, so it must be set before
     * any click arrives.
     */
    public Activity activity;
    /**
     * The AppPrefs singleton; the listener classes reach storage through it and its prefs.
     */
    public AppPrefs settings;
    public Preference pdfSizePref, processPref, emailPref, contactPref, backupPref;
    public Preference privacyPref;
    public SwitchPreference showPageDetailsPref;
    public Preference expiredPref;
    /**
     * After onCreate these are zero-based positions into processNames and pageNames, though
     * storage keeps them shifted by one. The choice listeners overwrite them, so reopening a
     * dialog highlights the latest pick.
     */
    public int processIndex, pdfSizeIndex;
    public String[] pageNames;
    public boolean showPageDetails;

    public PreferenceCategory generalCategory;
    /**
     * Holds the most recently built list dialog, which the choice listeners dismiss. It is
     * reassigned before each list dialog gets its listener.
     */
    public AlertDialog dialog;
    public String[] processNames;
    /**
     * email holds the current address and is handed to the email dialog as its starting value. The
     * two texts are templates whose "XXXX" is replaced by a date.
     */
    public String email, expiresOnText, expiredOnText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // The XML must be inflated before the findPreference calls below, or they find nothing.
        addPreferencesFromResource(R.xml.setting);
        settings = AppPrefs.getInstance(activity);

        processPref = findPreference("setting_defaultprocess");
        pdfSizePref = findPreference("setting_defaultpdfsize");
        emailPref = findPreference("setting_emailtomyself");
        privacyPref = findPreference("setting_privacypolicy");
        contactPref = findPreference("setting_contactus");
        backupPref = findPreference("setting_backupandrestore");

        expiredPref = findPreference("setting_expired");

        generalCategory = (PreferenceCategory) findPreference("title_general");

// preference value binding
        showPageDetailsPref = (SwitchPreference) findPreference("setting_showpagedetials");

// preference listening
        processPref.setOnPreferenceClickListener(this);
        pdfSizePref.setOnPreferenceClickListener(this);
        emailPref.setOnPreferenceClickListener(this);
        contactPref.setOnPreferenceClickListener(this);
        privacyPref.setOnPreferenceClickListener(this);
        backupPref.setOnPreferenceClickListener(this);

        expiresOnText = activity.getResources().getString(R.string.expireson);
        expiredOnText = activity.getResources().getString(R.string.expiredon);

// load stored settings to control
        processIndex = settings.getDefaultProgress();
        pdfSizeIndex = settings.getDefaultPdfSize();
        showPageDetails = settings.isShowPageDetails();

        processNames = activity.getResources().getStringArray(R.array.defaultprogress);
        email = settings.getDefaultEmail();
        pageNames = getResources().getStringArray(R.array.defaultpage);

// binding preference and control
        if (settings.getExpirationTime() == 0) {
            generalCategory.removePreference(expiredPref);
        } else {
            long expriationTime = settings.getExpirationTime();
            // The US locale keeps month names in English whatever the device language.
            String dateString = (new SimpleDateFormat("MMM dd, yyyy", Locale.US)).format(new Date(expriationTime));
            if (dateString == null || dateString.equals("")) {
                generalCategory.removePreference(expiredPref);
            } else {
                // isgold selects the "expires on" wording; otherwise the "expired on" wording is
                // used.
                if (MyApplication.isgold) {
                    expiredPref.setTitle(expiresOnText.replace("XXXX", dateString));
                } else {
                    expiredPref.setTitle(expiredOnText.replace("XXXX", dateString));
                }
            }
        }

        // The summary is left at its XML default when no address is stored.
        if (email != null && !email.equals("")) {
            emailPref.setSummary(email);
        }
        if (showPageDetails) {
            showPageDetailsPref.setChecked(true);
        } else {
            showPageDetailsPref.setChecked(false);
        }
        // The pre-decrement turns the stored one-based size into a list position before indexing,
        // so stored 1 becomes 0. The stored value must therefore be at least 1.
        pdfSizePref.setSummary(pageNames[--pdfSizeIndex]);
        // stored process value 0 maps to the last list entry, others are shifted by one
        if (processIndex == 0) {
            processIndex = 6;
        } else {
            processIndex--;
        }
        // Traced through the mapping above, stored 0 gives index 6 and stored 3 gives index 2;
        // ProcessChoiceListener writes the inverse.
        processPref.setSummary(processNames[processIndex]);

// set preference change listener
        showPageDetailsPref.setOnPreferenceChangeListener(new PageDetailsPrefListener(this));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys without a case here fall through and do nothing.
        switch (preference.getKey()) {
            case "setting_defaultprocess":
                // The list layout is inflated with no parent because the AlertDialog hosts it as
                // its custom view.
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_recycleview, null, false);
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getResources().getString(R.string.setting_defaultprocess))
                        .setView(view)
                        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null)
                        .create();
                dialog.show();
                RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
                // processIndex is the highlighted row, so it must already be zero-based, which
                // onCreate ensures.
                ProgressAdapter adapter = new ProgressAdapter(activity, processNames, processIndex);
                recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                recyclerView.setAdapter(adapter);
                // The listener is attached after the adapter is set, and row clicks reach
                // ProcessChoiceListener through it.
                adapter.listener = new ProcessChoiceListener(this, adapter);
                break;
            case "setting_emailtomyself":
                FileDialogs filesDialog = new FileDialogs(activity);
                // The current address seeds the dialog, and EmailChangeListener writes the result
                // back into this fragment.
                filesDialog.showEmailDialog(email, new EmailChangeListener(this));
                break;
            case "setting_defaultpdfsize":
                View sizeView = activity.getLayoutInflater().inflate(R.layout.dialog_recycleview, null, false);
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getResources().getString(R.string.setting_defaultpdfsize))
                        .setView(sizeView)
                        .setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null)
                        .create();
                dialog.show();
                RecyclerView sizeRecyclerView = sizeView.findViewById(R.id.recyclerview);
                // pdfSizeIndex was decremented in onCreate, so it is a valid zero-based row here.
                ProgressAdapter sizeAdapter = new ProgressAdapter(activity, pageNames, pdfSizeIndex);
                sizeRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
                sizeRecyclerView.setAdapter(sizeAdapter);
                sizeAdapter.listener = new PdfSizeChoiceListener(this, sizeAdapter);
                break;
            case "setting_contactus":
                Context context = activity;
                String appVersionString = "";
                PackageInfo pInfo = null;

                PackageManager packageManager = context.getPackageManager();
                try {
                    pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // This builds a string such as "1.2 , Pixel , API 30". The subject then becomes
                // "Camera Scanner Feedback(1.2 , Pixel , API 30)".
                appVersionString = AppUtils.newBuilder(appVersionString)
                        .append(pInfo.versionName)
                        .append(" , ")
                        .append(Build.MODEL)
                        .append(" , ")
                        .append("API ")
                        .append(Build.VERSION.SDK_INT)
                        .toString();
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                final String emailaddresslist[] = {"feedback@support.example"};
                String subject = AppUtils.concat("Camera Scanner Feedback(", appVersionString, ")");

                final List<Intent> intentList = new ArrayList<>();
                // Finds every activity answering ACTION_SEND with type "plain/text". If none is
                // found, nothing happens and no toast is shown.
                List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(emailIntent, 0);
                if (!resInfo.isEmpty()) {
                    for (final ResolveInfo info : resInfo) {
                        // Each candidate gets its own ACTION_SEND_MULTIPLE intent. For matches,
                        // the "Feedback" subject is overwritten below with the versioned one.
                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        final String packageName = info.activityInfo.packageName.toLowerCase();
                        final String name = info.activityInfo.name.toLowerCase();

                        // Names are lowercased first, so matching is case-insensitive. The test is
                        // a package or activity name containing "mail", a package containing
                        // "inbox" or "outlook", or an activity name containing "blue".
                        if (packageName.contains("mail") || name.contains("mail") ||
                                packageName.contains("inbox") ||
                                packageName.contains("outlook") ||
                                name.contains("blue")
                        ) {
                            intent.putExtra(Intent.EXTRA_EMAIL, emailaddresslist);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            // Pinning the package makes each intent open that one app directly.
                            intent.setPackage(info.activityInfo.packageName);
                            intentList.add(intent);
                        }
                    }
                    if (intentList.size() > 0) {
                        // The first match becomes the chooser's main intent, and the remaining
                        // matches are offered as extra initial intents.
                        final Intent intent = intentList.remove(0);
                        final Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.feedback));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                        startActivityForResult(chooserIntent, 3);
                    } else {
                        // This toast appears only when some app answered the query but none passed
                        // the name filter.
                        Toast.makeText(activity, "Can't find mail application", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "setting_privacypolicy":
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("https://policy.example/privacy");
                intent.setData(uri);
                startActivity(intent);
                break;
            case "setting_backupandrestore":
                // A stored backup method of 0 opens the screen for choosing a method; any other
                // value opens the backup screen directly.
                if (settings.getBackupMethod() == 0) {
                    Intent backupIntent = new Intent();
                    backupIntent.setClass(activity, BackUpChooseActivity.class);
                    startActivity(backupIntent);
                } else {
                    Intent backupIntent = new Intent();
                    backupIntent.setClass(activity, BackUpActivity.class);
                    startActivity(backupIntent);
                }
                break;
        }
        // Returning false reports the click as not handled, so the preference's default click
        // handling may still run.
        return false;
    }
}
