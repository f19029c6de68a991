/*
 * Requests one runtime permission at a time and reads a single permission's result out of the
 * arrays handed to the permission callback. Its dialog reports a denied location permission and
 * can finish the activity when dismissed.
 */
package com.brabevel.lunchkaki.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.brabevel.lunchkaki.R;

public class PermissionUtils {

    /** finishActivity is not needed here: after a denial the caller shows PermissionDeniedDialog itself. */
    public static void requestPermission(AppCompatActivity activity, int requestId, String permission,
                                         boolean finishActivity) {
        // The answer arrives later, in the activity's onRequestPermissionsResult, tagged with
        // requestId.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }

    /**
     * Assumes both arrays have the same length; the first matching name decides, and a permission
     * not in the list gives false.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++)
            if (permission.equals(grantPermissions[i]))
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
        return false;
    }

    /** Says the location permission was denied; finishes the activity on dismiss when asked. */
    public static class PermissionDeniedDialog extends DialogFragment {
        private static final String FINISH_ACTIVITY = "finish";

        /**
         * The flag goes in the arguments bundle rather than a field, so it survives the system
         * recreating the fragment through its empty constructor.
         */
        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(FINISH_ACTIVITY, finishActivity);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity can be null if the dismissal comes after the fragment has detached.
            if (getArguments().getBoolean(FINISH_ACTIVITY) && getActivity() != null)
                getActivity().finish();
        }
    }
}
