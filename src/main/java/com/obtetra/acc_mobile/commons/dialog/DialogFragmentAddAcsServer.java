package com.obtetra.acc_mobile.commons.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.bluenetworkclient.Util;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Dialog that lists the predefined BLUE servers from servername_alternative_list and accepts a
 * typed URL. Either choice is saved through MainController.
 */
public class DialogFragmentAddAcsServer extends DialogFragmentBase<String> {

    public static final String TAG = "DIALOG_ADD_ACS_SERVER";

    /**
     * Convert a TypedArray identified by a resource id into an array of resource ids.
     *
     * @param context              Context required to resolve the resources.
     * @param restIdForTypedArray  Resource id for the resource array.
     * @return  Array of resource ids
     */
    public static int[] getResIdsFromTypedArray(Context context, int restIdForTypedArray) {
        // The TypedArray must be recycled after reading, which happens before returning.
        TypedArray typedArray = context.getResources().obtainTypedArray(restIdForTypedArray);
        int[] rawResIds = new int[typedArray.length()];
        for (int i=0; i < rawResIds.length; i++) {
            // An entry that is not a resource reference becomes 0, and saveServerName(Context,
            // int) rejects 0.
            rawResIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        return rawResIds;
    }

    /**
     * Get the BLUE instance names of the app-defined servers.
     *
     * @param context  Context is required to resolve the resources.
     * @return  List of BLUE instance names.
     */
    public static List<String> getPredefinedServers(Context context) {
        // Returns the BLUE_INSTANCE enum names, in the same order as the resource array.
        int[] predefinedServerIds = getResIdsFromTypedArray(context, R.array.servername_alternative_list);
        List<String> serverNames = new ArrayList<>();
        for (int serverId: predefinedServerIds) {
            serverNames.add(Constant.BLUE_INSTANCE.fromResourceString(serverId).name());
        }
        return serverNames;
    }

    /**
     * Save the BLUE service name to the MainController and initialize the ACS service.  This method will not save
     * under the following condition.
     *
     * <ul>
     *     <li>Invalid URL.</li>
     *     <li>URL is a System-wide built-in server name.  Use the method that accepts the server resource id instead.</li>
     * </ul>
     *
     * @param context           The Context to resolve the resources.
     * @param userDefinedUrl    The BLUE server url to be saved.
     * @return true  If the service name is accepted and saved.  False if it's invalid.
     */
    public static boolean saveServerName(Context context, String userDefinedUrl) {

        List<String> predefinedServerNames = getPredefinedServers(context);
        return saveToMainController(predefinedServerNames, Constant.BLUE_INSTANCE.USER_DEFINED, userDefinedUrl);
    }

    /**
     * Save a new BLUE server url by passing the BLUE server url's resource id.
     *
     * @param context    Context is required to resolve the resources.
     * @param resourceId Resource id of the BLUE server url to be saved.
     * @return true  If the BLUE server url is selected and saved.  False if the resource id is invalid.
     */
    public static boolean saveServerName(Context context, int resourceId) {
        // 0 is the placeholder getResIdsFromTypedArray writes for non-reference entries.
        if (resourceId == 0) {
            return false;
        }

        List<String> predefinedServerNames = getPredefinedServers(context);
        String serverUrl = context.getString(resourceId);
        Constant.BLUE_INSTANCE blueInstance = Constant.BLUE_INSTANCE.fromResourceString(resourceId);
        // A resource that resolves to USER_DEFINED is refused here. Typed URLs must use the String
        // overload.
        if (blueInstance == Constant.BLUE_INSTANCE.USER_DEFINED) {
            return false;
        } else {
            return saveToMainController(predefinedServerNames, blueInstance, serverUrl);
        }
    }

    /**
     * Convert the user-defined service name to a proper URL if it needs to be converted, and also generate and initialize
     * the new ACS library.
     *
     * @param predefinedNames  List of predefined BLUE server names.
     * @param blueInstance     System-wide built-in BLUE instance name
     * @param userDefinedUrl   User-defined BLUE service name.
     * @return true  If the URL is accepted and saved. false otherwise.
     */
    public static boolean saveToMainController(List<String> predefinedNames, Constant.BLUE_INSTANCE blueInstance, String userDefinedUrl) {
        // A null or empty input returns false before MainController is touched.
        if (TextUtils.isEmpty(userDefinedUrl)) {
            return false;
        }
        final MainController mainController = MainController.Companion.getInstance();

        try {
            userDefinedUrl = userDefinedUrl.trim();
            while (userDefinedUrl.endsWith("/")) {
                userDefinedUrl = userDefinedUrl.substring(0, userDefinedUrl.length()-1);
            }
            userDefinedUrl = userDefinedUrl.concat("/");
            if (!userDefinedUrl.startsWith("http://") && !userDefinedUrl.startsWith("https://")) {
                userDefinedUrl = "https://" + userDefinedUrl;
            }
            // HttpUrl.parse returns null for text it cannot parse, which falls through to false.
            HttpUrl url = HttpUrl.parse(userDefinedUrl);
            if (url != null) {
                // When the URL equals the current base URL or is in predefinedNames, nothing is
                // switched but true is still returned. Re-selecting the active server therefore
                // counts as success.
                if ((!predefinedNames.contains(userDefinedUrl)) && (!userDefinedUrl.equals(mainController.getBlueProfile().getBaseUrl()))) {
                    mainController.switchBlueInstance(blueInstance, userDefinedUrl,
                            Util.Companion.initObtetraCloudService(ACCApplication.getInstance(), userDefinedUrl));
                    // Regional deployment state is reset only after the instance switch.
                    mainController.setBlueRegionalDeployments(null);
                    mainController.setBlueCurrentDeployment("USA");
                }
                return true;
            }
        } catch(Exception e) {
            //do nothing and fall through
        }
        return false;
    }

    /**
     * Get the current server name
     * @return Instance name followed by the server URL
     */
    public static String getCurrentServerName() {
        // Defaults to the expanded form.
        return getCurrentServerName(true);
    }

    /**
     * Get the current server name
     * @param expanded If true shows the server url and instance name otherwise only shows the instance name
     * @return Server name in string
     */
    public static String getCurrentServerName(boolean expanded) {
        final MainController mainController = MainController.Companion.getInstance();

        if (expanded) {
            // Expanded format is "<NAME>  (<baseUrl>)" with two spaces, the same format as the
            // list items built in onCreateDialog.
            return "" + mainController.getBlueProfile().getBlueInstance().name() + "  (" + mainController.getBlueProfile().getBaseUrl() + ")";
        } else {
            return "" + mainController.getBlueProfile().getBlueInstance().name();
        }
    }

    @BindView(R.id.serverNameFromUserContainer)
    public TextInputLayout serverNameFromUserContainer;
    @BindView(R.id.serverNameFromUser)
    public TextInputEditText serverNameFromUser;
    @BindView(R.id.setButton)
    public TextView setButton;
    @BindView(R.id.title)
    public TextView title;

    @BindView(R.id.servernames)
    public ListView listView;

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes.
        setRetainInstance(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.ObtetraRadioAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
        View fragmentView = inflater.inflate(R.layout.acs_server_selection_dialog, null);
        final AlertDialog dialog = dialogBuilder
                .setView(fragmentView)
                .create();
        // Binding must follow inflation and precede any use of the bound fields below.
        ButterKnife.bind(this, fragmentView);

        // serverNames is built in the same order as serverResIds. The click handler relies on this
        // to map a list position back to a resource id.
        int[] serverResIds = getResIdsFromTypedArray(getActivity(), R.array.servername_alternative_list);
        List<String> serverNames = new ArrayList<>();

        for (int serverResId: serverResIds) {
            serverNames.add(Constant.BLUE_INSTANCE.fromResourceString(serverResId).name() + "  (" + getString(serverResId) + ")");
        }

        String switchServerTitle = getString(R.string.blue_settings_switch_server_title);
        String titleWithCurrentServer =  getString(R.string.blue_settings_signin_server, getCurrentServerName()) + "\n\n" + switchServerTitle;
        title.setText(titleWithCurrentServer);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.acs_server_selection_list_item,
                android.R.id.text1, serverNames);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The save result is ignored, so the dialog closes even when the id is rejected.
            saveServerName(getActivity(), serverResIds[position]);
            dialog.dismiss();
        });

        setButton.setOnClickListener(button -> {
            // A null or rejected entry shows the error and keeps the dialog open. Only a
            // successful save dismisses it.
            if (serverNameFromUser.getText() != null) {
                String userInputUrl = serverNameFromUser.getText().toString();
                if (!saveServerName(getActivity(), userInputUrl)) {
                    serverNameFromUserContainer.setError(getString(R.string.blue_settings_invalid_server));
                } else {
                    dialog.dismiss();
                }
            } else {
                serverNameFromUserContainer.setError(getString(R.string.blue_settings_invalid_server));
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether from a list pick, the Set button or cancelling.
        if(mDismissListener != null){
            mDismissListener.onDismisseResponse();
        }
    }
}
