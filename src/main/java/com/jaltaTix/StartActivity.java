package com.jaltaTix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.admin.elements.BizLoader;
import com.biz.dataManagement.DataManager;
import com.biz.dataManagement.MenuItem2;
import com.paptap.pt429723.R;

import devTools.AppUtils;

/**
 * The launcher. The server settings (paptapUrl, themeUrl, webSocketUrl, storageUrl) are the app's own
 * settings; one not set yet is taken from the manifest's meta-data of the same name. The business
 * (setting biz_id, else the biz_id string) is loaded from the server (BizLoader.loadBizConfig and
 * the business data, or the copy saved by the last start when offline), then the business's
 * Layout&lt;N&gt; opens on its first module. Extras of the launching intent (a push) are passed on.
 */
public class StartActivity extends AppCompatActivity {

    private static final String[] SERVER_SETTINGS = {"paptapUrl", "themeUrl", "webSocketUrl", "storageUrl"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadServerSettings();
        final String bizId = AppUtils.isEmpty(AppUtils.getSetting("biz_id", this)) ? getString(R.string.biz_id) : AppUtils.getSetting("biz_id", this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BizLoader.loadBizConfig(Integer.parseInt(bizId));
                DataManager dataManager = new DataManager(bizId, StartActivity.this);
                try {
                    if (AppUtils.isOnline(StartActivity.this))
                        dataManager.loadFromServer(StartActivity.this, true);
                    else
                        dataManager.loadLocalData(bizId, StartActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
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
