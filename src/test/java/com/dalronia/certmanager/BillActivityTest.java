/*
 * Checks BillActivity under Robolectric from end to end. The tests cover the URL it builds from
 * the encrypted request field, the cancel reasons for bad input, and the SEED encryption with its
 * padding. They also cover the results sent through the page's "dalronia" JavaScript interface and
 * the dialogs for the back key, SSL errors and page alerts. Finally they check where the WebView
 * client sends links. Every test first calls start, which rebuilds the activity and refreshes the
 * activity and webView fields that the other helpers read. Dialog button clicks idle the main
 * looper so their handlers run before the asserts.
 */
package com.dalronia.certmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillActivityTest
{
    private static final String TEST_URL = "https://testbed.billing.example/mo/bill/req.jsp";
    private static final String MAIN_URL = "https://bill.billing.example/mo/bill/req.jsp";
    /**
     * KEY and IV must be the same bytes BillActivity encrypts with; otherwise the expected URLs
     * built from encryptSeed would no longer match the loaded ones.
     */
    private static final byte[] KEY = "YOUR_SEED_KEY_16".getBytes();
    private static final byte[] IV = "0123456789012345".getBytes();

    private BillActivity activity;
    private WebView webView;

    /**
     * The request field is given as a name/value pair, so one helper serves both REFERENCE and
     * SERIAL. IS_MAIN_SERVER is only added when main is true, so the false case also covers a
     * missing extra.
     */
    private void start(String operation, String name, String value, boolean main) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class)
                .putExtra(BillActivity.OPERATION, operation).putExtra(name, value);
        if (main) {
            intent.putExtra(BillActivity.IS_MAIN_SERVER, true);
        }
        activity = Robolectric.buildActivity(BillActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A fresh activity and WebView replace the previous ones on every call, which lets one
        // test run several requests in turn.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private void startIssue() {
        start(BillActivity.ISSUE, BillActivity.REFERENCE, "ABC123", false);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits; %02x on a negative byte prints its low
            // eight bits, so (byte) -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * A canceled run must both be finishing and carry the exact reason string in the REASON extra
     * of its result intent.
     */
    private void assertCanceled(String reason) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(reason, shadowOf(activity).getResultIntent().getStringExtra(BillActivity.REASON));
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main thread, such as finishing the activity
        // or a handler callback, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void issueRequestLoadsTestServerWithEncryptedReference() {
        // The operation is passed as the literal "issue", so this also checks that the activity
        // accepts that spelling for ISSUE.
        start("issue", BillActivity.REFERENCE, "ABC123", false);

        String expected = hex(BillActivity.encryptSeed("ABC123".getBytes(), IV, KEY));
        // The query keeps a fixed order of platform, operation, then the request field, and the
        // field holds the hex of its SEED ciphertext. "ABC123" pads to one block, so the hex is 32
        // characters.
        assertEquals(TEST_URL + "?platform=android&operation=issue&reference=" + expected,
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("com.dalronia.certmanager", activity.getPackageName());
        // A progress dialog is already showing while the page loads;
        // pageFinishedDismissesProgressDialog checks that it goes away.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updateRequestLoadsMainServerWithEncryptedSerial() {
        start(BillActivity.UPDATE, BillActivity.SERIAL, "0123456789ABCDEF", true);

        String expected = hex(BillActivity.encryptSeed("0123456789ABCDEF".getBytes(), IV, KEY));
        assertEquals(MAIN_URL + "?platform=android&operation=update&serial=" + expected,
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void requestChecksCancelWithTheirReasons() {
        // Each start replaces the activity, so the three cases run one after another: an empty
        // reference, an empty serial, and an operation that is neither issue nor update.
        start(BillActivity.ISSUE, BillActivity.REFERENCE, "", false);
        assertCanceled("참조번호를 입력하세요.");

        start(BillActivity.UPDATE, BillActivity.SERIAL, "", false);
        assertCanceled("인증서 일련번호를 입력하세요.");

        start("REVOKE", BillActivity.SERIAL, "12345", false);
        assertCanceled("발급이나 갱신이 아닙니다.");
    }

    @Test
    public void encryptSeedMatchesRfc4269VectorAndAddsWholePaddingBlock() {
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++) {
            plain[i] = (byte) i;
        }
        // Zero key and IV with a one-block input show that CBC adds nothing to the first block, so
        // its ciphertext can be compared with a fixed block.
        byte[] out = BillActivity.encryptSeed(plain, new byte[16], new byte[16]);

        // A 16-byte input still gains a whole 16-byte padding block, giving 32 bytes, so only the
        // first 32 hex characters are compared.
        assertEquals(32, out.length);
        assertEquals("5ebac6e0054e166819aff1cc6d346cdb", hex(out).substring(0, 32));
    }

    @Test
    public void encryptSeedPadsWithPadCountInCbcMode() {
        // "ABC123" is 6 bytes, so padding adds 16 − 6 = 10 bytes of value 10 and the output is
        // exactly one block.
        byte[] out = BillActivity.encryptSeed("ABC123".getBytes(), IV, KEY);

        BlockCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
        // Raw CBC decryption does not strip padding, so the padding bytes stay visible in the
        // decrypted block.
        cipher.init(false, new ParametersWithIV(new KeyParameter(KEY), IV));
        byte[] plain = new byte[out.length];
        cipher.processBlock(out, 0, plain, 0);
        assertArrayEquals(new byte[] { 'A', 'B', 'C', '1', '2', '3', 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 },
                plain);
    }

    @Test
    public void billingPageReportsThroughDalroniaInterface() {
        startIssue();
        Intent request = activity.getIntent();
        ((BillActivity) shadowOf(webView).getJavascriptInterface("dalronia")).billFinished();
        // The callback's effect is only checked after the main looper idles, so finishing may be
        // posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // On success the result intent is the very same request intent the activity was started
        // with.
        assertSame(request, shadowOf(activity).getResultIntent());

        startIssue();
        ((BillActivity) shadowOf(webView).getJavascriptInterface("dalronia")).billCanceled("카드 승인 거절");
        shadowOf(Looper.getMainLooper()).idle();
        assertCanceled("카드 승인 거절");
    }

    @Test
    public void backKeyAsksBeforeCanceling() {
        startIssue();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("빌링과정을 취소하시겠습니까?", shadowOf(dialog).getMessage());

        // Choosing the negative button only closes the question, and the activity keeps running.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second back press asks again, and the positive button cancels with a fixed reason.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertCanceled("사용자가 빌링과정을 취소했습니다");
    }

    @Test
    public void pageFinishedDismissesProgressDialog() {
        startIssue();
        Dialog progress = ShadowDialog.getLatestDialog();

        client().onPageFinished(webView, TEST_URL);
        assertFalse(progress.isShowing());
    }

    @Test
    public void pageErrorToastsAndCancels() {
        startIssue();
        // The toast shows the fixed message followed by the WebView's description in parentheses,
        // while the REASON carries only the fixed message.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", TEST_URL);

        assertEquals("빌링화면 준비에 실패했습니다.(net::ERR_NAME_NOT_RESOLVED)", ShadowToast.getTextOfLatestToast());
        assertCanceled("빌링화면 준비에 실패했습니다.");
    }

    @Test
    public void sslErrorDialogProceedsOrCancels() {
        startIssue();
        final StringBuilder calls = new StringBuilder();
        // The handler only records which calls it gets, so the string shows their order: "proceed
        // " after the first dialog and "proceed cancel " after the second.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.append("proceed ");
            }

            @Override
            public void cancel() {
                calls.append("cancel ");
            }
        };
        SslError error = new SslError(SslError.SSL_IDMISMATCH, new SslCertificate("a", "b", "c", "d"), TEST_URL);

        client().onReceivedSslError(webView, handler, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message names the SSL error type in parentheses, here SSL_IDMISMATCH.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(SSL_IDMISMATCH)"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed ", calls.toString());
        // Proceeding keeps the page loading, so the activity must not finish.
        assertFalse(activity.isFinishing());

        client().onReceivedSslError(webView, handler, error);
        // The same handler and error are reused, and the negative button both cancels the handler
        // and cancels the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("proceed cancel ", calls.toString());
        assertCanceled("SSL 인증서 에러로 빌링화면 준비를 취소했습니다.");
    }

    @Test
    public void pageAlertShowsMessageAndConfirms() {
        startIssue();
        final boolean[] confirmed = { false };
        // The receiver copies the JsResult outcome into the array, so confirmed[0] becomes true
        // only if the dialog confirmed the alert.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = r.getResult();
            }
        });

        // onJsAlert returns true, meaning the activity shows its own titled dialog in place of the
        // WebView's default alert.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, TEST_URL, "결제가 완료되었습니다", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("안내", shadowOf(dialog).getTitle());
        assertEquals("결제가 완료되었습니다", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
    }

    @Test
    public void linksOutOfThePageGoToTheirApps() {
        startIssue();

        // An ordinary https link stays in the same WebView and is loaded there.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://pg.example/pay/step2"));
        assertEquals("https://pg.example/pay/step2", shadowOf(webView).getLastLoadedUrl());

        assertTrue(client().shouldOverrideUrlLoading(webView,
                "intent://pay?x=1#Intent;scheme=paypay;package=com.example.paypay;end"));
        assertEquals("market://search?q=pname:com.example.paypay", nextStarted().getDataString());

        assertTrue(client().shouldOverrideUrlLoading(webView, "kb-acp://pay?x=1"));
        // A kb-acp link leads to a market details page for a fixed package id.
        assertEquals("market://details?id=com.kbcard.cxh.appcard", nextStarted().getDataString());

        assertTrue(client().shouldOverrideUrlLoading(webView, "hanaansim://card?x=1"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A hanaansim link is opened as-is with ACTION_VIEW.
        assertEquals("hanaansim://card?x=1", view.getDataString());

        // With activity checking on, starting an intent that nothing resolves fails. Only the
        // download page is given a resolver here, so the first ispmobile link falls back to that
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String download = "http://mobile.vpay.co.kr/jsp/MISP/andown.jsp";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(download)), new ResolveInfo());
        assertTrue(client().shouldOverrideUrlLoading(webView, "ispmobile://TID=1234"));
        assertEquals(download, nextStarted().getDataString());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("ispmobile://TID=1234")), new ResolveInfo());
        // Once something resolves the ispmobile link itself, the client opens that link directly.
        assertTrue(client().shouldOverrideUrlLoading(webView, "ispmobile://TID=1234"));
        assertEquals("ispmobile://TID=1234", nextStarted().getDataString());
    }
}
