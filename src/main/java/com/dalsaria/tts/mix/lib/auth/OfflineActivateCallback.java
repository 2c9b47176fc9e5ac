/*
 * OkHttp callback for a device activation request. A network failure or any unexpected response is
 * reported through authListener.onFailed. Only a 20000 code with non-empty data reaches the status
 * check. There, status 1 saves success with the server's currentTime and calls onSuccess, and any
 * other status saves failure with that time before reporting. Every report is skipped when
 * authListener is null.
 */
package com.dalsaria.tts.mix.lib.auth;

import android.text.TextUtils;

import auth.AuthManager;
import com.dalsaria.tts.base.component.callback.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class OfflineActivateCallback implements Callback {

    public final AuthManager authContext;

    public OfflineActivateCallback(AuthManager context) {
        this.authContext = context;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (authContext.authListener != null) {
            authContext.authListener.onFailed("激活离线设备，注册设备时出错：" + e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            ResponseBody body = response.body();
            if (body != null) {
                // string() reads the whole body and can be called once; when the body is null
                // nothing is reported at all.
                String responseStr = body.string();
                LogUtils.getInstance().e("离线授权::" + responseStr);
                JSONObject jsonObject = new JSONObject(responseStr);
                int code = jsonObject.optInt("code");
                if (code == 20000) {
                    //注册成功
                    String data = jsonObject.getString("data");
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject dataJson = new JSONObject(data);
                        int status = dataJson.optInt("status");
                        // optLong yields 0 when currentTime is absent, and that 0 is what gets
                        // saved.
                        long currentTime = dataJson.optLong("currentTime");
                        LogUtils.getInstance().d("status =" + status + "; （1激活成功 2安装量不足 3该uid在规定时间内校验次数超限 4清除授权,重新计数）");
                        // Example: status 2 saves a failure and reports the server description, or
                        // an empty text when description is missing.
                        if (status == 1) {
                            AuthManager.saveAuthSuccess(authContext, currentTime);
                            if (authContext.authListener != null) {
                                authContext.authListener.onSuccess();
                            }
                        } else {
                            AuthManager.saveAuthFailure(authContext, currentTime);
                            if (authContext.authListener != null) {
                                String description = dataJson.optString("description");
                                authContext.authListener.onFailed("激活离线设备：" + description);
                            }
                        }
                    } else {
                        if (authContext.authListener != null) {
                            authContext.authListener.onFailed("激活离线设备，注册设备时服务器返回结果为空");
                        }
                    }
                } else {
                    if (authContext.authListener != null) {
                        authContext.authListener.onFailed("激活离线设备, result = " + code);
                    }
                }
            }
        } catch (Exception e) {
            // Covers JSON errors and exceptions thrown by the save calls or by the listener's
            // onSuccess, all reported as a parse error.
            e.printStackTrace();
            if (authContext.authListener != null) {
                authContext.authListener.onFailed("激活离线设备, 解析response出错：" + e.getMessage());
            }
        }
    }
}
