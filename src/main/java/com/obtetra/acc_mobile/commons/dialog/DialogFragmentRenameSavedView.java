/*
 * Builds a name editor: onCreateDialog fills the field with the name from setContent and watches
 * edits so Save is enabled only for non-blank text. onResume sets Save's first state once the
 * button exists. Save sends the field text, untrimmed, to mPositiveListener and dismisses; Cancel
 * only dismisses.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obtetra.acc_mobile.R;

/**
 * Shows the saved view's current name for editing and passes the new name to the positive listener
 * as a String. It uses the save dialog's layout.
 */
public class DialogFragmentRenameSavedView extends DialogFragmentBase<String>
{
  /**
   * Name shown at first; it is read once in onCreateDialog, so setContent must come before
   * showing.
   */
  private String mName;

  private EditText mNameField;
  /**
   * Kept so the text watcher and onResume can reach the Save button.
   */
  private AlertDialog mAlertDialog;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Title, name and listener live only in fields; retaining the instance keeps them.
    setRetainInstance(true);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View layout = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_save_savedview, null);
    mNameField = layout.findViewById(R.id.sv_name);
    mAlertDialog = builder.setTitle(mTitle).setView(layout).setPositiveButton(R.string.savedview_dialog_save_pos_btn_title, (dialog, which) ->
    {
      // A null Editable becomes an empty string, so the listener never gets null.
      String name = mNameField.getText() != null ? mNameField.getText().toString() : "";
      if (mPositiveListener != null)
      {
        mPositiveListener.onPositiveResponse(name);
      }
      // dismiss() goes through the fragment, so the fragment is removed along with the dialog.
      dismiss();
    }).setNegativeButton(R.string.savedview_dialog_save_neg_btn_title, (dialog, which) -> dismiss()).create();
    // The field starts with the current name and the cursor after its last character.
    mNameField.setText(mName);
    // With a null mName the field is empty and the cursor goes to 0.
    mNameField.setSelection(mNameField.getText().length());
    // Added after setText, so the prefilled text does not fire it; the Save button does not exist
    // yet at that point.
    mNameField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Whitespace-only input counts as empty and disables Save.
        setButtonEnabled(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE), !s.toString().trim().isEmpty());
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });
    return mAlertDialog;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The dialog is shown by now, so the button exists; this covers the prefilled name, which the
    // watcher never saw.
    setButtonEnabled(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE), hasInput(mNameField.getText()));
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Opens the keyboard with the dialog so the name can be edited at once.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  public void setContent(String name)
  {
    mName = name;
  }
}
