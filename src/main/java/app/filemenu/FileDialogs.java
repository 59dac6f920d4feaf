/*
 * Builds the dialogs, share sheet and popup menu setup for one Activity's file screens. They cover
 * deleting, moving or copying, creating and renaming entries, the PDF password, the default email,
 * page size, page option, the anti-theft text, jumping to a page and the share sheet. Persistent
 * choices go through the AppPrefs singleton, and button and row handlers are handed this object so
 * they can reach it. Instance fields carry state between a dialog and its handlers, so one
 * FileDialogs should drive one dialog of each kind at a time. loadShareApps touches views that
 * only showShareDialog binds, so it must run after showShareDialog has looked them up.
 */
package app.filemenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaldetor.camscan.R;
import com.jaldetor.camscan.ui.activity.IAPActivity;
import com.jaldetor.camscan.ui.activity.MyApplication;

import app.adapter.MoveOrCopyAdapter;
import app.adapter.PageSizeAdapter;
import app.adapter.ShareFileAdapter;
import app.model.AppItem;
import app.model.ImageOptions;
import app.model.KeyValue;
import app.permission.PermissionHelper;
import app.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no static state, so every screen that creates one gets its own fields, cached app lists
 * and share-view references.
 */
public class FileDialogs
{
    /**
     * The host Activity supplies resources, layout inflation, dialog context, system services and
     * startActivity for every dialog built here.
     */
    public Activity activity;
    /**
     * Shared preferences wrapper; password, email, export size, page size, orientation and
     * anti-theft settings are read from and written to it directly.
     */
    public AppPrefs settings;

    public FirebaseAnalytics analytics;

    public FileDialogs(Activity act)
    {
        activity = act;
        settings = AppPrefs.getInstance(act);
        // Field initializers run before the constructor body, so the declared default of 2 for
        // exportQuality is always replaced here by the stored default PDF size.
        exportQuality = settings.getDefaultPdfSize();

        analytics = FirebaseAnalytics.getInstance(act);
    }

