/*
 * Hosts a full-screen WebView billing page for certificate issue or update and reports the outcome
 * to the calling activity. onCreate reads the server choice and the operation from the launch
 * intent, puts the encrypted, hex-encoded reference or serial into the request query, shows a
 * progress dialog and loads the page. The WebView client dismisses that dialog when a page
 * finishes, hands payment-app schemes to other apps, and cancels on load errors. The page ends the
 * flow through the "dalronia" JavaScript bridge: billFinished and billCanceled post to the
 * main-thread handler, which calls returnSuccess or returnCancel to set the result and finish.
 */
package com.dalronia.certmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.math.BigInteger;
import java.net.URISyntaxException;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class BillActivity extends Activity
{
    public static final int ID = 1001;

    // Keys and values for intent extras. IS_MAIN_SERVER chooses the server, and OPERATION must
    // equal ISSUE or UPDATE, ignoring case. REFERENCE or SERIAL carries the matching identifier,
    // and REASON is added to the result intent on cancellation.
    public static final String IS_MAIN_SERVER = "IS_MAIN_SERVER";
    public static final String OPERATION = "OPERATION";
    public static final String ISSUE = "ISSUE";
    public static final String UPDATE = "UPDATE";
    public static final String REFERENCE = "REFERENCE";
    public static final String SERIAL = "SERIAL";
    public static final String REASON = "REASON";

    private String TAG = this.getClass().getSimpleName().trim();

    // The main URL is used only when IS_MAIN_SERVER is true; otherwise, including when the extra
    // is absent, the test URL is used, and only then are the verbose debug logs written.
    private static final String BILL_URL_MAIN = "https://bill.billing.example/mo/bill/req.jsp";
    private static final String BILL_URL_TEST = "https://testbed.billing.example/mo/bill/req.jsp";

    // Created in onCreate on the main thread, so runnables posted from the JavaScript bridge
    // methods run on the UI thread, where setResult and finish are called.
    private Handler handler;

    // Shown just before the load in onCreate and set back to null once dismissed, so only the
    // first finished page dismisses it.
    private ProgressDialog progressDialog = null;

    private boolean is_main_server = false;

    // Replaces the page's JavaScript alert with a native dialog that can only be closed with OK.
    // The page's script waits until result.confirm() runs, and returning true tells the WebView
    // the alert was handled here.
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url,
                final String message, final JsResult result) {
            new AlertDialog.Builder(BillActivity.this)
                    .setTitle("안내")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
            return true;
        }
    }

    // For External App Connection
    private class MyWebViewClient extends WebViewClient {

        /**
         * Decides per URL whether the WebView loads it or another app handles it. ispmobile URLs
         * open an app via ACTION_VIEW, with a download page as fallback. URLs containing any
         * listed payment or security-app marker become intents, and anything else loads into this
         * same WebView. True means handled here; false lets the WebView load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // If ISP URL call
            if (url.startsWith("ispmobile")) {
                Log.e("ISP URL ==>", url);

                // Parse URI
                Uri uri = Uri.parse(url);

                // Set ISP Application Intent
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // Start external application
                try {
                    // ActivityNotFoundException here means no installed app handles the ispmobile
                    // scheme, which switches to the download page.
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    // If Application Does not exist , call download Page
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
                    startActivity(intent);
                }
                return true;

                // Scheme List
            } else if (url.contains("market://")
                    || url.contains("intent://") || url.endsWith(".apk")
                    || url.contains("http://market.android.com")
                    || url.contains("vguard") || url.contains("v3mobile")
                    || url.contains("ansimclick")
                    || url.contains("smhyundaiansimclick://")
                    || url.contains("smshinhanansimclick://")
                    || url.contains("smshinhancardusim://")
                    || url.contains("hanaansim://")
                    || url.contains("citiansimmobilevaccine://")
                    || url.contains("droidxantivirus")
                    || url.contains("market://details?id=com.shcard.smartpay")
                    || url.contains("shinhan-sr-ansimclick://")
                    || url.contains("lottesmartpay")
                    || url.contains("com.ahnlab.v3mobileplus")
                    || url.contains("v3mobile") || url.contains("mvaccine")
                    || url.contains("cpy")
                    || url.contains("http://m.ahnlab.com/kr/site/download")
                    || url.contains("com.lotte.lottesmartpay")
                    || url.contains("com.lcacApp")
                    || url.contains("lotteappcard://") || url.contains("kb-acp")
                    || url.contains("kftc-bankpay")
                    || url.contains("smartxpay-transfer")
                    || url.contains("eftpay") || url.contains("cloudpay")) {
                Log.e("CALL URL ==>", url);
                Intent intent = null;
                try {
                    Log.e("URL ==>", url);
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    Log.e("get Scheme ==>", intent.getScheme());
                    Log.e("get Scheme ==>", intent.getDataString());
                } catch (URISyntaxException ex) {
                    Log.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
                }
                try {
                    if (url.startsWith("intent")) {
                        Log.e("intent url ==>", url);

                        // When nothing resolves the parsed intent but it names a package, the user
                        // is sent to a market search for that package, for example
                        // q=pname:com.example.app; without a package the intent's data string is
                        // viewed instead.
                        if (getPackageManager().resolveActivity(intent, 0) == null) {
                            String packagename = intent != null ? intent
                                    .getPackage() : null;
                            if (packagename != null) {
                                Uri uri = Uri.parse("market://search?q=pname:"
                                        + packagename);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                return true;
                            }
                        }
                        // Reached when the intent resolves or has no package; only its data string
                        // is reused in a plain ACTION_VIEW intent, so the parsed component and
                        // extras are not carried over.
                        Uri uri = Uri.parse(intent != null ? intent
                                .getDataString() : null);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    } else {
                        // kb-acp URLs launch the parsed intent when some app resolves it,
                        // otherwise the market details page opens. Any exception here is only
                        // printed, and true is returned either way so the WebView never loads the
                        // URL.
                        if (url.contains("kb-acp")) {
                            Log.e("kb-acp url ==>", url);

                            try {
                                if (intent != null
                                        && intent
                                                .resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Uri marketUri = Uri
                                            .parse("market://details?id=com.kbcard.cxh.appcard");
                                    Intent marketIntent = new Intent(
                                            Intent.ACTION_VIEW).setData(marketUri);
                                    startActivity(marketIntent);
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            return true;
                        } else {
                            // Any other listed marker is opened as a plain ACTION_VIEW of the raw
                            // URL string.
                            Uri uri = Uri.parse(url);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                    }
                } catch (ActivityNotFoundException ex) {
                    Log.e("ERROR==>", ex.getMessage());
                    ex.printStackTrace();
                    // Returning false when no app can take the intent lets the WebView try to load
                    // the URL itself.
                    return false;
                }
                /**
                 * General Link
                 */
            } else {
                // Loading explicitly and returning true keeps ordinary links inside this WebView
                // rather than handing them to another app.
                view.loadUrl(url);
                return true;
            }
        }

        /**
         * The load waits until the user answers the dialog. The message names the primary error,
         * and codes without a case leave only the title. "예" continues the load, while "아니오"
         * cancels it and finishes the activity with a cancel reason.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BillActivity.this);
            builder.setTitle("빌링서버와 연결 중 SSL 인증서에서 에러가 발생했습니다.\n그래도 접속하시겠습니까? ");
            switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                builder.setMessage("빌링서버 SSL인증서의 발급기관을 신뢰할 수 없습니다(SSL_UNTRUSTED).");
                break;
            case SslError.SSL_EXPIRED:
                builder.setMessage("빌링서버의 SSL 인증서가 유효하지 않습니다(SSL_DATE_INVALID or SSL_EXPIRED or SSL_NOTYETVALID).");
                break;
            case SslError.SSL_IDMISMATCH:
                builder.setMessage("접속하려는 빌링서버와 SSL 인증서의 서버명이 일치하지 않습니다(SSL_IDMISMATCH).");
                break;
            case SslError.SSL_NOTYETVALID:
                builder.setMessage("빌링서버의 SSL 인증서가 유효하지 않습니다(SSL_DATE_INVALID or SSL_EXPIRED or SSL_NOTYETVALID).");
                break;
            case SslError.SSL_DATE_INVALID:
                builder.setMessage("빌링서버의 SSL 인증서가 유효하지 않습니다(SSL_DATE_INVALID or SSL_EXPIRED or SSL_NOTYETVALID).");
                break;
            case SslError.SSL_INVALID: // A generic error.
                builder.setMessage("빌링서버 SSL 인증서에 문제가 있습니다(SSL_INVALID).");
            default:
                break;
            }
            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // handler here is the SslErrorHandler parameter, which shadows the activity's
                    // Handler field.
                    handler.proceed();
                }
            });
            builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    returnCancel("SSL 인증서 에러로 빌링화면 준비를 취소했습니다.");
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Called for every finished page, but the progress dialog is dismissed only the first time
         * because the field is nulled afterwards.
         */
        public void onPageFinished(final WebView view, String url) {
            if (!is_main_server) {
                Log.v(TAG, "onLoadResource : end progress dialog");
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * A load error reported through this callback shows its description in a toast and
         * finishes with RESULT_CANCELED, so the billing flow ends at the first failed load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!is_main_server) {
                Log.v(TAG, "빌링화면 준비 실패 : " + description + ", errorCode:" + errorCode);
            }
            Toast.makeText(getBaseContext(), "빌링화면 준비에 실패했습니다." + "(" + description + ")", Toast.LENGTH_LONG).show();
            returnCancel("빌링화면 준비에 실패했습니다.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("BillActivity ::", "BillActivity Loaded");

        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout relativeLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeParams);

        final WebView webview = new WebView(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);

        relativeLayout.addView(webview);
        setContentView(relativeLayout);

        handler = new Handler();

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.setWebViewClient(new MyWebViewClient());
        // Exposes this activity's @JavascriptInterface methods, billFinished and billCanceled, to
        // the page's script under the name dalronia.
        webview.addJavascriptInterface(this, "dalronia");
        
        webview.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie settings exist only from API 21; on older
        // versions the WebView keeps its defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        
        Intent intent = getIntent();
        // Defaults to false, so a launch without this extra goes to the test server.
        is_main_server = intent.getBooleanExtra(IS_MAIN_SERVER, false);

        String BILL_URL = is_main_server ? BILL_URL_MAIN : BILL_URL_TEST;

        if (!is_main_server) {
            Log.v(TAG, "URL : " + BILL_URL);
        }

        // Any operation other than ISSUE or UPDATE, compared ignoring case, cancels with a reason
        // before anything is shown or loaded.
        String operation = intent.getStringExtra(OPERATION);

        // 발급일때는 참조번호 필요.
        if (operation.equalsIgnoreCase(ISSUE)) {
            String reference = intent.getStringExtra(REFERENCE);
            // An empty reference cancels at once; the return stops onCreate before the progress
            // dialog or the load.
            if (reference.length() == 0) {
                returnCancel("참조번호를 입력하세요.");
                return;
            }
            // The query value is the lowercase hex string from encrypt, so its digits 0-9 and a-f
            // go into the URL without escaping.
            reference = encrypt(reference);
            BILL_URL = BILL_URL + "?platform=android&operation=issue&reference=" + reference;
            if (!is_main_server) {
                Log.v(TAG, "Request URL : " + BILL_URL);
            }
            // 갱신일때는 시리얼번호 필요
        } else if (operation.equalsIgnoreCase(UPDATE)) {
            String serial = intent.getStringExtra(SERIAL);
            if (serial.length() == 0) {
                returnCancel("인증서 일련번호를 입력하세요.");
                return;
            }
            serial = encrypt(serial);
            BILL_URL = BILL_URL + "?platform=android&operation=update&serial=" + serial;
        } else {
            // 발급이나 갱신이 아닐때
            returnCancel("발급이나 갱신이 아닙니다.");
            return;
        }

        if (!is_main_server) {
            Log.v(TAG, "onCreate : start webview :" + BILL_URL);
        }
        // The dialog stays up until onPageFinished dismisses it; the load starts only after the
        // operation and its identifier were checked.
        progressDialog = ProgressDialog.show(this, "빌링화면 준비 중", "잠시만 기다려 주세요.");
        webview.loadUrl(BILL_URL);
        webview.requestFocus();
    }

    // 참조번호(또는 일련번호) 암호화 후 16진수 문자열로 변환
    private String encrypt(String input) {
        // Encrypts the platform-default bytes of input with encryptSeed, using fixed key and IV
        // strings, then renders the ciphertext as lowercase hex.
        String key = "YOUR_SEED_KEY_16";
        String iv = "0123456789012345";

        byte[] keyBytes = key.getBytes();
        byte[] ivBytes = iv.getBytes();

        byte[] plain = input.getBytes();
        byte[] encrypted = encryptSeed(plain, ivBytes, keyBytes);

        // Signum 1 makes BigInteger read the bytes as unsigned, but toString(16) drops leading
        // zero digits, which the two checks below restore.
        String hexResult = new BigInteger(1, encrypted).toString(16); // Hex 결과값

        // A 16-byte ciphertext normally gives 32 digits; if its first byte is 0x00, 30 remain and
        // "00" restores the width. Only a length of exactly 30 is handled here.
        if (hexResult.length() == 30) {
            hexResult = "00" + hexResult;
        }

        if (!is_main_server) {
            Log.v(TAG, "HexResult : " + hexResult + "(" + hexResult.length() + ")");
        }

        // An odd length means the first byte was below 0x10. For example, a first byte 0x0F gives
        // 31 digits, and the leading "0" makes 32, so every byte is two digits.
        if (hexResult.length() % 2 == 1) {
            hexResult = "0" + hexResult;
        }

        if (!is_main_server) {
            Log.v(TAG, "HexResult : " + hexResult + "(" + hexResult.length() + ")");
        }
        return hexResult;
    }

    /**
     * SEED CBC 암호화 (16바이트 블록 단위 패딩)
     *
     * @param plain  암호화할 데이터
     * @param iv     초기 벡터
     * @param key    16바이트 대칭키
     * @return 암호화 결과, 실패 시 null
     */
    public static byte[] encryptSeed(byte[] plain, byte[] iv, byte[] key) {
        // Pads to a multiple of 16, with every padding byte equal to the number of bytes added; a
        // length already divisible by 16 gets a full extra block. Example: 10 bytes gives remain
        // 10 and padding 6, a 16-byte buffer ending in six 6s; 16 bytes gives padding 16 and a
        // 32-byte buffer; 0 bytes gives one block of sixteen 16s.
        byte[] result = null;

        int plainLen = plain.length;

        int remain = plainLen % 16;
        int padding = 16 - remain;

        byte[] padBuffer = new byte[plainLen + padding];

        System.arraycopy(plain, 0, padBuffer, 0, plainLen);

        for (int i = 0; i < padding; i++) {
            padBuffer[plainLen + i] = (byte) padding;
        }

        // Any exception from the cipher is printed and result stays null, so the caller receives
        // null on failure.
        try {
            SEED seedCipher = new SEED();
            result = seedCipher.CBCEncrypt(padBuffer, iv, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Back does not leave directly. The non-cancelable dialog finishes with a cancel reason on
    // "예", while "아니오" only closes the dialog and leaves the billing page as it was.
    public void onBackPressed() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage("빌링과정을 취소하시겠습니까?").setCancelable(false)
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        returnCancel("사용자가 빌링과정을 취소했습니다");
                    }
                })
                .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle("공인인증서 빌링 취소");
        alert.show();
    }

    // Returns the launching intent unchanged as the result data, with RESULT_OK.
    private void returnSuccess() {
        if (!is_main_server) {
            Log.v(TAG, "returnSuccess called");
        }
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
    }

    // Adds REASON to the launching intent and returns it with RESULT_CANCELED; every failure and
    // user abort in this activity finishes through here.
    private void returnCancel(String arg) {
        if (!is_main_server) {
            Log.v(TAG, "returnCancel called : " + arg);
        }
        Intent intent = getIntent();
        intent.putExtra(REASON, arg);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    // From WebView
    @JavascriptInterface
    public void billFinished() {
        System.out.println("billfinished loaded");
        // The page's script calls this on a WebView thread, not the UI thread; posting to handler
        // makes returnSuccess run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                returnSuccess();
            }
        });
    }

    // From WebView
    @JavascriptInterface
    public void billCanceled(final String arg) {
        System.out.println("billCanceled loaded");
        // The page's reason string passes through unchanged as the REASON extra; it is final so
        // the runnable can capture it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                returnCancel(arg);
            }
        });
    }

    public class WebViewJavaScriptInterface {
        public WebViewJavaScriptInterface(Context context) {
        }
    }
}
