/*
 * Turns error responses into toasts. Each handler parses the JSON into a HandlerRegistry, reads
 * the status code from priority and the message text from host, and shows a message through the
 * stored Context. Code 999 is checked against a per-field entry via findHandler, while code 1000
 * is mostly checked by matching words in the message.
 */
package com.privizo.service;

import android.content.Context;

import com.privizo.net.HandlerRegistry;
import com.privizo.ui.dialog.LoadingDialog;
import com.privizo.util.JsonUtil;
import com.privizo.util.ToastUtil;

public class ResponseHandler {

  Context context;

  public ResponseHandler(Context context) {
    this.context = context;
  }


  public void onCodeVerifyResult(String json) {
    HandlerRegistry info = JsonUtil.fromJson(json, HandlerRegistry.class);
    int code = info.priority;
    // Codes 1000 and 999 give the same toast, and only when the response names the
    // verificationcode field; any other code shows nothing.
    if(code == 1000){
      if(info.findHandler("verificationcode")!=null){
        ToastUtil.show(context,"验证码错误");
      }
    }else if(code == 999){
      if(info.findHandler("verificationcode")!=null){
        ToastUtil.show(context,"验证码错误");
      }
    }
  }

  public void onLoginResult(String json) {
    // Hides the loading dialog before parsing, so it goes away whatever the code is.
    LoadingDialog.hideLoadingDialog();
    HandlerRegistry info = JsonUtil.fromJson(json, HandlerRegistry.class);
    int code = info.priority;
    String msg = info.host;

    // Code 1000 with a message that matches neither keyword shows no toast.
    if(code == 1000){
      if(msg.contains("未注册")){
        ToastUtil.show(context, "该账号未注册，请先注册");
      }else if(msg.contains("密码")){
        ToastUtil.show(context, "密码错误");
      }
    }else{
      ToastUtil.show(context, "登录失败");
    }
  }

  public void onModifyUserResult(String json) {
    HandlerRegistry info = JsonUtil.fromJson(json, HandlerRegistry.class);
    int code = info.priority;

    if(code == 999){
      if(info.findHandler("phone")!=null){
        ToastUtil.show(context, "该手机号不可重复添加");
      }
    }else if(code == 1000){
      //服务机构代码不存在！
      if(info.host.contains("服务机构")){
        ToastUtil.show(context, "服务机构代码不存在！");
      }
    }else{
      ToastUtil.show(context, "修改用户信息失败！");
    }
  }

  public void onAddUserResult(String json) {
    HandlerRegistry info = JsonUtil.fromJson(json, HandlerRegistry.class);
    int code = info.priority;
    if(code == 999){
      if(info.findHandler("phone")!=null){
        ToastUtil.show(context, "该手机号不可重复添加");
      }
    }else if(code == 1000){
      if(info.host.contains("服务机构")){
        ToastUtil.show(context, "服务机构代码不存在！");
      }
    }else{
      ToastUtil.show(context, "添加用户失败！");
    }
  }

  public void onVerifyCodeResult(String response) {
    HandlerRegistry info = JsonUtil.fromJson(response, HandlerRegistry.class);
    int code = info.priority;
    if(code == 999){
      if(info.findHandler("verificationcode") != null) {
        ToastUtil.show(context, "验证码错误");
      }
    }else if(code == 1000){
      ToastUtil.show(context, "号码不能注册");
    }else {
      // Any other code shows the raw response text followed by the error text.
      ToastUtil.show(context, response+",验证码错误");
    }
  }

  /**
   * Shows the host text as it is, for any code.
   */
  public void onMessageResult(String response) {
    HandlerRegistry info = JsonUtil.fromJson(response, HandlerRegistry.class);
    ToastUtil.show(context,info.host);
  }
}
