/*
 * Handles the reply to an offline voice-name authorization request. A 20000 reply with non-empty
 * data is read as a list of BakerNameBean, and their non-empty chPbFileName values are saved as
 * JSON under "voice_auth_list" in the "baker_offline_tts" preferences. After a network failure or
 * any response with a body, control returns to authHost.authorizeVoiceNamesRetry with the same
 * context, names and callback. The callback itself is never invoked here.
 */
package com.dalsaria.tts.mix.lib.auth;

import android.content.Context;
import android.text.TextUtils;

import auth.AuthManager;
import com.dalsaria.tts.base.component.GsonConverter;
import com.dalsaria.tts.base.component.bean.BakerNameBean;
import com.dalsaria.tts.base.component.callback.LogUtils;
import com.dalsaria.tts.offline.callback.OfflineVoiceNameAuthCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 离线授权返回处理
 */
public class OfflineVoiceAuthCallback implements Callback {

    public final OfflineVoiceNameAuthCallback callback;
    public final Context context;
    /**
     * Raw List, handed back unchanged on each retry.
     */
    public final List voiceNames;
    public final AuthManager authHost;

    public OfflineVoiceAuthCallback(AuthManager context, Context applicationContext, List voiceNames, OfflineVoiceNameAuthCallback callback) {
        this.authHost = context;
        this.context = applicationContext;
        this.voiceNames = voiceNames;
        this.callback = callback;
    }


    @Override
    public void onFailure(Call call, IOException e) {
        LogUtils.getInstance().e("离线模型鉴权时出错：" + e.getMessage());
        authHost.authorizeVoiceNamesRetry(context, voiceNames, callback);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            ResponseBody body = response.body();
            // Returning here skips the retry call at the end, so a null body ends the flow with no
            // retry and no callback.
            if (body == null) {
                return;
            }
            String responseStr = body.string();
            LogUtils.getInstance().e("音色模型::" + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            int code = jsonObject.optInt("code");
            if (code == 20000) {
                //注册成功
                String data = jsonObject.getString("data");
                if (!TextUtils.isEmpty(data)) {
                    List<BakerNameBean> bakerNameBeans = GsonConverter.fromJsonList(data, BakerNameBean.class);
                    if (bakerNameBeans != null) {
                        ArrayList<String> names = new ArrayList<>();
                        for (int i = 0; i < bakerNameBeans.size(); i++) {
                            String chPbFileName = bakerNameBeans.get(i).getChPbFileName();
                            // Example: beans with file names "a", "" and null keep only "a"; a
                            // result with no names is still written and replaces the stored list.
                            if (!TextUtils.isEmpty(chPbFileName)) {
                                names.add(chPbFileName);
                            }
                        }
                        String nameStr = GsonConverter.toJson(names);
                        // apply writes asynchronously; when parsing yields null nothing is written
                        // and the previous list stays.
                        context.getApplicationContext().getSharedPreferences("baker_offline_tts", Context.MODE_PRIVATE)
                                .edit().putString("voice_auth_list", nameStr).apply();
                    }
                } else {
                    LogUtils.getInstance().e("离线模型鉴权时服务器返回结果为空");
                }
            } else {
                LogUtils.getInstance().e("离线模型鉴权时, result = " + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getInstance().e("离线模型鉴权时, 解析response出错：" + e.getMessage());
        }
        // Reached after success, error codes and parse errors alike, so authorizeVoiceNamesRetry
        // decides whether to try again.
        authHost.authorizeVoiceNamesRetry(context, voiceNames, callback);
    }
}
