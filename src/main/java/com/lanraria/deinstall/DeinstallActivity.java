/*
 * Runs the app's self-removal behind a cancellable progress dialog. onCreate builds an
 * UninstallTask, and onResume shows the dialog and executes the task with the intent's
 * shouldDeleteSdCardData flag. On a background thread the task clears device-owner status and
 * removes the device admin. It can also delete the app's storage directory. It then waits until
 * the admin is no longer active, starts the system uninstall for this package and, if installed, a
 * companion recovery package, and finishes the activity. Cancelling the dialog or destroying the
 * activity cancels the task.
 */
package com.lanraria.deinstall;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import app.files.FileUtils;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.core.DeviceAdminManager;
import com.lanraria.util.Log;

import app.fenbevio.util.StorageLocations;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import roboguice.activity.RoboActivity;

public class DeinstallActivity extends RoboActivity 
{
    UninstallTask asyncTask;
    ProgressDialog dialog;

    @Inject private Log srLogger;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        android.util.Log.i("LanraRia Deinstaller", "Activity started.");

        asyncTask = new UninstallTask(this);
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();

        if (dialog != null) 
        {
            // dismiss closes the dialog without running its cancel listener.
            dialog.dismiss();
        }

        asyncTask.cancel(true);
    }

    @Override
    protected void onPause() 
    {
        super.onPause();

        if (dialog != null) 
        {
            // cancel runs the dialog's cancel listener, so leaving the screen also cancels the
            // task and finishes the activity.
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();

        // Indeterminate and cancelable; cancelling it, for example with the back key, stops the
        // task and closes the activity.
        dialog = ProgressDialog.show(this, getString(R.string.deinstall_dialg_title), 
                getString(R.string.deinstall_dialg_text), true, true, dialogInterface ->
                {
                    asyncTask.cancel(true);
                    finish();
                });
        // Defaults to false, so the storage directory is kept unless the intent asks otherwise.
        boolean shouldDeleteSdCardData = getIntent().getBooleanExtra("shouldDeleteSdCardData", false);
        asyncTask.execute(shouldDeleteSdCardData);
    }

    private static class UninstallTask extends AsyncTask<Boolean, Void, Void>
    {
        /**
         * A weak reference, so the task does not keep a destroyed activity alive; get may return
         * null.
         */
        private final WeakReference<DeinstallActivity> activityRef;
        DeviceAdminManager helper;

        public UninstallTask(DeinstallActivity activity)
        {
            activityRef = new WeakReference<>(activity);
            // The admin manager is built on the UI thread, using the activity's injected logger.
            helper = new DeviceAdminManager(activity, getLogger(activity));
        }

        private void uninstallPackages()
        {
            // Polls once per second until the admin is reported inactive. cancel(true) interrupts
            // the worker thread, and an interrupt ends the method without uninstalling.
            while (helper.isAdminActive())
            {
	            try 
	            {
					Thread.sleep(1000);
				} 
	            catch(InterruptedException e) 
	            {
	            	return;
				}
            }

            var activity = activityRef.get();
            // A cancelled task (the user left the screen) uninstalls nothing.
            if (activity == null || isCancelled())
            {
                return;
            }
            
            android.util.Log.i("LanraRia Deinstaller", "Deinstalling package: " + Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", activity.getPackageName(), null)));

            try 
            {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which skips its uninstall request.
                activity.getPackageManager().getPackageInfo("com.lanraria.online.recovery", 0);
                android.util.Log.i("LanraRia Deinstaller", "Deinstalling package: " + Uri.fromParts("package", "com.lanraria.online.recovery", null));
                activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "com.lanraria.online.recovery", null)));
            } 
            catch(PackageManager.NameNotFoundException e) 
            {
            }

            activity.finish();
        }

        private void deleteSdCardContent()
        {
            android.util.Log.i("LanraRia Deinstaller", "Deleting SDCard content");
            
            File sdCardRoot = StorageLocations.getFilesDir(activityRef.get(), null);
            
            if (!sdCardRoot.exists()) 
            {
                return;
            }
            
            try 
            {
            	FileUtils.deleteDirectory(sdCardRoot, true, true);
			} 
            catch(IOException exc) 
            {
			}
        }

        @Override
        protected Void doInBackground(Boolean... params)
        {
            // Each removal step has its own try, so a SecurityException while clearing device
            // owner still lets removeAdmin run.
            try
            {
                helper.clearDeviceOwner();
            }
            catch (SecurityException e)
            {
               
            }
            
            try
            {
                helper.removeAdmin();
            }
            catch (SecurityException e)
            {
               
            }

            // params[0] is the flag passed from onResume.
            if (params[0] && !isCancelled())
            {
                deleteSdCardContent();
            }
            uninstallPackages();
            return null;
        }
    }

    /**
     * Static helper so the static nested task can read the activity's injected logger.
     */
    private static Log getLogger(DeinstallActivity instance)
    {
        return instance.srLogger;
    }
}