    /**
     * Shows a two-button prompt. Only OK goes to ConfirmDeleteListener with the callback, folder
     * and files. Cancel does nothing, so the callback is never called from here.
     */
    public void showConfirmDialog(String prompt, final DeleteCallback callback, final String folder, final ArrayList<ImageOptions> originfiles)
    {
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity);
        // The prompt text is used as the dialog message; no separate title is set.
        mDialogBuilder.setMessage(prompt);
        mDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new ConfirmDeleteListener(this, callback, folder, originfiles));
        // The empty listener only lets Cancel appear; AlertDialog dismisses itself after any
        // button click, so nothing else has to happen here.
        mDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        AlertDialog mDialog = mDialogBuilder.create();

        mDialog.show();
    }

    /**
     * Only the wording changes with document; both branches go through showConfirmDialog with the
     * same folder and callback.
     */
    public void showDeleteDialog(String folder, final DeleteCallback callback, boolean document)
    {
        String prompt;

        prompt = activity.getResources().getString(R.string.deletethispage);
        if (document)
            prompt = activity.getResources().getString(R.string.deletethisdocument);

        // Passes null as the file list, so for these single deletions ConfirmDeleteListener
        // receives only the folder path.
        showConfirmDialog(prompt, callback, folder, null);
    }

    // The page screens delete one page, so they take the page prompt.
    public void showDeleteDialog(String folder, final DeleteCallback callback)
    {
        showDeleteDialog(folder, callback, false);
    }

    /**
     * Implemented by the screens that delete; the listener that does the deletion decides when
     * each method is called.
     */
    public interface DeleteCallback
    {
        void onDeleted();
        void onDeleteStarted();
    }

    /**
     * Called when a move or copy has finished, so the caller can reload its list.
     */
    public interface DoneCallback
    {
        void onDone();
    }

    /**
     * moveorcopy true means move, false means copy, and only the title differs here. The chosen
     * target is handled by MoveTargetSelectionListener, and a new target by NewTargetClickListener; both get the
     * same dialog so they can dismiss it.
     */
    public void showMoveOrCopyDialog(final boolean moveorcopy, final ArrayList<ImageOptions> currentpath, final ArrayList<ImageOptions> selectedlist, final boolean isDocument, final DoneCallback callback)
    {
        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_moveorcopy, null);
        String title = activity.getResources().getString(R.string.moveto);
        if (!moveorcopy)
            title = activity.getResources().getString(R.string.copyto);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity);
        // A null listener is enough, because the dialog dismisses itself when Cancel is tapped.
        mDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null);
        mDialogBuilder.setView(view);

        // The dialog is created before any listener is attached so both listeners can be handed
        // the same instance to dismiss.
        final AlertDialog mDialog = mDialogBuilder.create();

        final RelativeLayout addnewrlayout = view.findViewById(R.id.addnew_rl);
        final ImageView addnewimage = view.findViewById(R.id.addnew_iv);
        TextView titleTV = view.findViewById(R.id.title_tv);
        titleTV.setText(title);
        RecyclerView recyclerview = view.findViewById(R.id.recyclerview);

        // The adapter lists the entries in currentpath; isDocument is passed on so it shows the
        // matching kind of target.
        final MoveOrCopyAdapter adapter = new MoveOrCopyAdapter(activity, currentpath, isDocument);

        // The "add new" row shows a new-document icon when the targets are documents and a
        // new-folder icon otherwise, matching the kind of item NewTargetClickListener creates.
        if (isDocument)
            addnewimage.setImageResource(R.mipmap.dialog_newdoc);
        else
            addnewimage.setImageResource(R.mipmap.dialog_newfolder);

        addnewrlayout.setOnClickListener(new NewTargetClickListener(this, isDocument, mDialog, moveorcopy, selectedlist, callback));

        // Row taps in the list reach MoveTargetSelectionListener through the adapter's public
        // listener field, which must be set before the adapter is attached.
        adapter.listener = new MoveTargetSelectionListener(this, mDialog, moveorcopy, selectedlist, currentpath, isDocument, callback);
        recyclerview.setLayoutManager(new LinearLayoutManager(activity));
        recyclerview.setAdapter(adapter);

        mDialog.show();
    }

    public interface NewItemCallback
    {
        void onCreated(String newname);
        void onCreateFailed();
    }

    /**
     * Proposes a free default name, lets the user edit it, and creates the directory under
     * CamScan/Folders or CamScan/Documents depending on isfolder.
     */
    public void showNewItemDialog(final boolean isfolder, final NewItemCallback callback)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_newfolder, null);

        String title = activity.getResources().getString(R.string.newfolder);
        if (!isfolder)
            title = activity.getResources().getString(R.string.newdocument);

        // Everything this app stores lives under the app-specific external files directory, so
        // both the default name and the final path are built from it.
        File storeFolder = activity.getExternalFilesDir("");
        String storePath = storeFolder.toString();

        String name = "";
        if (isfolder)
            name = activity.getString(R.string.newfolder);
        else
            name = activity.getString(R.string.newdocument);

        File file;
        if (isfolder)
            file = new File(storePath + "/CamScan/Folders/" + name);
        else
            file = new File(storePath + "/CamScan/Documents/" + name);

        // Suffixes count up from 1 until a free name is found: if "New folder" and "New folder(1)"
        // exist, the loop tries "(1)", then "(2)", and stops on the first path that does not
        // exist.
        int newindex = 1;
        while (file.exists())
        {
            if (isfolder)
                file = new File(storePath+"/CamScan/Folders/" + name + "("+newindex+")");
            else
                file = new File(storePath+"/CamScan/Documents/" + name + "("+newindex+")");
            newindex++;
        }

        // Only the last path segment is offered for editing; the full path is rebuilt from the
        // typed text on OK.
        final String newname = file.getName();

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity);
        mDialogBuilder.setTitle(title);
        // A null listener here only makes the OK button exist; the real handler replaces it after
        // show so an empty name can keep the dialog open.
        mDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), null);
        mDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null);
        mDialogBuilder.setView(view);

        final AlertDialog mDialog = mDialogBuilder.create();

        final EditText edittext = view.findViewById(R.id.edit_tv);
        edittext.setText(newname);
        edittext.setSelection(newname.length());

        // The dialog must be shown before getButton is called, because AlertDialog creates its
        // buttons during show.
        mDialog.show();
        ImageUtils.showKeyboard(edittext);

        // Keyboard display and focus are both requested after show so the field is attached to a
        // window when they run.
        ImageUtils.focusInput(edittext);

        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String input = edittext.getText().toString();
                // An empty name leaves the dialog open with a toast, because this handler replaced
                // the one that would dismiss automatically.
                if (input == null || input.equals(""))
                {
                    ImageUtils.showToast(activity, activity.getResources().getString(R.string.filenameisrequired));
                }
                else
                {
                    mDialog.dismiss();

                    File newfile;
                    String newfilename = edittext.getText().toString();
                    // The storage root is read again rather than reused, since the dialog may stay
                    // open a while before OK is tapped.
                    String storePath = activity.getExternalFilesDir("").toString();

                    if (isfolder)
                        newfile = new File(storePath + "/CamScan/Folders/" + newfilename);
                    else
                        newfile = new File(storePath + "/CamScan/Documents/" + newfilename);

                    String retpath = null;
                    // A typed name is not given a numeric suffix: if it already exists nothing is
                    // created and retpath stays null, which routes to onCreateFailed.
                    if (!newfile.exists()) // no same name
                    {
                        newfile.mkdirs();
                        // The callback gets the full path of the new directory, not just the typed
                        // name.
                        retpath = newfile.getPath();
                    }

                    if (retpath != null)
                    {
                        if (callback != null)
                            callback.onCreated(retpath);
                    }
                    else
                    {
                        if (callback != null)
                            callback.onCreateFailed();
                    }
                }

            }
        });

        // Runs on every dismissal, whether by OK, Cancel or back, so the keyboard opened at show
        // time is toggled away in all cases.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    public interface RenameCallback
    {
        void onRenamed(String newname);
    }

    /**
     * Renames an existing folder or document directory in place and reports the new display name;
     * it does not touch anything inside the directory.
     */
    public void showRenameDialog(final String oldName, final String parentPath, final boolean isfolder, final RenameCallback callback)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_newfolder, null);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity);
        String title = activity.getResources().getString(R.string.action_rename);
        mDialogBuilder.setTitle(title);
        mDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), null);
        mDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null);
        mDialogBuilder.setView(view);

        final AlertDialog mDialog = mDialogBuilder.create();

        final EditText editText = view.findViewById(R.id.edit_tv);
        // Focus is requested before show here, and the keyboard after show, so the text field owns
        // input as soon as the window appears.
        ImageUtils.focusInput(editText);
        mDialog.show();
        ImageUtils.showKeyboard(editText);

        editText.setText(oldName);
        editText.setHint(oldName);
        // Selects the whole old name, so typing replaces it rather than appending to it.
        editText.setSelection(0, oldName.length());


        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes before validation, so an empty name ends the rename with a
                // toast instead of keeping the dialog open.
                mDialog.dismiss();

                String input = editText.getText().toString();
                if (input == null || input.equals(""))
                {
                    ImageUtils.showToast(activity, activity.getResources().getString(R.string.filenameisrequired));
                }
                else
                {
                    boolean isSuccess = false;
                    // An unchanged name counts as success without any file operation, and the
                    // callback still runs with that same name.
                    if (oldName.equals(editText.getText().toString()))
                        isSuccess = true;
                    else {
                        String storePath = activity.getExternalFilesDir("").toString();
                        String currentpath;
                        // Folders live directly under CamScan/Folders; a document lives in its
                        // parent folder when parentPath is set (parentPath "Work" gives
                        // CamScan/Folders/Work/) and under CamScan/Documents otherwise.
                        if (isfolder)
                            currentpath = storePath + "/CamScan/Folders/";
                        else {
                            if (parentPath != null && !parentPath.equals(""))
                                currentpath = storePath + "/CamScan/Folders/" + parentPath + "/";
                            else
                                currentpath = storePath + "/CamScan/Documents/";
                        }

                        File oldfile, renamedfile;
                        oldfile = new File(currentpath + oldName);
                        renamedfile = new File(currentpath + editText.getText().toString());
                        // An existing target is refused before renameTo is tried, so another entry
                        // is never overwritten by the rename.
                        if (renamedfile.exists()) {
                            isSuccess = false;
                        } else if (oldfile.exists()) {
                            // The result of renameTo decides success; when the old entry is
                            // missing, isSuccess stays false and the same "name exists" toast is
                            // shown.
                            isSuccess = oldfile.renameTo(new File(currentpath + editText.getText().toString()));
                        }
                    }

                    if (isSuccess) {
                        if (callback != null)
                            callback.onRenamed(input);
                    } else {
                        ImageUtils.showToast(activity, activity.getResources().getString(R.string.nameexist));
                    }
                }

                mDialog.dismiss();
            }
        });
    }

    /**
     * Index of the highlighted row, shared by the page-size and page-jump pickers; PageSizeBinding
     * gets this object and the OK handlers read the field.
     */
    public int pageSizeIndex;

    /**
     * These views belong to the share sheet that is currently open; showShareDialog assigns them
     * and loadShareApps hides them before refreshing.
     */
    public ShareFileAdapter recentAppsAdapter, allAppsAdapter;
    public TextView shareLineView;
    public RecyclerView shareListView, usedAppsView;
    /**
     * Set to 82 percent of the display height when the share sheet opens; the window and its
     * scroll view both use it.
     */
    public int dialogHeight;

    /**
     * The share format: 1 PDF, 2 images, 3 text; it chooses the MIME type, the saved-app key and
     * which cached list loadShareApps fills.
     */
    public int shareType = 1;

    /**
     * True only while the cached list for the current type is empty, so installed apps are queried
     * once per type for each FileDialogs.
     */
    public boolean shouldQueryApps;

    /**
     * exportSize picks the row: 0 original, 1 medium, 2 small, and formatFileSize maps the same
     * values to its size estimate.
     */
    public int exportSize = 1, exportQuality = 2;
    /**
     * Mirrors the password switch while showPdfPasswordDialog is open; the switch handler flips it
     * and the OK handler saves from it.
     */
    public boolean passwordEnabled;

    public interface SignatureDrawListener
    {
    }

    /**
     * One cache per share type, filled the first time that type is shown; later openings reuse
     * them without asking PackageManager again.
     */
    public ArrayList<AppItem> pdfApps = new ArrayList<AppItem>();
    public ArrayList<AppItem> imageApps = new ArrayList<AppItem>();
    public ArrayList<AppItem> textApps = new ArrayList<AppItem>();
    /**
     * The saved favourites of the current type that are still present in its cache, rebuilt on
     * every loadShareApps call.
     */
    public ArrayList<AppItem> selectedApps = new ArrayList<AppItem>();
    /**
     * Mirrors the anti-theft switch; AntiTheftToggleClickListener receives this object and the
     * switch.
     */
    public boolean antiTheftOn = false;

    public interface ShareCallback
    {
        void onAppChosen(AppItem app);
    }

    /**
     * The screen handles these for the popup menu: opening and closing its share flow and asking
     * for a permission before an action runs.
     */
    public interface ShareMenuCallback
    {
        void onOpen();
        void onClose();
        void onPermission(PermissionHelper.PermissionCallback callback);
    }

    public interface SortListener
    {
        void onSortChanged(int sortType);
    }

    /**
     * onClear is used when the user confirms an empty address, after the saved default has been
     * wiped.
     */
    public interface EmailCallback
    {
        void onEmailEntered(String email);

        void onClear();
    }

    public interface ConfirmListener
    {
        void onConfirmed();
    }

    public interface PageJumpListener
    {
        void onPageSelected(int index);
    }

    public interface PageOptionListener
    {
        void onOptionSelected(int option);
    }

    public interface AntiTheftListener
    {
        void onAntiTheftSaved(String path);
    }

    /**
     * Equal titles return 0 at once; otherwise both are lowercased first, so "gmail" sorts after
     * "Drive" because "drive" comes before "gmail".
     */
    public Comparator<AppItem> appNameComparator = new Comparator() {

        @Override
        public int compare(Object object1, Object object2) {

            AppItem s1 = (AppItem) object1;

            AppItem s2 = (AppItem) object2;

            if (s1.title.equals(s2.title)) {

                return 0;

            }

            return s1.title.toLowerCase().compareTo(s2.title.toLowerCase());
        }
    };

    /**
     * onExportReady receives the prepared path and whether the files are text; onExportFailed
     * receives the share type that failed.
     */
    public interface ExportCallback
    {
        void onExportFailed(int shareType);

        void onExportReady(String zippath, boolean textfiles);
    }

    public interface PasswordCallback
    {
        /**
         * Every call from this class passes true, both on OK and from the dismissal reset.
         */
        void onPasswordSet(boolean passwordchanged);
    }

    /**
     * pos travels as the "fromwhich" extra for the purchase screen; the password and anti-theft
     * gates here pass 4.
     */
    public void openIapActivity(int pos)
    {
        Intent intent = new Intent();
        intent.putExtra("fromwhich", pos);
        intent.setClass(activity, IAPActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Static so it can be used without a FileDialogs; the dialog cannot be cancelled by back or
     * outside taps, and it is returned unshown, so the caller must show and dismiss it.
     */
    public static Dialog createLoadingDialog(Context context, String tip)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        LinearLayout layout = view.findViewById(R.id.dialog_view);
        TextView tipText = view.findViewById(R.id.tipTextView);
        tipText.setText(tip);

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

    /**
     * Edits the stored PDF password and its on/off flag; oldName is the current password that
     * pre-fills the field.
     */
    public void showPdfPasswordDialog(String oldName, final PasswordCallback callback)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_setpdfpassword, null);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity);
        String title = activity.getResources().getString(R.string.action_password);
        mDialogBuilder.setTitle(title);
        mDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), null);
        mDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null);
        mDialogBuilder.setView(view);

        final AlertDialog mDialog = mDialogBuilder.create();

        final EditText edittext = view.findViewById(R.id.edit_tv);
        final Switch passwordSwitch = view.findViewById(R.id.setpassword);
        mDialog.show();

        // The keyboard opens when there is no old password or when a callback is given; only a
        // non-empty password with no callback skips it.
        if (oldName == null || oldName.equals("") || callback != null)
            ImageUtils.showKeyboard(edittext);

        // The dialog opens in the stored state: the field can be edited only while the password is
        // on.
        if (settings.isPassword())
        {
            passwordEnabled = true;
            passwordSwitch.setChecked(true);
            edittext.setEnabled(true);
        }
        else
        {
            passwordEnabled = false;
            passwordSwitch.setChecked(false);
            edittext.setEnabled(false);
        }

        // The click handler flips passwordEnabled itself and sets the switch to match, so the
        // field and the switch stay in the same state.
        passwordSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (passwordEnabled)
                {
                    passwordEnabled = false;
                    passwordSwitch.setChecked(false);
                    edittext.setEnabled(false);
                }
                else
                {
                    passwordEnabled = true;
                    passwordSwitch.setChecked(true);
                    edittext.setEnabled(true);
                }
            }
        });

        edittext.setText(oldName);
        edittext.setHint(activity.getResources().getString(R.string.action_password));
        // Selecting the whole old password lets typing replace it.
        edittext.setSelection(0, oldName.length());

        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turning the password on with an empty field is refused and the dialog stays
                // open, because this handler replaced the automatic dismissal.
                if (passwordEnabled && edittext.getText().toString().equals("")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.passwordneed), Toast.LENGTH_SHORT).show();
                }
                else {
                    mDialog.dismiss();

                    // The typed text is stored even when the password is off, so turning it back
                    // on later can reuse it.
                    settings.prefs.edit().putString("pdfpassword", edittext.getText().toString()).apply();

                    if (passwordEnabled) {
                        settings.setPassword(true);
                    } else {
                        settings.setPassword(false);
                    }
                    if (callback != null)
                        callback.onPasswordSet(true);
                }
            }
        });

        // Runs after OK, Cancel or back alike; when both the field and the stored password are
        // empty, the password is forced off and the callback is told.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (edittext.getText().toString().equals("") && settings.getPdfPassword().equals("")) {
                    settings.prefs.edit().putString("pdfpassword", edittext.getText().toString()).apply();
                    settings.setPassword(false);
                    if (callback != null)
                        callback.onPasswordSet(true);
                }
            }
        });
    }

    /**
     * Each call builds a new drawable, because a Drawable keeps its own bounds and state and so
     * cannot be shared between the rows it styles.
     */
    public final Drawable createSelectorBackground()
    {
        // The radius is 18dp for all four corners, so each corner gets the same x and y value in
        // the eight-value array.
        int corner = ImageUtils.dpToPx(activity, 18);
        int border = ImageUtils.dpToPx(activity, 1);
        int normalcolor = activity.getResources().getColor(R.color.graycolor4);
        int pressedcolor = activity.getResources().getColor(R.color.iapbuynormalcolor);
        int strokecolor = activity.getResources().getColor(R.color.black2);
        GradientDrawable gd_normal = new GradientDrawable();
        gd_normal.setShape(GradientDrawable.RECTANGLE);
        gd_normal.setStroke(border, strokecolor);
        gd_normal.setColor(normalcolor);
        gd_normal.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

        GradientDrawable gd_pressed = new GradientDrawable();
        gd_pressed.setShape(GradientDrawable.RECTANGLE);
        gd_pressed.setStroke(border, pressedcolor);
        gd_pressed.setColor(pressedcolor);
        gd_pressed.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});

        StateListDrawable pressedback = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so a focused row shows the
        // normal look even when it is selected; a selected or pressed row shows the highlight
        // colour.
        pressedback.addState(new int[]{ android.R.attr.state_focused }, gd_normal);
        pressedback.addState(new int[]{ android.R.attr.state_selected }, gd_pressed);
        pressedback.addState(new int[]{ android.R.attr.state_pressed, -android.R.attr.state_selected}, gd_pressed);
        pressedback.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_selected}, gd_pressed);
        // The empty state set matches anything, so it must stay last as the fallback look.
        pressedback.addState(new int[]{ }, gd_normal);
        return pressedback;
    }

    /**
     * Fills selectedApps and, when needed, the per-type app cache, then posts RefreshListTask with
     * the callback to redraw the lists on the UI thread.
     */
    public final void loadShareApps(boolean multiple, boolean appsonly, ShareCallback callback)
    {
        // Both views are hidden first; RefreshListTask, which receives this object, runs
        // afterwards.
        usedAppsView.setVisibility(View.GONE);
        shareLineView.setVisibility(View.GONE);

        Intent openIntent = null;
        // SEND_MULTIPLE is used when more than one file will be shared, so only apps that accept
        // several files are found.
        if (!multiple)
            openIntent = new Intent(Intent.ACTION_SEND);
        else
            openIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shouldQueryApps = false;
        String sharedappstr = "";

        // The MIME type is set only when that type's cache is empty; with a filled cache the
        // intent is never queried, so its missing type does no harm.
        if (shareType == 1) //PDF
        {
            sharedappstr = settings.prefs.getString("sharepdfapps", "");
            if (pdfApps.size() == 0) {
                openIntent.setType("application/pdf");
                shouldQueryApps = true;
            }
        }
        else if (shareType == 2) //JPG
        {
            sharedappstr = settings.prefs.getString("sharejpgapps", "");
            if (imageApps.size() == 0) {
                openIntent.setType("image/*");
                shouldQueryApps = true;
            }
        }
        else if (shareType == 3) {
            sharedappstr = settings.prefs.getString("sharetxtapps", "");
            if (textApps.size() == 0) {
                openIntent.setType("text/*");
                shouldQueryApps = true;
            }
        }


        // Cleared on every call so switching type never keeps favourites from the previous type.
        selectedApps.clear();
        List<KeyValue> selectedlist = new ArrayList<>();
        // Saved apps are a JSON array of KeyValue: name is the package name and value is the
        // activity class name. An empty or missing pref leaves the list empty.
        if (sharedappstr != null && !sharedappstr.equals("")) {
            // fastjson builds the KeyValue list; the loop copies it into a fresh list.
            List<KeyValue> parsedlist = JSON.parseArray(sharedappstr, KeyValue.class);
            selectedlist = new ArrayList<>();
            for (KeyValue kv : parsedlist)
                selectedlist.add(kv);
        }


        // With shareType outside 1 to 3 nothing was set up, so no query runs and every list stays
        // as it was.
        if (shouldQueryApps) {
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resList = pm.queryIntentActivities(openIntent, 0);
            Log.v("mtest","aaaaaa2");
            if (!resList.isEmpty()) {
                for (ResolveInfo ri : resList) {
                    boolean iscorrectemail = false;
                    // Without appsonly every resolved activity is kept; with it, only those whose
                    // package or class name holds "mail", whose package holds "inbox" or
                    // "outlook", or whose class name holds "blue" (compared in lower case).
                    if (!appsonly || (ri.activityInfo.packageName.toLowerCase().contains("mail") || ri.activityInfo.name.toLowerCase().contains("mail") ||
                            ri.activityInfo.packageName.toLowerCase().contains("inbox") || ri.activityInfo.packageName.toLowerCase().contains("outlook")
                            || ri.activityInfo.name.toLowerCase().contains("blue")))
                        iscorrectemail = true;

                    if (iscorrectemail)
                    {
                        AppItem recommend = new AppItem();
                        recommend.title = ri.loadLabel(pm).toString();
                        Drawable draw = ri.loadIcon(pm);
                        recommend.icon = draw;
                        // url holds the activity class name and subtitle the package name; the
                        // favourites match below compares both with the saved KeyValue pairs.
                        recommend.url = ri.activityInfo.name;
                        recommend.subtitle = ri.activityInfo.packageName;
                        if (shareType == 1)
                            pdfApps.add(recommend);
                        else if (shareType == 2)
                            imageApps.add(recommend);
                        else if (shareType == 3)
                            textApps.add(recommend);
                    }
                }
            }

            // Only the list that was just filled is sorted, by the case-insensitive title
            // comparator.
            if (shareType == 1)
                Collections.sort(pdfApps, appNameComparator);
            else if (shareType == 2)
                Collections.sort(imageApps, appNameComparator);
            else if (shareType == 3)
                Collections.sort(textApps, appNameComparator);
        }


        // Walking the saved list in the outer loop keeps selectedApps in saved order; a saved pair
        // listed twice adds the app twice.
        for (int i = 0; i < selectedlist.size(); i++)
        {
            ArrayList<AppItem> mimetypelist = new ArrayList<AppItem>();
            if (shareType == 1) //PDF
                mimetypelist = pdfApps;
            else if (shareType == 2) //JPG
                mimetypelist = imageApps;
            else if (shareType == 3)
                mimetypelist = textApps;

            for (AppItem ai : mimetypelist) {
                // Both the package and the class must match, so a favourite whose app is no longer
                // installed is silently dropped.
                if (ai.subtitle.equals(selectedlist.get(i).name) && ai.url.equals(selectedlist.get(i).value)) {
                    selectedApps.add(ai);
                }
            }
        }

        Log.v("mtest","aaaaaa3");
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so this method can be called from either.
        activity.runOnUiThread(new RefreshListTask(this, callback));
    }

    /**
     * Builds the bottom-sheet share dialog. With currentpath it exports that folder's files;
     * otherwise it uses pagefiles minus the ad rows. The total size computed here feeds the
     * size label for every quality choice.
     */
    public void showShareDialog(String currentpath, final ArrayList<ImageOptions> pagefiles, final boolean needtxt, final boolean appsonly, final ExportCallback callback)
    {
        // The byte total computed here feeds every size label in the sheet; it is measured once
        // when the sheet opens.
        long filesize = 0;
        if (currentpath != null)
        {
            ArrayList<ImageOptions> zipfiles = FileUtil.getFolderFiles(new File(currentpath));
            long totalfilesize = 0;
            for (int i = 0; i < zipfiles.size(); i++)
            {
                // For these entries filePath holds the file's path.
                File file = new File(zipfiles.get(i).filePath);
                // File.length() is 0 for a path that no longer exists, so a missing file adds
                // nothing to the total.
                totalfilesize += file.length();
            }

            filesize = totalfilesize;
        }
        else {
            ArrayList<ImageOptions> zipfiles = new ArrayList<ImageOptions>();
            for (int i = 0; i < pagefiles.size(); i++)
            {
                // Ad rows are skipped in the page list so they never count toward the size.
                if (pagefiles.get(i).isAd)
                    continue;

                File thisfile = new File(pagefiles.get(i).filePath);
                // An isFolder entry is a document directory: each subdirectory's files are gathered.
                // A plain file is taken as is, and any other directory contributes its own files.
                if (pagefiles.get(i).isFolder) { // pdf
                    File[] allchildren = thisfile.listFiles();
                    if (allchildren != null) {
                        for (int k = 0; k < allchildren.length; k++) {
                            ArrayList<ImageOptions> childfiles = FileUtil.getFolderFiles(new File(allchildren[k].getPath()));
                            if (childfiles != null)
                                zipfiles.addAll(childfiles);
                        }
                    }
                }
                else if (thisfile.isFile()) {
                    zipfiles.add(pagefiles.get(i));
                }
                else {
                    ArrayList<ImageOptions> childfiles = FileUtil.getFolderFiles(thisfile);
                    if (childfiles != null)
                        zipfiles.addAll(childfiles);
                }
            }

            long totalfilesize = 0;
            int count = zipfiles.size();
            for (int i = 0; i < count; i++)
            {
                File file = new File(zipfiles.get(i).filePath);
                totalfilesize += file.length();
            }

            filesize = totalfilesize;

        }

        // The height is taken from the default display, so the sheet covers 82 percent of it: a
        // 2000-pixel display gives 1640.
        int realHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

        dialogHeight = realHeight*82/100;

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null);
        final Dialog dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        // Window attributes are applied after show, and the decor padding is cleared so the sheet
        // meets the screen edges.
        dialog.show();

        Window win = dialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = dialogHeight;
        // Full width, fixed height and bottom gravity make the dialog sit as a bottom sheet.
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);


        shareLineView = view.findViewById(R.id.usershareline_tv);
        shareListView = view.findViewById(R.id.recyclerview);
        usedAppsView = view.findViewById(R.id.usedrecyclerview);

        final RelativeLayout pdfClickRLayout = view.findViewById(R.id.pdf_rl);
        final RelativeLayout imgClickRLayout = view.findViewById(R.id.img_rl);
        final RelativeLayout txtClickRLayout = view.findViewById(R.id.txt_rl);

        final LinearLayout password_linlayout = view.findViewById(R.id.password_lin);
        final RelativeLayout original_rl = view.findViewById(R.id.original_rl);
        final RelativeLayout medium_rl = view.findViewById(R.id.medium_rl);
        final RelativeLayout small_rl = view.findViewById(R.id.small_rl);
        final RelativeLayout showpassword_rl = view.findViewById(R.id.password_vis_rl);
        final ImageView showpassword_iv = view.findViewById(R.id.password_vis_iv);
        final RelativeLayout password_rl = view.findViewById(R.id.password_rl);

        // NestedScrollView extends FrameLayout, so it can be typed as a FrameLayout and take
        // FrameLayout layout params at the end.
        final FrameLayout scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

        final TextView password_tv = view.findViewById(R.id.password_tv);
        final TextView filesize_tv = view.findViewById(R.id.filesize_tv);
        final LinearLayout filesize_lin = view.findViewById(R.id.filesize_lin);
        final LinearLayout filetype_lin = view.findViewById(R.id.filetype_lin);
        final Switch setpasswordsw = view.findViewById(R.id.setpassword_sw);
        ImageView goldiv = view.findViewById(R.id.password_goldiv);

        // The sheet always opens on PDF with the last saved export size, defaulting to medium (1).
        exportSize = settings.prefs.getInt("lastexportsize", 1);
        shareType = 1;

        // The file-type row appears only for page lists; with a folder path the sheet always
        // shares as PDF.
        if (currentpath == null)
            filetype_lin.setVisibility(View.VISIBLE);
        else
            filetype_lin.setVisibility(View.GONE);

        String emailString = null;
        // An email address is passed on only in the email flow; otherwise ExportLauncher gets
        // null.
        if (appsonly)
            emailString = settings.getDefaultEmail();

        // One launcher serves all types; it reads this object's shareType and exportSize fields
        // when an app is chosen.
        final ShareCallback shareCallback = new ExportLauncher(this, callback, dialog, emailString, currentpath, needtxt, pagefiles);

        // Must come after the share views are looked up above, because loadShareApps hides them.
        loadShareApps(hasMultipleFiles(pagefiles, needtxt), appsonly, shareCallback);

        // PDF is marked selected to match the shareType reset just above.
        pdfClickRLayout.setSelected(true);
        pdfClickRLayout.setBackground(createSelectorBackground());
        imgClickRLayout.setBackground(createSelectorBackground());
        txtClickRLayout.setBackground(createSelectorBackground());
        original_rl.setBackground(createSelectorBackground());
        medium_rl.setBackground(createSelectorBackground());
        small_rl.setBackground(createSelectorBackground());

        int btnCorner = ImageUtils.dpToPx(activity, 20);
        int passwordback = activity.getResources().getColor(R.color.editpasswordback);
        GradientDrawable gd_passbackground = new GradientDrawable();
        gd_passbackground.setShape(GradientDrawable.RECTANGLE);
        gd_passbackground.setColor(passwordback);
        gd_passbackground.setCornerRadii(new float[]{btnCorner, btnCorner, btnCorner, btnCorner, btnCorner, btnCorner, btnCorner, btnCorner});
        password_rl.setBackground(gd_passbackground);

        // The stored size chooses the highlighted row; any other value leaves no row selected.
        if (exportSize == 0)
            original_rl.setSelected(true);
        else if (exportSize == 1)
            medium_rl.setSelected(true);
        else if (exportSize == 2)
            small_rl.setSelected(true);

        filesize_tv.setText(formatFileSize(exportSize, filesize));

        // The text type is offered only if at least one page that is not an ad has stored text.
        if (needtxt)
        {
            boolean hastxt = false;
            for (int i = 0; i < pagefiles.size(); i++)
            {
                if (pagefiles.get(i).isAd)
                    continue;
                String textPath = FileUtil.findTextPath(activity, pagefiles.get(i).fileName);
                if (textPath != null)
                {
                    hastxt = true;
                    break;
                }
            }

            // With needtxt but no text stored for any page, the text option is hidden as if
            // needtxt were false.
            if (hastxt)
                txtClickRLayout.setVisibility(View.VISIBLE);
            else
                txtClickRLayout.setVisibility(View.GONE);
        }
        else
            txtClickRLayout.setVisibility(View.GONE);

        // Each type tap sets shareType before calling loadShareApps, because both the app query
        // and hasMultipleFiles read it.
        pdfClickRLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareType = 1;
                boolean multiselect = hasMultipleFiles(pagefiles, needtxt);
                loadShareApps(multiselect, appsonly, shareCallback);

                pdfClickRLayout.setSelected(true);
                imgClickRLayout.setSelected(false);
                txtClickRLayout.setSelected(false);
                // The password row is shown only for PDF, and the size row is hidden only for
                // text.
                password_linlayout.setVisibility(View.VISIBLE);
                filesize_lin.setVisibility(View.VISIBLE);
            }
        });

        imgClickRLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareType = 2;
                boolean multiselect = hasMultipleFiles(pagefiles, needtxt);
                loadShareApps(multiselect, appsonly, shareCallback);

                pdfClickRLayout.setSelected(false);
                imgClickRLayout.setSelected(true);
                txtClickRLayout.setSelected(false);
                password_linlayout.setVisibility(View.GONE);
                filesize_lin.setVisibility(View.VISIBLE);
            }
        });

        txtClickRLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareType = 3;
                boolean multiselect = hasMultipleFiles(pagefiles, needtxt);
                loadShareApps(multiselect, appsonly, shareCallback);

                pdfClickRLayout.setSelected(false);
                imgClickRLayout.setSelected(false);
                txtClickRLayout.setSelected(true);
                password_linlayout.setVisibility(View.GONE);
                filesize_lin.setVisibility(View.GONE);
            }
        });

        // A final copy is needed because the anonymous listeners below capture the total.
        final long finalFilesize = filesize;

        original_rl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                original_rl.setSelected(true);
                medium_rl.setSelected(false);
                small_rl.setSelected(false);

                // A size tap saves the choice at once and redraws the estimate from the total
                // measured when the sheet opened.
                exportSize = 0;
                settings.setLastExportSize(exportSize);
                filesize_tv.setText(formatFileSize(exportSize, finalFilesize));
            }
        });

        medium_rl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                original_rl.setSelected(false);
                medium_rl.setSelected(true);
                small_rl.setSelected(false);
                exportSize = 1;
                settings.setLastExportSize(exportSize);
                filesize_tv.setText(formatFileSize(exportSize, finalFilesize));
            }
        });

        small_rl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                original_rl.setSelected(false);
                medium_rl.setSelected(false);
                small_rl.setSelected(true);
                exportSize = 2;
                settings.setLastExportSize(exportSize);
                filesize_tv.setText(formatFileSize(exportSize, finalFilesize));
            }
        });

        // Without gold the password is switched off before the switch reads its state, so the
        // switch always opens unchecked for those users.
        if (!MyApplication.isgold)
        {
            settings.setPassword(false);
            goldiv.setVisibility(View.VISIBLE);
        }
        else
            goldiv.setVisibility(View.GONE);

        setpasswordsw.setChecked(settings.isPassword());
        // The switch, the password row and the password text each get a listener holding the same
        // views and the sheet so any of them can update the text or dismiss the sheet.
        setpasswordsw.setOnClickListener(new LockSwitchListener(this, setpasswordsw, password_tv, dialog));

        if (settings.isShowPdfPassword())
        {
            showpassword_iv.setImageResource(R.mipmap.password_hide);
            password_tv.setText(settings.getPdfPassword());
        }
        else
        {
            showpassword_iv.setImageResource(R.mipmap.password_show);
            // The hidden form shows one asterisk per character, so a four-character password shows
            // as "****".
            String star = "";
            for (int i = 0; i < settings.getPdfPassword().length(); i++)
                star = star + "*";

            password_tv.setText(star);
        }
        password_rl.setOnClickListener(new PasswordRowClickListener(this, setpasswordsw, password_tv, dialog));
        password_tv.setOnClickListener(new PasswordTextClickListener(this, setpasswordsw, password_tv, dialog));

        showpassword_rl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only gold users can reveal the password; the shown or hidden state is saved, so
                // the next sheet opens the same way.
                if (MyApplication.isgold)
                {
                    if (settings.isShowPdfPassword())
                    {
                        settings.prefs.edit().putBoolean("showpdfpassword", false).apply();
                        showpassword_iv.setImageResource(R.mipmap.password_show);
                        String star = "";
                        for (int i = 0; i < settings.getPdfPassword().length(); i++)
                            star = star + "*";

                        password_tv.setText(star);
                    }
                    else
                    {
                        settings.prefs.edit().putBoolean("showpdfpassword", true).apply();
                        showpassword_iv.setImageResource(R.mipmap.password_hide);
                        password_tv.setText(settings.getPdfPassword());
                    }
                }
                else {
                    // Other users lose the sheet and go to the purchase screen.
                    if (dialog != null)
                        dialog.dismiss();
                    openIapActivity(4);
                }
            }
        });

        // The PDF options beside the password: page size and page option for everyone, the
        // anti-theft text behind the same gold gate as the password. Each row shows its setting.
        final TextView pagesize_tv = view.findViewById(R.id.pagesize_tv);
        final TextView pageoption_tv = view.findViewById(R.id.pageoption_tv);
        final TextView antitheft_tv = view.findViewById(R.id.antitheft_tv);
        final String[] pagesizes = activity.getResources().getStringArray(R.array.pdfpagesizes);
        final int[] pageoptions = {R.string.pdfpageauto, R.string.pdfpageportrait, R.string.pdfpagelandscape};
        // Math.max turns a negative stored size into index 0, the first entry of the page-size
        // array.
        pagesize_tv.setText(pagesizes[Math.max(settings.getPdfPageSize(), 0)]);
        // The stored orientation is used as an index straight away, so it is expected to be 0, 1
        // or 2.
        pageoption_tv.setText(pageoptions[settings.getPdfOrientation()]);
        antitheft_tv.setText(settings.isAntiTheft() ? settings.getPdfAntiTheft() : "");
        // The anti-theft gold badge copies the password badge's visibility, so both show or hide
        // together.
        view.findViewById(R.id.antitheft_goldiv).setVisibility(goldiv.getVisibility());
        view.findViewById(R.id.pagesize_rl).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPageSizeDialog(new ConfirmListener()
                {
                    @Override
                    public void onConfirmed()
                    {
                        // Runs only after OK, when pageSizeIndex holds the row that was saved.
                        pagesize_tv.setText(pagesizes[pageSizeIndex]);
                    }
                });
            }
        });
        view.findViewById(R.id.pageoption_rl).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPdfPageOptionDialog(new PageOptionListener()
                {
                    @Override
                    public void onOptionSelected(int option)
                    {
                        pageoption_tv.setText(pageoptions[option]);
                    }
                });
            }
        });
        view.findViewById(R.id.antitheft_rl).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (MyApplication.isgold)
                {
                    showAntiTheftDialog(new AntiTheftListener()
                    {
                        @Override
                        public void onAntiTheftSaved(String path)
                        {
                            // The label is read back from settings, so turning anti-theft off
                            // shows an empty label whatever text was saved.
                            antitheft_tv.setText(settings.isAntiTheft() ? settings.getPdfAntiTheft() : "");
                        }
                    });
                }
                else {
                    dialog.dismiss();
                    openIapActivity(4);
                }
            }
        });

        // The scroll view takes the same height as the window so the whole sheet scrolls inside
        // it.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dialogHeight);
        scrollView.setLayoutParams(p);
    }

    /**
     * Sets or clears the default email address; oldname pre-fills the field when it is not empty.
     */
    public void showEmailDialog(String oldname, final EmailCallback callback)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_newfolder, null);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity);

        String title = activity.getResources().getString(R.string.emailmetitle);
        mDialogBuilder.setTitle(title);
        mDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), null);
        mDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), null);
        mDialogBuilder.setView(view);

        final AlertDialog mDialog = mDialogBuilder.create();

        final EditText edittext = view.findViewById(R.id.edit_tv);
        // The hint is cleared because the shared new-folder layout may bring its own.
        edittext.setHint("");
        if (oldname != null && !oldname.equals("")) {
            edittext.setText(oldname);
            edittext.setSelection(oldname.length());
        }
        mDialog.show();
        ImageUtils.showKeyboard(edittext);

        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The dialog closes before validation, so an invalid address ends the dialog with
                // a toast rather than keeping it open.
                mDialog.dismiss();

                String input = edittext.getText().toString();
                if (input == null || input.equals(""))
                {
                    // The saved address is cleared only when a callback is given; without one an
                    // empty entry changes nothing.
                    if (callback != null) {
                        settings.prefs.edit().putString("defaultemail", "").apply();
                        callback.onClear();
                    }
                } else {
                    String emailPat = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
                    String email = input;

                    boolean isMatch = false;
                    if (!"".equals(email)) {
                        Pattern p = Pattern.compile(emailPat);
                        Matcher m = p.matcher(email);
                        isMatch = m.matches();
                    }
                    if (!isMatch) // 不是email地址
                    {
                        ImageUtils.showToast(activity, activity.getResources().getString(R.string.invalidemail));
                        return;
                    }

                    if (callback != null) {
                        // A valid address is saved as the default before the caller hears about
                        // it.
                        settings.prefs.edit().putString("defaultemail", input).apply();
                        callback.onEmailEntered(input);
                    }
                }
            }
        });

        // The keyboard is hidden on every dismissal, including the early one on OK.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                ImageUtils.hideKeyboard(activity, edittext);
            }
        });
    }

    /**
     * Page-size picker: the "pdfpagesize" codes PdfExporter and PdfMaker read (0 = each image's own
     * size). A tapped row becomes pageSizeIndex; OK saves it and tells the callback.
     */
    public void showPageSizeDialog(final ConfirmListener callback)
    {
        // Seeded from the stored size, with a negative value shown as the first row.
        pageSizeIndex = Math.max(settings.getPdfPageSize(), 0);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_recycleview, null);
        RecyclerView list = view.findViewById(R.id.recyclerview);
        PageSizeAdapter adapter = new PageSizeAdapter(activity, activity.getResources().getStringArray(R.array.pdfpagesizes),
                activity.getResources().getStringArray(R.array.pdfpagesizeinfos), pageSizeIndex);
        // PageSizeBinding gets this object and the adapter; tapped rows go through it.
        adapter.listener = new PageSizeBinding(this, adapter);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        new AlertDialog.Builder(activity).setTitle(R.string.pdfpagesize).setView(view)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Cancel saves nothing; the index it leaves in pageSizeIndex is replaced
                        // the next time this dialog opens.
                        settings.setPdfPageSize(pageSizeIndex);
                        if (callback != null)
                            callback.onConfirmed();
                    }
                }).show();
    }

    /**
     * PDF page option: how pages turn ("pdforientation" 0 follows each image, 1 as set, 2 turned);
     * the chosen option is saved and handed to the callback.
     */
    public void showPdfPageOptionDialog(final PageOptionListener callback)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pdfpageoption, null);
        // The dialog has no buttons; each row listener is given the dialog and the saving wrapper.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.pdfpageoption).setView(view).create();
        // The wrapper saves the option first, so the caller's callback always sees the new value
        // already stored.
        PageOptionListener save = new PageOptionListener()
        {
            @Override
            public void onOptionSelected(int option)
            {
                settings.setPdfOrientation(option);
                if (callback != null)
                    callback.onOptionSelected(option);
            }
        };
        int[] rows = {R.id.pageoption0, R.id.pageoption1, R.id.pageoption2};
        view.findViewById(rows[0]).setOnClickListener(new PdfPageOptionZeroClickListener(this, dialog, save));
        view.findViewById(rows[1]).setOnClickListener(new PdfPageOptionOneClickListener(this, dialog, save));
        view.findViewById(rows[2]).setOnClickListener(new PdfPageOptionTwoClickListener(this, dialog, save));
        int current = settings.getPdfOrientation();
        // Marks the current row only when the stored value is a valid row index; otherwise no row
        // is marked.
        if (current >= 0 && current < rows.length)
            view.findViewById(rows[current]).setSelected(true);
        dialog.show();
    }

    /**
     * Anti-theft watermark: the switch ("setantitherf") and the text ("pdfantitheft") that the PDFs
     * made for sharing stamp over every page. No PDF exists yet, so confirm only saves them and
     * tells the listener.
     */
    public void showAntiTheftDialog(AntiTheftListener listener)
    {
        // Uses the password layout again, with its switch relabelled and its field switched to
        // plain text input so the watermark text is visible.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_setpdfpassword, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.antitheft).setView(view)
                .setNegativeButton(R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_ok, null).create();
        Switch toggle = view.findViewById(R.id.setpassword);
        EditText edittext = view.findViewById(R.id.edit_tv);
        toggle.setText(R.string.antitheft_on);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setHint(R.string.antitheft);
        edittext.setText(settings.getPdfAntiTheft());
        // The dialog opens in the stored state, with the field enabled only while anti-theft is
        // on.
        antiTheftOn = settings.isAntiTheft();
        toggle.setChecked(antiTheftOn);
        edittext.setEnabled(antiTheftOn);
        toggle.setOnClickListener(new AntiTheftToggleClickListener(this, toggle, edittext));
        dialog.show();
        // Replacing the OK listener after show lets AntiTheftConfirmClickListener decide when the
        // dialog closes; it receives this object, the dialog, the field and the listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AntiTheftConfirmClickListener(this, dialog, edittext, listener, null));
    }

    /**
     * Page jump: lists pages 1 to pageCount with current (zero-based) checked; OK hands the tapped
     * page's index to the callback.
     */
    public void showPageJumpDialog(int pageCount, int current, PageJumpListener callback)
    {
        // With pageCount 0 the arrays are empty and the dialog shows an empty list.
        String[] titles = new String[pageCount];
        String[] infos = new String[pageCount];
        for (int i = 0; i < pageCount; i++)
        {
            // Titles are one-based while indexes stay zero-based: pageCount 3 gives "1", "2", "3"
            // for indexes 0 to 2.
            titles[i] = String.valueOf(i + 1);
            infos[i] = "";
        }
        // Reuses the page-size picker's index field, so PdfPageJumpClickListener, which receives
        // this object, can read the tapped page from it.
        pageSizeIndex = current;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_recycleview, null);
        RecyclerView list = view.findViewById(R.id.recyclerview);
        PageSizeAdapter adapter = new PageSizeAdapter(activity, titles, infos, current);
        adapter.listener = new PageSizeBinding(this, adapter);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        new AlertDialog.Builder(activity).setTitle(R.string.pagejump).setView(view)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok, new PdfPageJumpClickListener(this, callback)).show();
    }

    /**
     * Tells whether the current share type would send more than one file, which decides between
     * SEND and SEND_MULTIPLE; it stops counting as soon as two are found.
     */
    public final boolean hasMultipleFiles(ArrayList<ImageOptions> pagefiles, boolean needtxt)
    {
        // No page list, as for a folder share, always counts as one file.
        if (pagefiles == null)
            return false;

        int filecount = 0;
        // For PDF with needtxt the loop is skipped and the result is false.
        if (shareType == 1) // pdf
        {
            if (!needtxt) // 分享
            {
                for (int i = 0; i < pagefiles.size(); i++) {
                    if (pagefiles.get(i).isAd)
                        continue;

                    // For PDF, an isFolder document counts each entry in its directory; any other
                    // entry counts as one.
                    if (pagefiles.get(i).isFolder) {
                        File docfolder = new File(pagefiles.get(i).filePath);
                        File[] pdfpages = docfolder.listFiles();
                        if (pdfpages != null) {
                            for (File fSource : pdfpages) {
                                filecount++;
                            }
                        }
                    } else {
                        filecount++;
                    }
                    // Returning at 2 avoids listing the rest: a first document directory holding
                    // three entries already gives true.
                    if (filecount >= 2)
                        return true;
                }
            }
        }
        else if (shareType == 2) { // image
            if (!needtxt) // 分享
            {
                int count = 0;
                for (int i = 0; i < pagefiles.size(); i++) {
                    if (pagefiles.get(i).isAd)
                        continue;

                    File thisfile = new File(pagefiles.get(i).filePath);
                    // For images, an isFolder document counts JPGs in each subdirectory, a plain file
                    // counts once, and another directory counts its JPGs. With needtxt, more than
                    // one page entry is enough.
                    if (pagefiles.get(i).isFolder) { // pdf
                        File[] allchildren = thisfile.listFiles();
                        if (allchildren != null) {
                            for (int k = 0; k < allchildren.length; k++) {
                                File[] pictures = allchildren[k].listFiles(new FileUtil.JpgNameFilter());
                                if (pictures != null) {
                                    for (File fSource : pictures) {
                                        count++;
                                    }
                                }
                            }
                        }
                    } else if (thisfile.isFile()) {
                        // Two plain image files give true when the second one is counted.
                        count++;
                    } else {
                        File[] allchildren = thisfile.listFiles(new FileUtil.JpgNameFilter());
                        if (allchildren != null) {
                            for (File fSource : allchildren) {
                                count++;
                            }
                        }
                    }

                    if (count >= 2)
                        return true;
                }
            }
            else {
                // With needtxt the count is simply the list size, ad rows included.
                if (pagefiles.size() > 1)
                    return true;
            }
        }
        else {
            // Text shares and any other type always count as a single file.
            return false;
        }

        return false;
    }

    /**
     * Quality 0 shows the measured size; 1 and 2 show FileUtil's estimate for that level with
     * "about"; any other value shows the label alone.
     */
    public final String formatFileSize(int quality, long filesize)
    {
        String sizestring = "";

        if (quality == 0)
            sizestring = "(" + FileUtil.formatSize(filesize) + ")";
        else if (quality == 1) {

            sizestring = "(about " + FileUtil.formatSize(FileUtil.estimateSize(filesize, 1)) + ")";

        } else if (quality == 2) {
            sizestring = "(about " + FileUtil.formatSize(FileUtil.estimateSize(filesize, 2)) + ")";
        }

        return activity.getResources().getString(R.string.filesize) + sizestring;
    }

    /**
     * Sets item visibility for the selection. One item allows rename, and unless it is a folder also
     * print, open-in, save and copy. Several items allow save and copy only when none is a folder.
     * Export mode is applied last and overrides the earlier rules.
     */
    public void setupPopupMenu(PopupMenu popmenu, int selectcount, ArrayList<ImageOptions> selectedlist, String currentfolder, boolean isdocumentpage, boolean isexport, final ShareMenuCallback callback)
    {
        Menu menuNav = popmenu.getMenu();

        MenuItem rename = menuNav.findItem(R.id.rename);
        MenuItem merge = menuNav.findItem(R.id.merge);
        MenuItem savegallery = menuNav.findItem(R.id.savegallery);
        MenuItem copy = menuNav.findItem(R.id.copy);
        MenuItem emailme = menuNav.findItem(R.id.emailme);
        MenuItem print = menuNav.findItem(R.id.print);
        MenuItem openin = menuNav.findItem(R.id.openin);

        // Every optional item is hidden first so the rules below only have to switch items on.
        rename.setVisible(false);
        merge.setVisible(false);
        savegallery.setVisible(false);
        copy.setVisible(false);
        emailme.setVisible(true);
        print.setVisible(false);
        openin.setVisible(false);

        if (selectcount == 1)
        {
            rename.setVisible(true);
            // Assumes the list holds the single selected item; a folder offers only rename and
            // email.
            if (!selectedlist.get(0).isFolder)
            {
                print.setVisible(true);
                openin.setVisible(true);
                savegallery.setVisible(true);
                copy.setVisible(true);
            }
        }
        else
        {
            rename.setVisible(false);
            boolean contains = false;
            for (int i = 0; i < selectedlist.size(); i++)
            {
                if (selectedlist.get(i).isFolder)
                {
                    contains = true;
                    break;
                }
            }

            // Save and copy are offered for several items only when none is a folder; merge also
            // depends on where the selection is.
            if (!contains)
            {
                if (currentfolder != null && !currentfolder.equals(""))
                    merge.setVisible(true);
                else
                {
                    if (!isdocumentpage)
                        merge.setVisible(true);
                }

                savegallery.setVisible(true);
                copy.setVisible(true);
            }
        }

        // Export mode overrides the rules above: only print and the save-and-copy choice made
        // above stay.
        if (isexport)
        {
            rename.setVisible(false);
            merge.setVisible(false);
            openin.setVisible(false);
            emailme.setVisible(false);
            print.setVisible(true);
        }

        // Whichever way this goes, one of save-to-gallery or merge is hidden here, after all
        // earlier rules.
        if (isexport)
            savegallery.setVisible(false);
        else
            merge.setVisible(false);

        // The click listener gets the selection, the folder, the callback and the mode, so it acts
        // on the same data the visibility rules used.
        popmenu.setOnMenuItemClickListener(new FileMenuItemClickListener(this, selectedlist, currentfolder, callback, isexport));
    }
}
