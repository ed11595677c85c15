/*
 * Shows the license text in a scrollable list and records acceptance in a private preferences file
 * as an acceptance level plus a text version. The constructor loads the text and builds the dialog
 * only when isLicenseRequired is true, and showIfRequired repeats that check before showing. The
 * accept button starts disabled on each show and is enabled once the list reaches its last line.
 * Accepting saves both values and finishes the activity with RESULT_OK; declining calls
 * finishWithoutLicense, and cancelling just finishes the activity.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanraria.R;
import com.lanraria.core.LicenseCheckActivity;
import com.lanraria.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import validation.ArgumentChecks;

/**
 * Shows the license agreement dialog and stores its acceptance.
 */
public class LicenseDialog {
    /**
     * Level of accepted license.
     *
     * The values are stored by their ordinal, so changing their positions breaks stored settings.
     */
    enum LicenseAcceptance
    {
        /**
         * Ordinal 0, which is also the default when nothing is stored.
         */
        ACCEPTED_NONE,
        /**
         * Ordinal 1, the only level that can end the requirement.
         */
        ACCEPTED_FULL_LICENSE;
    }

    /**
     * Version of the accepted license text. A stored value that differs shows the dialog again.
     */
    private static final int ACCEPTED_ON_VERSION = 1;

    /**
     * Stays null when the license was not required at construction.
     */
    private AlertDialog dialog;
    /**
     * One entry per line of the asset file; empty when nothing could be read.
     */
    private List<String> eulaLines;
    private final Log logger;

    /**
     * The activity attached to this dialog.
     */
    final LicenseCheckActivity activity;

    public LicenseDialog(LicenseCheckActivity activity, Log logger) {
        super();

        ArgumentChecks.checkNotNull(logger, "srLogger");

        this.logger = logger;
        this.activity = activity;
        // Loading comes first because the adapter built in buildDialog wraps eulaLines.
        if (isLicenseRequired(activity)) {
            this.loadEulaLines();
            this.buildDialog();
        }
    }

    /**
     * Example: stored level 1 with version 1 gives false. With nothing stored, the values read as
     * level 0 and version -1, giving true. Level 1 saved under any version other than 1 also gives
     * true.
     */
    public static boolean isLicenseRequired(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        int accepted = preferences.getInt("licenseAccepted", LicenseAcceptance.ACCEPTED_NONE.ordinal());
        int acceptedOnVersion = preferences.getInt("acceptedOnVersion", -1);
        return accepted != LicenseAcceptance.ACCEPTED_FULL_LICENSE.ordinal()
                || acceptedOnVersion != ACCEPTED_ON_VERSION;
    }

    public static void saveLicenseAccepted(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("licenseAccepted", LicenseAcceptance.ACCEPTED_FULL_LICENSE.ordinal());
        editor.putInt("acceptedOnVersion", ACCEPTED_ON_VERSION);
        // apply saves asynchronously; saveAcceptance writes the same two values with commit.
        editor.apply();
    }

    private void buildDialog() {
        final Context context = this.activity;

        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = Objects.requireNonNull(layoutInflater).inflate(R.layout.dialog_eulacheck, null);
        final ListView listView = view.findViewById(R.id.listview);
        final ArrayAdapter<String> adapter =
            new DisabledItemAdapter<>(this.activity, R.layout.item_eula, R.id.text1, this.eulaLines);

        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        final LicenseDialog licenseDialog = this;

        builder
            .setTitle(R.string.dialog_eula_title)
            .setCancelable(true)
            .setPositiveButton(
                        android.R.string.ok,
                    (dialog, which) -> licenseDialog.onAcceptClicked(dialog, which))
            .setNegativeButton(
                    android.R.string.cancel,
                    (dialog, which) -> licenseDialog.onDeclineClicked(dialog, which));

        this.dialog = builder.create();
        // The accept button stays disabled until the whole text has been scrolled through
        this.dialog.setOnShowListener((dialog) -> {
            // Runs on every show, so reopening the dialog disables the button again until the end
            // is reached.
            final View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 40 lines, a first visible index of 32 and 8 visible rows give 32 +
                // 8 = 40, which reaches the total, so the button is enabled. With no lines at all,
                // 0 + 0 >= 0 also holds. Nothing here disables the button again.
                if (visibleItemCount >= 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    View button = LicenseDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setEnabled(true);
                    }
                }

            }
        });

        // Back or an outside tap cancels the dialog, since it is cancelable, and this finishes the
        // activity without saving.
        this.dialog.setOnCancelListener(
                (dialog) -> licenseDialog.onCancelled(dialog));
    }

    private String getEulaAssetPath() {
        String language = Locale.getDefault().getLanguage();

        // Only the language part of the locale is compared, so a regional English locale also gets
        // eula/en.txt. Any language other than English or German falls back to the English text.
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            return "eula/en.txt";
        }

        if (language.equals(Locale.GERMAN.getLanguage())) {
            return "eula/de.txt";
        }

        return "eula/en.txt";
    }

    private void loadEulaLines() {
        final List<String> result = new ArrayList<>();
        try {
            final AssetManager assetManager = this.activity.getAssets();

            final InputStream inputStream = assetManager.open(this.getEulaAssetPath());

            if (inputStream != null) {
                final InputStreamReader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                final BufferedReader bufReader = new BufferedReader(inputReader);
                String line = null;
                // Decoded as UTF-8; readLine drops the line terminators.
                while ((line = bufReader.readLine()) != null) {
                    result.add(line);
                }
                inputStream.close();
            } else {
                this.logger.trace("LanraRia", 0, "License file not found: " + this.getEulaAssetPath());
            }
        } catch (Exception e) {
            // A missing asset or a read error is only logged. eulaLines then holds the lines read
            // before the failure, which may be none.
            this.logger.trace("LanraRia", 0, e.toString() + e.getMessage());
        }
        this.eulaLines = result;
    }

    private void onAcceptClicked(DialogInterface dialog, final int which) {
        // Saved before dismissing and finishing; commit has written the values by the time the
        // caller sees RESULT_OK.
        this.saveAcceptance();
        dialog.dismiss();
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    private void onDeclineClicked(DialogInterface dialog, final int which) {
        dialog.dismiss();
        // Nothing is saved here, so isLicenseRequired stays true afterwards.
        this.activity.finishWithoutLicense();
    }

    private void onCancelled(DialogInterface dialog) {
        dialog.dismiss();
        // Finishes without setting a result or saving anything.
        this.activity.finish();
    }

    /**
     * Writes the same values as saveLicenseAccepted, but with commit.
     */
    private void saveAcceptance() {
        SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("licenseAccepted", LicenseAcceptance.ACCEPTED_FULL_LICENSE.ordinal());
        editor.putInt("acceptedOnVersion", ACCEPTED_ON_VERSION);
        editor.commit();
    }

    public void dismissDialog() {
        // Does nothing when the dialog was never built or is not showing.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the dialog if required.
     *
     * @return {@code true} if the dialog is being shown, {@code false} otherwise.
     */
    public boolean showIfRequired() {
        // The preferences are read again, so a license accepted since construction is not shown.
        if (isLicenseRequired(this.activity)) {
            this.dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Adapter whose items are all disabled, so they cannot be selected.
     *
     * @param <T>	The item type.
     */
    static class DisabledItemAdapter<T> extends ArrayAdapter<T> {

        DisabledItemAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
