package com.jaltaTix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.admin.elements.BizLoader;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MenuItem2;
import com.paptap.pt429723.R;

import devTools.AppUtils;

/**
 * The launcher. The server settings (paptapUrl, themeUrl, webSocketUrl, storageUrl) are the app's own
 * settings; one not set yet is taken from the manifest's meta-data of the same name. The business
 * (setting biz_id, else the biz_id string) gets BizLoader.loadBizConfig, and loadBizData loads it
 * on the first start (pref firstRun "1"), on an offline start and when the session holds another
 * business; then the business's Layout&lt;N&gt; opens on its first module, and its loadInitialData
 * does the first-run load and loads the business again when the server says it changed. When
 * loadBizData loads nothing (offline outside appMode "1", or a failed request) the launcher closes
 * with no screen. Extras of the launching intent (a push) are passed on.
 */
public class StartActivity extends BizBaseActivity {

    private static final String[] SERVER_SETTINGS = {"paptapUrl", "themeUrl", "webSocketUrl", "storageUrl"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadServerSettings();
        bizId = AppUtils.isEmpty(AppUtils.getSetting("biz_id", this)) ? getString(R.string.biz_id) : AppUtils.getSetting("biz_id", this);
        dataManager = new DataManager(bizId, this);
        layoutType = ""; // no Layout yet: back leaves, as on a last screen
        if (AppUtils.getPref("firstRun").isEmpty())
            AppUtils.setPref("firstRun", "1");
    }

    // started once AppCompat has built the window: loadBizData looks a view up from the loading thread
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BizLoader.loadBizConfig(Integer.parseInt(bizId));
                if ((AppUtils.getPref("firstRun").equals("1") || !AppUtils.isOnline(StartActivity.this) || !bizId.equals(DataManager.SessionHolder.session.getBizId()))
                        && loadBizData() == 0) {
                    showErrorScreen(errorMessage != null);
                    runOnUiThread(StartActivity.this::finish);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openLayout(bizId);
                    }
                });
            }
        }).start();
    }

    private void loadServerSettings() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String key : SERVER_SETTINGS) {
                if (AppUtils.isEmpty(AppUtils.getSetting(key, this)) && metaData != null && metaData.getString(key) != null)
                    AppUtils.setSetting(key, metaData.getString(key), this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openLayout(String bizId) {
        MenuItem2 first = DataManager.SessionHolder.getMenuItems().isEmpty() ? null : DataManager.SessionHolder.getMenuItems().values().iterator().next();
        Bundle extras = new Bundle();
        extras.putString("biz_id", bizId);
        extras.putString("biz_num_mod", DataManager.SessionHolder.getBizNumMod());
        extras.putString("modID", first != null ? first.getModId() : "0");
        extras.putString("biz_mod_mod_name", first != null ? first.getName() : "");
        extras.putString("ms_level_no", "1");
        extras.putString("md_parent", "0");
        extras.putString("ms_view_type", first != null ? first.getViewType() : DataManager.SessionHolder.getMenuViewType());
        extras.putString("fromMenu", "0");
        if (getIntent().getExtras() != null)
            extras.putAll(getIntent().getExtras());

        String layout = AppUtils.isEmpty(DataManager.SessionHolder.getLayoutNumber()) ? "1" : DataManager.SessionHolder.getLayoutNumber();
        try {
            Intent intent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", layout)));
            intent.putExtras(extras);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            Intent intent = new Intent(this, Layout1.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
        finish();
    }
}
