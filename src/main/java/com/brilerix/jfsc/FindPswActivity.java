/*
 * Drives a password-recovery screen. A graphic check-code image is fetched from the server on open
 * and again on each tap. The user then requests an SMS verification code, which starts a 60-second
 * countdown on the request button. Finally the user submits a new password, sent as an MD5 hash
 * together with the SMS code. A popup lets the user pick which application system the account
 * belongs to, and the label it sets is mapped to a numeric systemid in both requests. All requests
 * share one AsyncHttpClient, and the countdown timer is shared between the SMS handler and
 * onDestroy.
 */
package com.brilerix.jfsc;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brilerix.jfsc.Utils.MobileValidator;
import com.brilerix.jfsc.Utils.EncrypMD5;
import com.brilerix.jfsc.Utils.MyHttpClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPswActivity extends FragmentActivity {
    private ImageView visitor;
    /**
     * Endpoint posted to by qrPostClickListener to have an SMS verification code sent to the
     * entered mobile number.
     */
    private String qrURL = "https://www.mall.example/jfsc/app/getVerifyCode";
    /**
     * GET on this endpoint returns raw image bytes, which are decoded into the graphic check-code
     * bitmap.
     */
    private String validationURL = "https://www.mall.example/jfsc/mobile/validation";
    /**
     * Endpoint posted to by retrievePostClickListener with the mobile number, SMS code, hashed
     * password and systemid.
     */
    private String retrieveURL = "https://www.mall.example/jfsc/app/retrievePwd";
    /**
     * One client serves every request on this screen, so headers added to it with addHeader also
     * apply to its later requests.
     */
    private AsyncHttpClient client = MyHttpClient.getHttpClient();
    private Button btn1;
    private Button btn2;
    private EditText etx1;
    private EditText etx2;
    private EditText etx3;
    private EditText etx4;
    private EditText etx5;
    private TextView text1, text2, popuptx1, popuptx2, popuptx3;
    private PopupWindow mPopupWindow;
    private Drawable drawable;
    /**
     * Holds the option last tapped in the popup; it reaches the visible label text2 only when the
     * popup's confirm button is pressed.
     */
    public static String systemName;// 应用系统名称
    private Button goback;// 返回按钮
    /**
     * Stays null until the first valid SMS request, so onDestroy checks for null before
     * cancelling.
     */
    private MyCountDownTimer timer;// 获取验证码的倒计时

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword);

        visitor = (ImageView) findViewById(R.id.visitor);// 图形验证码图片
        // 获取图形验证码
        client.get(validationURL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // getPicFromBytes returns null for a null body, and setImageBitmap(null) then
                // clears the image.
                Bitmap bitmap = getPicFromBytes(responseBody,
                        new BitmapFactory.Options());// 二进制流转图片
                visitor.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
        // Each tap issues a fresh GET, so the server hands out a new graphic code that replaces
        // the one shown.
        visitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击图片换一张
                client.get(validationURL, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        Bitmap bitmap = getPicFromBytes(responseBody,
                                new BitmapFactory.Options());// 二进制流转图片
                        visitor.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
            }
        });

        etx1 = (EditText) findViewById(R.id.telEtext);
        etx2 = (EditText) findViewById(R.id.qrcodeEtext);
        etx3 = (EditText) findViewById(R.id.pswEtext);
        etx4 = (EditText) findViewById(R.id.pswReEdit);
        text1 = (TextView) findViewById(R.id.messageTxet);
        text2 = (TextView) findViewById(R.id.systemId);
        text2.setClickable(true);
        etx5 = (EditText) findViewById(R.id.tuxinginput);

        // Seeded from the label's current text, so confirming without tapping any option writes
        // the same text back.
        systemName = text2.getText().toString();// 获取系统名称
        text2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                View menuView = View.inflate(FindPswActivity.this,
                        R.layout.system_choose, null);
                // mPopupWindow 宽高
                mPopupWindow = new PopupWindow(FindPswActivity.this);
                mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable is set so that, together with outside-touchable, a touch
                // outside the popup can dismiss it.
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                // 设置界面
                mPopupWindow.setContentView(menuView);

                // 设置用户选中系统
                popuptx1 = (TextView) menuView.findViewById(R.id.systemId1);
                popuptx1.setClickable(true);
                // Each of the three option handlers records its own text in systemName and moves
                // the check-mark icon onto itself, clearing the other two; popuptx2 and popuptx3
                // are assigned below before the popup is shown, so they are set by the time any
                // option is tapped.
                popuptx1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        systemName = popuptx1.getText().toString();
                        // 定义选中图标并设置大小
                        drawable = getResources().getDrawable(
                                R.mipmap.selectxx);
                        // setCompoundDrawables draws nothing unless the drawable has bounds, so
                        // the bounds are set to its intrinsic minimum size.
                        drawable.setBounds(0, 0,
                                drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        // 设置图片并指定位置
                        popuptx1.setCompoundDrawables(null, null,
                                drawable, null);
                        popuptx2.setCompoundDrawables(null, null, null,
                                null);
                        popuptx3.setCompoundDrawables(null, null, null,
                                null);
                    }
                });

                popuptx2 = (TextView) menuView.findViewById(R.id.systemId2);
                popuptx2.setClickable(true);
                popuptx2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        systemName = popuptx2.getText().toString();
                        // 定义选中图标并设置大小
                        drawable = getResources().getDrawable(
                                R.mipmap.selectxx);
                        drawable.setBounds(0, 0,
                                drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        // 设置图片并指定位置
                        popuptx2.setCompoundDrawables(null, null,
                                drawable, null);
                        popuptx3.setCompoundDrawables(null, null, null,
                                null);
                        popuptx1.setCompoundDrawables(null, null, null,
                                null);
                    }
                });

                popuptx3 = (TextView) menuView.findViewById(R.id.systemId3);
                popuptx3.setClickable(true);
                popuptx3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        systemName = popuptx3.getText().toString();
                        // 定义选中图标并设置大小
                        drawable = getResources().getDrawable(
                                R.mipmap.selectxx);
                        drawable.setBounds(0, 0,
                                drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        // 设置图片并指定位置
                        popuptx1.setCompoundDrawables(null, null, null,
                                null);
                        popuptx2.setCompoundDrawables(null, null, null,
                                null);
                        popuptx3.setCompoundDrawables(null, null,
                                drawable, null);
                    }
                });

                // 确认
                Button verify = (Button) menuView.findViewById(R.id.verify);
                // Only this button copies the chosen option into text2, and the request handlers
                // read that label rather than systemName.
                verify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        text2.setText(systemName);
                        mPopupWindow.dismiss();// 关闭弹出窗口
                    }
                });

                // 取消
                Button cancel = (Button) menuView.findViewById(R.id.cancel);
                // Dismissing here leaves text2 unchanged, so later requests keep the previously
                // confirmed system.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();// 关闭弹出窗口
                    }
                });

                // 显示mPopupWindow
                mPopupWindow.showAtLocation(menuView, Gravity.BOTTOM, 0, 10);
                // 更新mPopupWindow
                mPopupWindow.update();
            }
        });

        btn1 = (Button) findViewById(R.id.button1);
        btn1.setOnClickListener(qrPostClickListener);

        btn2 = (Button) findViewById(R.id.button2);
        btn2.setOnClickListener(retrievePostClickListener);

        goback = (Button) findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen without finishing this activity, so it stays on the back
                // stack.
                Intent i = new Intent( FindPswActivity.this , LoginActivity.class );
                startActivity(i);
            }
        });
    }

    private View.OnClickListener qrPostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once so repeated taps cannot send several requests; it is enabled again
            // by a failed input check, a code "1" response, a JSON parse error or the countdown's
            // onFinish.
            v.setEnabled(false);//设置按钮不可用
            client.addHeader("Content-Type",
                    "application/x-www-form-urlencoded");
            String phoneNum = etx1.getText().toString();// 获取界面上的参数
            String systemNames = text2.getText().toString();
            String tuxingCode = etx5.getText().toString();

            // 应用系统类型
            int systemid;
            // Label text maps to systemid: the first label gives 0, the second 1 and the third 2;
            // any other text also falls back to 0.
            if("会员注册".equals(systemNames)){
                systemid = 0;
            } else if("江苏力美".equals(systemNames)){
                systemid = 1;
            } else if("中健国金".equals(systemNames)){
                systemid = 2;
            } else{
                systemid = 0;
            }


            // 创建请求参数对象
            RequestParams params = new RequestParams();
            params.put("mobile", phoneNum);
            params.put("type", "retrievePwd");
            params.put("systemid", systemid);
            params.put("validation", tuxingCode);

            // Connection attempts give up after 5000 ms; this is set again before each post.
            client.setConnectTimeout( 5000 );// 设置连接超时
            // The request is sent only if the number passes MobileValidator and the graphic code
            // field is not empty; otherwise the error dialog below is shown and the button is
            // restored.
            if (MobileValidator.isMobileNO(phoneNum) && !tuxingCode.equals("")) {
                // Counts down 60000 ms with a tick each second, and onTick shows the remaining
                // whole seconds on btn1.
                timer = new MyCountDownTimer(60000,1000);//定义倒计时
                timer.start();
                client.post(qrURL, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        Log.i("tag", "连接开始");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // body转换为String类型的
                        Log.i("tag", "连接失败：" + (responseBody != null ? new String(responseBody) : ""));
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // body转换为String类型的
                        String str = new String(responseBody);
                        Log.i("tag", "返回体：" + str);
                        JSONObject myJsonObject = null;
                        try {
                            myJsonObject = new JSONObject(str);
                            // getString throws JSONException when "code" is absent, which routes
                            // such a body to the raw-text error dialog below.
                            String code = myJsonObject.getString("code");
                            System.out.println("code:" + code);

                            // Code "1" shows the server's message and resets the button at once;
                            // any other code only logs the body and lets the countdown run to its
                            // end.
                            if ("1".equals(code)){
                                AlertDialog.Builder builder = new AlertDialog.Builder( FindPswActivity.this );
                                builder.setTitle( "Message" );
                                builder.setMessage( myJsonObject.getString("message") );
                                builder.setPositiveButton("确认", null);
                                builder.show();
                                timer.cancel();//取消倒计时
                                btn1.setText("获取验证码");
                                // CountDownTimer.cancel does not invoke onFinish, so it is called
                                // directly to re-enable btn1 and restore its caption.
                                timer.onFinish();
                                btn1.setEnabled(true);//设置按钮可用
                            } else {
                                System.out.println("str:" + str);
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON, or lacks "code", is shown verbatim
                            // and the countdown is stopped so the user can ask again.
                            AlertDialog.Builder builder = new AlertDialog.Builder( FindPswActivity.this );
                            builder.setTitle( "Error:" );
                            builder.setMessage( str );
                            builder.setPositiveButton("确认", null);
                            builder.show();
                            timer.cancel();//取消倒计时
                            timer.onFinish();
                        }
                        System.out.println("str:"+ str);
                    }

                    @Override
                    public void onFinish() {
                        System.out.println("连接结束");
                    }
                });
            } else{
                // Shown when the mobile number fails validation or the graphic code is empty; no
                // countdown was started in this case.
                AlertDialog.Builder builder = new AlertDialog.Builder( FindPswActivity.this );
                builder.setTitle( "Error:" );
                builder.setMessage( "输入手机号或密码格式错误！" );
                builder.setPositiveButton("确认", null);
                builder.show();
                btn1.setEnabled(true);
                btn1.setText("获取验证码");
            }
        }
    };

    private View.OnClickListener retrievePostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            client.addHeader("Content-Type",
                    "application/x-www-form-urlencoded");

            String phoneNum = etx1.getText().toString();// 获取界面上的参数
            String qrCode = etx2.getText().toString();
            // Only the MD5 digest from EncrypMD5 is posted; the comparison below still uses the
            // plain text of both fields.
            String passwordMD5 = EncrypMD5.md5(etx3.getText().toString());
            String systemNames = text2.getText().toString();

            int systemid;
            // Same label-to-systemid mapping as the SMS request: the first label gives 0, the
            // second 1, the third 2, and anything else 0.
            if("会员注册".equals(systemNames)){
                systemid = 0;
            } else if("江苏力美".equals(systemNames)){
                systemid = 1;
            } else if ( "中健国金".equals( systemNames ) ){
                systemid = 2;
            } else{
                systemid = 0;
            }

            // The two password fields must match exactly; two empty fields also match, and the
            // request is then sent with the hash of an empty string.
            if(etx3.getText().toString().equals(etx4.getText().toString())) {
                // 创建请求参数对象
                final RequestParams params = new RequestParams();
                params.put("mobile", phoneNum);
                params.put("verifyCode", qrCode);
                params.put("password", passwordMD5);
                params.put("systemid", systemid);

                client.setConnectTimeout( 5000 );
                client.post(retrieveURL, params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                System.out.println("连接开始");
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] responseBody, Throwable error) {
                                System.out.println("连接失败");
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] responseBody) {
                                // body转换为String类型的
                                String str = new String(responseBody);
                                JSONObject myJsonObject = null;
                                try {
                                    myJsonObject = new JSONObject(str);
                                    String code = myJsonObject.getString("code");
                                    System.out.println("code:" + code);
                                    // Code "1" keeps the user on this screen with the server's
                                    // message, while any other code opens the login screen.
                                    if ("1".equals( code )){
                                        AlertDialog.Builder builder = new AlertDialog.Builder( FindPswActivity.this );
                                        builder.setTitle( "Message" );
                                        builder.setMessage( myJsonObject.getString("message") );
                                        builder.setPositiveButton( "确认", null );
                                        builder.show();
                                    } else{
                                        System.out.println("str:"+ str);
                                        Intent toLogin = new Intent(FindPswActivity.this , LoginActivity.class);
                                        FindPswActivity.this.startActivity(toLogin);// 跳转到登录页面
                                    }
                                } catch (JSONException e) {
                                    // A body that cannot be parsed as JSON, or has no "code", is
                                    // shown as raw text in an error dialog.
                                    AlertDialog.Builder builder = new AlertDialog.Builder( FindPswActivity.this );
                                    builder.setTitle( "Error:" );
                                    builder.setMessage( str );
                                    builder.setPositiveButton( "确认", null );
                                    builder.show();
                                }
                            }

                            @Override
                            public void onFinish() {
                                System.out.println("连接结束");
                            }
                        });
            }
            else{
                // No request is sent when the passwords differ; the form keeps its contents so the
                // user can correct them.
                AlertDialog.Builder builder = new AlertDialog.Builder(FindPswActivity.this);
                builder.setTitle("Message");
                builder.setMessage("密码两次输入不一致");
                builder.setPositiveButton("确认", null);
                builder.show();
            }
        }
    };

    // 自定义倒计时类，用于点击获取验证码时的倒计时，同时定义按钮的显示和不可用状态
    private class MyCountDownTimer extends CountDownTimer {

        /**
         * Built in qrPostClickListener with 60000 ms and a 1000 ms interval.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture,countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished){
            // Integer division truncates: 30500 ms left shows 30 seconds and 999 ms shows 0.
            btn1.setText(millisUntilFinished / 1000 + "秒后重新获取");
        }

        @Override
        public void onFinish(){
            // Runs on natural expiry and is also called directly by the response handlers after
            // cancel, so both paths restore the button the same way.
            btn1.setEnabled(true);
            btn1.setText("获取验证码");
        }
    }

    // 将二进制流转换为图片
    public static Bitmap getPicFromBytes(byte[] bytes,
                                         BitmapFactory.Options opts) {
        // Returns null for null input, so callers may pass a missing response body; with null
        // options the default decoding is used.
        if (bytes != null) {
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                        opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        return null;
    }

    @Override
    protected void onDestroy(){
        // Stops the countdown so that its ticks no longer update btn1 after the screen is
        // destroyed.
        if (timer != null) {
            timer.cancel();// 离开界面时停止倒计时
        }
        super.onDestroy();
    }

}
