/*
 * Builds the credentials dialog from state set beforehand: setContent supplies the sites and the
 * preselected index, which onCreateDialog turns into spinner entries after ButterKnife binds the
 * views. The OK handler reads the bound fields and the spinner position and hands them to
 * mPositiveListener; Cancel just closes. onStart recolours Cancel once the buttons exist, and
 * onActivityCreated asks for the keyboard.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.data.objects.Site;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a username and password for one site or for all of them. Spinner entry 0 is "all
 * sites" and entry i is site i - 1 of the list given to setContent. OK passes the entries on as
 * LoginSiteInfo and closes the dialog.
 */
public class DialogFragmentLoginSite extends DialogFragmentBase<DialogFragmentLoginSite.LoginSiteInfo>
{
    @BindView(R.id.dialog_settings_server_login_spinner)
    public Spinner mSiteSpinner;
    @BindView(R.id.dialog_settings_server_login_edittext_username)
    public EditText mUsernameText;
    @BindView(R.id.dialog_settings_server_login_edittext_password)
    public EditText mPasswordText;

    /**
     * Starts empty, so without setContent the spinner holds only the all-sites entry.
     */
    private List<Site> mSites = new ArrayList<>();

    /**
     * Index into mSites, not into the spinner; the default 0 preselects the first site.
     */
    private int mSelectedItem;

    @NonNull
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        // Sites, selection and listener live only in fields; retaining the instance keeps them.
        setRetainInstance(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with no parent because the dialog supplies its own container for the view.
        @SuppressLint("InflateParams") final View rootView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_settings_server_login, null);
        final AlertDialog dialog = builder.setView(rootView)
            .setTitle(mTitle)
            .setPositiveButton(R.string.dialog_response_ok, (d, which) -> {
                if (mPositiveListener != null) {
                    mPositiveListener.onPositiveResponse(new LoginSiteInfo(mUsernameText.getText().toString(),
                            mPasswordText.getText().toString(), mSiteSpinner.getSelectedItemPosition()));
                }
            })
            .setNegativeButton(R.string.dialog_response_cancel, null)
            .create();

        // Binding must happen before the spinner is filled below; the OK lambda also reads these
        // fields later.
        ButterKnife.bind(this, rootView);

        final List<String> entries = new ArrayList<>();
        entries.add(getString(R.string.dialog_settings_server_login_all_sites));
        // Entries follow mSites in order, which keeps spinner position minus one equal to the site
        // index.
        for (Site site : mSites) {
            entries.add(site.getName());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(builder.getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSiteSpinner.setAdapter(adapter);
        // The spinner's first entry is "all sites", so the chosen site is one further down.
        mSiteSpinner.setSelection(mSelectedItem + 1);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists by this point; the keyboard opens with the dialog so the
        // username can be typed at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * selectedItem is the index of the preselected site in sites.
     */
    public void setContent(List<Site> sites, int selectedItem) {
        // The list is stored as given and is read only when onCreateDialog builds the spinner, so
        // call this before showing.
        mSites = sites;
        mSelectedItem = selectedItem;
    }

    public static class LoginSiteInfo
    {
        LoginSiteInfo(String username, String password, int spinnerSelectedIndex)
        {
            this.username = username;
            this.password = password;
            this.spinnerSelectedIndex = spinnerSelectedIndex;
        }
        public String username;
        public String password;
        public int spinnerSelectedIndex;
    }
}
