package com.pelsavik.easystudy.navigation;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.easystudy.R;

public class WebViewActivity extends AppCompatActivity {


    private void setupWebView() {

        String url = "file:///android_asset/www/page.html";

        // Get the web view settings
        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();

        // Decode page text as UTF-8
        settings.setDefaultTextEncodingName("utf-8");

        // Keep file URLs from reaching other origins or files
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // Load url
        webView.loadUrl(url);

        // Close button finishes the screen
        ImageView webViewClose = findViewById(R.id.webview_close);
        webViewClose.setOnClickListener(v -> WebViewActivity.this.finish());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        setupWebView();
    }

}
