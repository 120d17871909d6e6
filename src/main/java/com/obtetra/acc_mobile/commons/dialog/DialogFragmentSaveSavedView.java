/*
 * Shows a dialog that asks for a name in one text field and hands the typed text to the inherited
 * positive listener when Save is pressed. onCreateDialog builds the dialog, keeps the field
 * reference, and attaches a text watcher that enables Save only while the text holds something
 * other than whitespace. onResume sets the starting state of Save, because the dialog's buttons
 * exist only once the dialog has been shown. The keyboard is requested twice: once directly on the
 * field, and once through the window's soft-input mode when the activity is created.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;

public class DialogFragmentSaveSavedView extends DialogFragmentBase<String>
{

  public static final String DIALOG_SAVE_SV_TAG = "SAVE_SAVEDVIEW_DIALOG_TAG";

  private EditText mNameField;
  private AlertDialog mAlertDialog;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View layout = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_save_savedview, null);
    mNameField = layout.findViewById(R.id.sv_name);
    mAlertDialog = builder.setView(layout).setPositiveButton(R.string.savedview_dialog_save_pos_btn_title, (dialog, which) ->
    {
      // A null Editable is turned into an empty string, so the listener always receives a non-null
      // name.
      String name = mNameField.getText() != null ? mNameField.getText().toString() : "";
      // The listener is optional: without one, Save only closes the dialog.
      if (mPositiveListener != null)
      {
        mPositiveListener.onPositiveResponse(name);
      }
      dismiss();
    }).setNegativeButton(R.string.savedview_dialog_save_neg_btn_title, (dialog, which) ->
    {
      // action for negative button
      dismiss();
    }).create();
    ButterKnife.bind(this, layout);
    // Set cursor to last char in the Input box and show keyboard with cursor on the name edit text
    mNameField.setSelection(mNameField.getText().length());
    // The check runs on every edit, so Save follows the text as it changes rather than being
    // judged only once.
    mNameField.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Trimming means whitespace alone does not count as a name: "  " trims to "" and disables
        // Save, while " a " trims to "a" and enables it.
        if (!s.toString().trim().isEmpty())
        {
          setButtonEnabled(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE), true);
        }
        else
        {
          setButtonEnabled(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE), false);
        }
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });
    InputMethodManager inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.showSoftInput(mNameField, InputMethodManager.SHOW_IMPLICIT);
    return mAlertDialog;
  }

  /**
   * AlertDialog.getButton returns null until the dialog is shown, and DialogFragment shows it in
   * onStart, so the buttons are first reachable here.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // Needed for text that is already present when the dialog appears, since the watcher reacts
    // only to later edits.
    if (hasInput(mNameField.getText()))
    {
      setButtonEnabled(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE), true);
    }
    else
    {
      setButtonEnabled(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE), false);
    }
    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag("positiveBtn");
    mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag("negativeButton");
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Setting the visible state on the window asks the system to open the keyboard when the dialog
    // window takes focus.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

}
