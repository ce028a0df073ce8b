/*
 * Shows a web page inside the fragment's WebView, with a progress bar and a titled toolbar.
 * initViews finds the views, sets up the toolbar, picks the page and title from the arguments, and
 * then installs PrivacyWebViewClient. That client's callbacks drive the progress bar and report
 * HTTP errors with a toast. The inner client reads the outer fragment's progressBar field, so
 * findViews must run before any page callback arrives.
 */
package com.dallavan.superapplocker.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import applock.cleaner.application.lock.R;

import com.dallavan.superapplocker.base.BaseFragment;
import com.dallavan.superapplocker.util.ToastUtil;

/**
 * Shows one of two web pages chosen by the "com.dallavan.KEY_WEB_VIEW" argument; any other value, or
 * no arguments, loads nothing.
 */
public class PrivacyPolicyFragment extends BaseFragment {
    private WebView webView;
    private Toolbar toolbar;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View v) {
        findViews(v);
        setupListeners(v);
        setupToolbar(toolbar);
        Bundle extras = getArguments();
        if (extras != null) {
            switch (extras.getInt("com.dallavan.KEY_WEB_VIEW")) {
                // Case 1 titles the toolbar for the terms of service and case 2 for the privacy
                // policy.
                case 1:
                    webView.loadUrl("https://privacy-policy.example/");
                    toolbar.setTitle(R.string.terms_of_service_toolbar);
                    break;
                case 2:
                    webView.loadUrl("https://privacy-policy.example/");
                    toolbar.setTitle(R.string.privacy_policy_toolbar);
                    break;
            }
        }
        webView.setWebViewClient(new PrivacyWebViewClient());
    }

    private void findViews(View v) {
        webView = v.findViewById(R.id.web_view_privacy_policy);
        progressBar = v.findViewById(R.id.progressBar);
        toolbar = v.findViewById(R.id.toolbar);
    }

    private void setupListeners(View v) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_privacy_policy;
    }

    class PrivacyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            // Hides the bar for good, since nothing in this client shows it again, so later page
            // loads in this view run without a visible bar.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Called for each loaded resource; it copies the WebView's overall progress (0 to 100)
            // into the bar, so the bar moves forward in steps as resources arrive.
            progressBar.setProgress(view.getProgress());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // Runs for every HTTP error response the WebView reports, failing subresources
            // included, so one page can raise several toasts.
            ToastUtil.showWarningToast(getContext(), "Network offline!");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow each link itself, so navigation stays inside
            // this fragment.
            return false;
        }
    }
}
