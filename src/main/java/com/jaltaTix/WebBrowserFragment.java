/*
 * Sets up a WebView with JavaScript on, then picks the address from the arguments in a fixed
 * order: the privacyPolicy flag, then url, then the first item of the module, fetched on a
 * background thread. Every path ends in load, the only place that touches the WebView, which drops
 * empty addresses. fromCredentials links the two lifecycle methods: onCreateView marks the host's
 * form as closed, and onDestroyView reopens it with the host's isNewUser and isVerifyOnly.
 */
package com.jaltaTix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.biz.dataManagement.ModuleItem;
import com.paptap.pt429723.R;

import java.util.ArrayList;

import devTools.AppUtils;
import devTools.PaptapApi;

/**
 * A web page in the app. With the argument privacyPolicy it is the business's privacy policy
 * (bizPrivacyUrl); with url, that address; otherwise the link of the module's first item. Opened
 * from the sign-up form (fromCredentials), the form comes back when the page is left.
 */
public class WebBrowserFragment extends BaseFragment {

    /**
     * Read in onCreateView; onDestroyView uses it to decide whether to reopen the form.
     */
    private boolean fromCredentials = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_web_browser, container, false);
        activity = getActivity();
        layoutInflater = inflater;
        webView = (WebView) rootView.findViewById(R.id.browserWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        setupToolbar();

        // A missing arguments bundle counts as empty, so each lookup takes its default and the
        // module link is loaded.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        fromCredentials = args.getBoolean("fromCredentials", false);
        // the form is closed while the page is shown, so back leaves the page
        if (fromCredentials && getActivity() instanceof BizBaseActivity)
            ((BizBaseActivity) getActivity()).credentialsShowing = false;

        // The flag wins over a url passed in the same arguments.
        if (args.getBoolean("privacyPolicy", false)) {
            load(AppUtils.getPref("bizPrivacyUrl"));
        } else if (!AppUtils.isEmpty(args.getString("url"))) {
            load(args.getString("url"));
        } else {
            loadModuleLink();
        }
        hideProgress();
        return rootView;
    }

    private void load(String url) {
        // An empty address, such as an unset bizPrivacyUrl or a module with no items, leaves the
        // page blank instead of loading it.
        if (webView != null && !AppUtils.isEmpty(url))
            webView.loadUrl(url);
    }

    private void loadModuleLink() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The level is fetched on its own thread and only the resulting address is
                    // posted to the UI thread; an empty list gives "", which load ignores.
                    ArrayList<ModuleItem> items = PaptapApi.getLevel(bizId, menuId, levelNo, parentId, "", activity);
                    final String url = items.isEmpty() ? "" : items.get(0).getUrl();
                    // If the fragment has been detached by the time the fetch returns, the result
                    // is dropped.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                load(url);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The toast needs the activity field as its context; a null one
                                // means no toast is shown.
                                if (activity != null)
                                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getString(R.string.comunication_error), "error");
                            }
                        });
                }
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the host itself is closing, the form is not reopened.
        if (fromCredentials && getActivity() instanceof BizBaseActivity && !getActivity().isFinishing()) {
            BizBaseActivity host = (BizBaseActivity) getActivity();
            host.showCredentialsForm(host.isNewUser, host.isVerifyOnly, false);
        }
    }
}
