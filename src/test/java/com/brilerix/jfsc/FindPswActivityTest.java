/*
 * Drives FindPswActivity under Robolectric against a local MallServer that the shared client
 * reaches as its proxy, checking the captcha image, the system picker popup, the SMS code request
 * and the password reset. One server is started lazily before the first test and stopped after the
 * class. Before each test the shared client is pointed at the server's port, its cookies are
 * cleared so a new session and captcha follow, and a fresh activity is built. Tests read the
 * server's captchas, smsCodes and passwords maps directly, and helpers poll the main looper until
 * asynchronous answers arrive.
 */
package com.brilerix.jfsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.jfsc.Utils.EncrypMD5;
import com.brilerix.jfsc.Utils.MyHttpClient;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mall.MallServer;

@RunWith(RobolectricTestRunner.class)
public class FindPswActivityTest {
    private static final String PHONE = "13812345678";
    /**
     * Static so one server and its maps outlive the separate instance JUnit makes for each test.
     */
    private static MallServer mall;
    private FindPswActivity activity;

    @AfterClass
    public static void stopMall() throws Exception {
        mall.stop();
    }

    @Before
    public void open() throws Exception {
        if (mall == null) {
            mall = new MallServer(0);// after Robolectric has put in Conscrypt, Android's TLS provider
        }
        // The client is a process-wide singleton, so its proxy and cookies carry from test to
        // test; clearing cookies drops the old JSESSIONID, so the next captcha request starts a
        // new session.
        MyHttpClient.getHttpClient().setProxy("127.0.0.1", mall.port());
        cookies().clear();
        // setup() takes the activity through create, start and resume; the tests then wait for a
        // captcha image without clicking anything first.
        activity = Robolectric.buildActivity(FindPswActivity.class).setup().get();
    }

    private static CookieStore cookies() {
        // Reaches the Apache DefaultHttpClient inside AsyncHttpClient to read the cookies the
        // server set.
        return ((DefaultHttpClient) MyHttpClient.getHttpClient().getHttpClient()).getCookieStore();
    }

    /**
     * Polls for up to 10 seconds, idling the paused main looper each round so callbacks posted by
     * finished requests run; the last assert fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits for the captcha image, then looks up the server's captcha under this client's
     * JSESSIONID; gives null if no such cookie was set.
     */
    private String captcha() throws InterruptedException {
        await(() -> ((ImageView) activity.findViewById(R.id.visitor)).getDrawable() != null);
        for (Cookie cookie : cookies().getCookies()) {
            if (cookie.getName().equals("JSESSIONID")) {
                return mall.captchas.get(cookie.getValue());
            }
        }
        return null;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the system picker and clicks one option, returning the popup still open so the caller
     * can press verify or cancel.
     */
    private PopupWindow choose(int systemId) {
        activity.findViewById(R.id.systemId).performClick();
        // Robolectric records the latest PopupWindow shown, which is the one the click just
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(systemId).performClick();
        return popup;
    }

    /**
     * Waits for any alert dialog and returns its message; before a second dialog, tests call
     * ShadowAlertDialog.reset() so the old one is not returned.
     */
    private String awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void opensWithCaptchaRefreshesItAndGoesBack() throws Exception {
        ImageView visitor = activity.findViewById(R.id.visitor);
        String first = captcha();
        assertNotNull(first);
        Drawable shown = visitor.getDrawable();
        // The decoded bitmap must be 100 by 40 pixels.
        assertEquals(100, ((BitmapDrawable) shown).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) shown).getBitmap().getHeight());

        // Clicking the image loads a new captcha; the reference check below passes once a new
        // drawable object is set.
        visitor.performClick();
        await(() -> visitor.getDrawable() != shown);
        // The same cookie now maps to a different text, so the session's captcha was replaced
        // rather than a new session started.
        assertNotEquals(first, captcha());

