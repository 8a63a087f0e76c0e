package com.brilerix.jfsc;

import android.support.v4.app.FragmentActivity;

// 登录页面
public class LoginActivity extends FragmentActivity {
}
