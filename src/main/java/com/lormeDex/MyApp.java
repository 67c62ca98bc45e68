package com.lormeDex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.biz.dataManagement.BizInfo;
import com.biz.dataManagement.DataManager;
import com.global.ActionHandler;

/**
 * The base of the admin screens: the business being managed, the progress dialog the admin
 * requests show, and the admin fragments opened by name over the screen's content.
 * <p>
 * bizInfo, bizData and currentBiz are three names the admin requests use for the same business,
 * the session's (DataManager.SessionHolder.session).
 */
public class MyApp extends AppCompatActivity {

    public BizInfo bizInfo = DataManager.SessionHolder.session;
    public BizInfo bizData = bizInfo;
    public BizInfo currentBiz = bizInfo;

    public ProgressDialog progressDialog;

    public void showProgress(String label) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", label, true, false);
            } else {
                progressDialog.setMessage(label);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    public void showLoading(String label) {
        showProgress(label);
    }

    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * Opens the admin screen of that name (ActionHandler's name → screen map) with the bundle as
     * its arguments, over the screen's content; with addToBackStack, back closes it again.
     */
    public void openFragment(String name, boolean addToBackStack, Bundle bundle) {
        try {
            Fragment fragment = ActionHandler.createFragment(name);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment, name);
            if (addToBackStack) {
                transaction.addToBackStack(name);
            }
            transaction.commit();
        } catch (ClassNotFoundException e) {
            Log.e("error", String.format("no admin screen named %s", name));
        }
    }
}