        activity.findViewById(R.id.goback).performClick();
        // Takes the intent recorded when goback was clicked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void systemChoiceMarksConfirmsAndCancels() {
        TextView system = activity.findViewById(R.id.systemId);
        PopupWindow popup = choose(R.id.systemId2);
        assertTrue(popup.isShowing());
        // mark gives null for an unmarked option, so only the clicked option 2 carries the
        // right-hand drawable.
        assertNull(mark(popup, R.id.systemId1));
        assertNotNull(mark(popup, R.id.systemId2));
        popup.getContentView().findViewById(R.id.verify).performClick();
        assertEquals("江苏力美", system.getText().toString());
        assertFalse(popup.isShowing());

        // Cancel after a new choice leaves the name set by the earlier verify.
        popup = choose(R.id.systemId3);
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
        assertEquals("江苏力美", system.getText().toString());
    }

    private static Drawable mark(PopupWindow popup, int id) {
        // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom).
        return ((TextView) popup.getContentView().findViewById(id)).getCompoundDrawables()[2];
    }

    @Test
    public void smsCodeIsSentForChosenSystemAndCountsDown() throws Exception {
        Button button1 = activity.findViewById(R.id.button1);
        choose(R.id.systemId3).getContentView().findViewById(R.id.verify).performClick();
        type(R.id.telEtext, PHONE);
        // Lowercased so the test also shows the captcha check ignores case.
        type(R.id.tuxinginput, captcha().toLowerCase());
        button1.performClick();
        // Choosing the third option makes the key 2:phone, while with no choice the reset test
        // expects 0:phone.
        await(() -> mall.smsCodes.containsKey("2:" + PHONE));
        assertFalse(button1.isEnabled());
        // Advancing looper time by 2 seconds lets the countdown update the button text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(button1.getText().toString().endsWith("秒后重新获取"));
    }

    @Test
    public void smsCodeRefusedForWrongCaptchaOrPhone() throws Exception {
        Button button1 = activity.findViewById(R.id.button1);
        captcha();
        // 0000 can never match, as the server's captcha characters include no 0; the ten-digit
        // phone is refused first with the format message.
        type(R.id.tuxinginput, "0000");
        type(R.id.telEtext, "1381234567");
        button1.performClick();
        assertEquals("输入手机号或密码格式错误！", awaitDialog());
        assertTrue(button1.isEnabled());

        type(R.id.telEtext, PHONE);
        // Clears the first dialog so awaitDialog waits for the new one.
        ShadowAlertDialog.reset();
        button1.performClick();
        assertEquals("图形验证码错误", awaitDialog());
        assertTrue(button1.isEnabled());
        // The button keeps its idle label, so no countdown started.
        assertEquals("获取验证码", button1.getText().toString());
    }

    @Test
    public void passwordIsResetWithKeptSmsCode() throws Exception {
        type(R.id.telEtext, PHONE);
        type(R.id.tuxinginput, captcha());
        activity.findViewById(R.id.button1).performClick();
        await(() -> mall.smsCodes.containsKey("0:" + PHONE));
        // Takes the code the server stored, as a user would from the SMS.
        type(R.id.qrcodeEtext, mall.smsCodes.get("0:" + PHONE));
        type(R.id.pswEtext, "new-secret");
        type(R.id.pswReEdit, "new-secret");
        activity.findViewById(R.id.button2).performClick();
        await(() -> mall.passwords.containsKey("0:" + PHONE));
        // The server holds the MD5 hex, so the password is hashed before it is sent.
        assertEquals(EncrypMD5.md5("new-secret"), mall.passwords.get("0:" + PHONE));
        // peek leaves the intent in place for the get below.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetRefusedForMismatchOrWrongCode() throws Exception {
        type(R.id.telEtext, PHONE);
        type(R.id.qrcodeEtext, "000000");
        type(R.id.pswEtext, "one");
        type(R.id.pswReEdit, "two");
        activity.findViewById(R.id.button2).performClick();
        // The mismatch between one and two is reported before any SMS code check.
        assertEquals("密码两次输入不一致", awaitDialog());

        ShadowAlertDialog.reset();
        // With matching passwords the wrong SMS code is what fails, and no LoginActivity is
        // started.
        type(R.id.pswReEdit, "one");
        activity.findViewById(R.id.button2).performClick();
        assertEquals("短信验证码错误", awaitDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
