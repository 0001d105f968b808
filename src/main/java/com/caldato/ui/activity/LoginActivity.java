/*
 * Login runs as two chained requests. onClick checks both fields, shows the loading dialog and
 * calls the shared client's login. Only its success starts loadLoginUser, whose getMe result is
 * parsed and saved before MainActivity opens and this screen finishes. Failures of the first step
 * go to ResponseHandler, and failures of the second go to a toast with the returned message.
 */
package com.caldato.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.caldato.R;
import com.caldato.ui.MyApplication;
import com.privizo.model.LoginModel;
import com.privizo.model.UserInfo;
import com.privizo.net.ResultCallback;
import com.privizo.service.ResponseHandler;
import com.privizo.service.UserApi;
import com.privizo.ui.control.BaseActivity;
import com.privizo.ui.dialog.LoadingDialog;
import com.privizo.util.AppPrefs;
import com.privizo.util.JsonUtil;
import com.privizo.util.ToastUtil;

/**
 * Logs in with account (phone, name or email) and password. The shared client keeps the token;
 * the current user is then stored as the login user and the main screen opens.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText accountEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountEdit = findViewById(R.id.et_login_account);
        passwordEdit = findViewById(R.id.et_login_password);
        findViewById(R.id.bt_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        LoginModel model = new LoginModel();
        // The account is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        model.nameOrEmailOrPhone = accountEdit.getText().toString().trim();
        model.password = passwordEdit.getText().toString();
        // Nothing is sent when either field is empty, and the loading dialog is not shown in that
        // case.
        if (TextUtils.isEmpty(model.nameOrEmailOrPhone) || TextUtils.isEmpty(model.password)) {
            ToastUtil.show(this, getString(R.string.input_empty));
            return;
        }
        LoadingDialog.createLoadingDialog(this, getString(R.string.logging_in));
        MyApplication.instance().getWebClient().login(model, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                loadLoginUser();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                new ResponseHandler(LoginActivity.this).onLoginResult(errorMsg);
            }
        });
    }

    /**
     * Called only from the login success callback, so the user lookup always follows a completed
     * login.
     */
    private void loadLoginUser() {
        new UserApi().getMe(new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // Both outcomes hide the dialog opened in onClick before anything else, so it does
                // not stay up after this step.
                LoadingDialog.hideLoadingDialog();
                AppPrefs.saveLoginUser(JsonUtil.fromJson(data, UserInfo.class));
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing keeps the login screen out of the back stack, so Back from the main
                // screen does not return here.
                finish();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                LoadingDialog.hideLoadingDialog();
                ToastUtil.show(LoginActivity.this, errorMsg);
            }
        });
    }
}
