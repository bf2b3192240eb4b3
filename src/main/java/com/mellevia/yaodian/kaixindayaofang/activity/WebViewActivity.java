/*
 * Shows a web page in a WebView, chosen from intent extras. A "url" extra always wins; otherwise
 * "prePage" 1, 2 or 3 picks one of Constant's pages, and page 3 uses "isPress" and "member_id" to
 * build one of two record addresses. A thin bar added over the page follows load progress through
 * the chrome client. Each finished page has its cookies saved by the view client. Page script
 * reaches the activity through the AndroidFunction bridge and can close it with or without result
 * code 8.
 */
package com.mellevia.yaodian.kaixindayaofang.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mellevia.yaodian.kaixindayaofang.R;
import com.mellevia.yaodian.kaixindayaofang.bean.WebViewBean;
import com.mellevia.yaodian.kaixindayaofang.utils.Constant;
import com.mellevia.yaodian.kaixindayaofang.utils.PrefUtils;
import com.mellevia.yaodian.kaixindayaofang.utils.SaveObjectUtils;
import com.zhy.autolayout.AutoLayoutActivity;

import java.util.ArrayList;

public class WebViewActivity  extends AutoLayoutActivity {
    private WebView webView;
    /**
     * Picks the built-in page when no url extra is given; the default 0, or any value other than 1
     * to 3, loads nothing.
     */
    private int prePage;
    private String url;
    private String member_id;
    /**
     * Only read for prePage 3; it defaults to true, which selects RECORD_URL over RECORD_URL2.
     */
    private boolean isPress;
    private boolean fromAuto;


    /**
     * Built in code and added as a child of the WebView, so it draws across the top edge of the
     * page.
     */
    private ProgressBar progressBar ;
    /**
     * Clips a solid orange colour from the left, so the visible width tracks the bar's progress
     * out of 100.
     */
    private ClipDrawable progressBarDrawable ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        progressBar  = new ProgressBar( this,null,android.R.attr.progressBarStyleHorizontal ) ;
        // Full width and 3 pixels high, so it reads as a thin line rather than a normal bar.
        progressBar.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 3 ) ) ;
        progressBarDrawable = new ClipDrawable( new ColorDrawable(Color.rgb(255, 165, 0)), Gravity.LEFT , ClipDrawable.HORIZONTAL ) ;
        progressBar.setProgressDrawable( progressBarDrawable ) ; // 设置ProgressBar的样式
        // Missing extras fall back to 0 and true; member_id and url stay null.
        prePage = getIntent().getIntExtra("prePage",0);
        isPress = getIntent().getBooleanExtra("isPress",true);
        member_id = getIntent().getStringExtra("member_id");
        url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.wv);
        webView.addView(progressBar);
        WebSettings webSettings = webView.getSettings();
        //                获取焦点
        webSettings.setLightTouchEnabled(true);
        //设置js可用
        webSettings.setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //页面自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Keeps the default user agent and adds the app's marker at its end, so pages see both.
        webSettings.setUserAgentString(webView.getSettings().getUserAgentString() + ";TWAPP:v1.2,apk");

        //设置支持DOM存储和数据库存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The app's cache directory is used as the WebView database path.
        String appCacheDir = this.getApplicationContext().getCacheDir().getAbsolutePath();
//        设置缓存地址
        webView.getSettings().setDatabasePath(appCacheDir);

        // An explicit url skips all prePage handling.
        if (url != null){
            webView.loadUrl(url);
        }else{
//            在url中携带参数
            if (prePage == 1){
                webView.loadUrl(Constant.EXPLAIN_URL);
            }else if (prePage == 2){
                webView.loadUrl(Constant.RESULT_URL);
            }else if (prePage == 3){
                if (isPress){
                    if (member_id != null){
                        // When member_id is known it goes in as a query parameter: "42" gives
                        // RECORD_URL + "?member_id=42".
                        webView.loadUrl(Constant.RECORD_URL+"?member_id="+member_id);
                    }else{
                        webView.loadUrl(Constant.RECORD_URL);
                    }
                }else{
                    Log.e("member_id2",member_id);
                    // member_id is added to the end of RECORD_URL2 as it is, with no separator
                    // added here.
                    webView.loadUrl(Constant.RECORD_URL2+member_id);
                }
            }
        }
        //清除内存缓存，使用默认缓存模式
        webView.clearCache(false);
        // LOAD_DEFAULT uses a cached response while it is valid and otherwise goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Page script calls window.AndroidFunction.finish() or back(); only methods marked
        // @JavascriptInterface are reachable.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");
        webView.setWebViewClient(new WebViewClient()
        {

            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                //返回false，链接由WebView自身加载
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The site's cookies are kept for the measuring screen's saves and record page:
                // the raw string as "cookie", the name/value list as "cookieBean".
                String cookie = CookieManager.getInstance().getCookie(url);
                // getCookie gives null when the page's address has no cookies, and then nothing is
                // stored.
                if (cookie != null) {
                    PrefUtils.putString(WebViewActivity.this, "cookie", cookie);
                    WebViewBean webViewBean = new WebViewBean();
                    webViewBean.cookies = new ArrayList<>();
                    // Example: "a=1; b=x=y" splits into "a=1" and " b=x=y". Trimming and a split
                    // limit of 2 give (a, 1) and (b, x=y). A piece with no '=' gets an empty
                    // value.
                    for (String pair : cookie.split(";")) {
                        String[] nameValue = pair.trim().split("=", 2);
                        WebViewBean.Cookie item = webViewBean.new Cookie();
                        item.cookieName = nameValue[0];
                        item.cookieValue = nameValue.length > 1 ? nameValue[1] : "";
                        webViewBean.cookies.add(item);
                    }
                    // The list is rebuilt from the full current cookie string after every finished
                    // page, not merged with earlier ones.
                    SaveObjectUtils.saveObject(WebViewActivity.this, "cookieBean", webViewBean);
                }
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //alert()交由默认处理
                return super.onJsAlert(view, url, message, result);
            }



            // The bar becomes visible again on the first progress report of a new load and is
            // hidden at 100. For example, 40 fills 40% of its width.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.e("onProgressChanged",newProgress+"");
                if( progressBar.getVisibility() == View.GONE ){
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress( newProgress );
                if( newProgress == 100 ){
                    progressBar.setVisibility( View.GONE ) ;
                }
            }


        });
    }



    /**
     * Bridge object handed to the page. It holds the activity passed in at registration, which is
     * this activity itself.
     */
    class JavaScriptInterface{
        Activity mActivity;

        JavaScriptInterface(Activity activity){
            mActivity = activity;
        }

        /**
         * Closes the screen without setting a result, so the caller gets RESULT_CANCELED.
         */
        @JavascriptInterface
        public void finish(){
            mActivity.finish();
        }

        /**
         * The result must be set before finish for the caller's onActivityResult to receive code
         * 8. That lets the caller tell this exit apart from a plain finish.
         */
        @JavascriptInterface
        public void back(){
            WebViewActivity.this.setResult(8);
            mActivity.finish();
        }

    }


}
