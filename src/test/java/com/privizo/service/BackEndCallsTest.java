/*
 * Runs the AccountApi, UserApi, AppApi and EcgRecordApi calls against the loopback BackEnd. Most
 * tests register their own phone number so their data stays apart. Asynchronous calls are turned
 * into Result objects that are waited on until done, and the code, data and message are then
 * asserted on. Test-wide state is the token kept in AppPrefs and the shared OkHttpRequestService
 * client.
 */
package com.privizo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldato.AppTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privizo.BaseApplication;
import com.privizo.api.ApiService;
import com.privizo.api.ApiServiceImpl;
import com.privizo.model.PhoneLoginModel;
import com.privizo.model.EcgRecordModel;
import com.privizo.model.UserInfo;
import com.privizo.net.OkHttpRequestService;
import com.privizo.util.AppPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loopback.BackEnd;

/** The back-end calls of AccountApi, UserApi, AppApi and EcgRecordApi against the back-end stand-in. */
public class BackEndCallsTest extends AppTest {

    @Test
    public void registerLoginAndSaveProfile() throws Exception {
        // The login response's token must be the one AppPrefs stored.
        String token = JsonParser.parseString(registerAndLogin("13800000001", "secret1").data)
                .getAsJsonObject().get("token").getAsString();
        assertEquals(token, AppPrefs.getToken());

        UserApi userApi = new UserApi();
        JsonObject me = json(call(userApi::getMe).data);
        assertEquals("Ann", me.get("name").getAsString());
        // fullName is absent until it is saved, so get returns null.
        assertTrue(me.get("fullName") == null);

        UserInfo info = new UserInfo();
        info.fullName = "Ann Lee";
        info.height = 170;
        // Only fullName and height are saved; the phone from registration must still be there
        // afterwards.
        call(cb -> userApi.saveUserInfo(info, cb));
        me = json(call(userApi::getMe).data);
        assertEquals("Ann Lee", me.get("fullName").getAsString());
        assertEquals(170, me.get("height").getAsInt());
        assertEquals("13800000001", me.get("phone").getAsString());
    }

    @Test
    public void failedLoginsShowTheToastTheirCodePicks() throws Exception {
        registerAndLogin("13800000002", "secret2");
        // ResponseHandler turns a login result's data into a toast.
        ResponseHandler handler = new ResponseHandler(RuntimeEnvironment.getApplication());

        Result<String> wrong = login("13800000002", "wrong");
        assertEquals(400, wrong.code);
        handler.onLoginResult(wrong.data);
        // The wrong password comes back as code 400, and its data picks this toast.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        // A phone that was never registered picks the other toast.
        handler.onLoginResult(login("13900000000", "secret2").data);
        assertEquals("该账号未注册，请先注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userCallWithUnknownTokenGets401() throws Exception {
        // Whatever token the shared client holds, the stand-in was reset and knows none.
        Result<String> unauthorized = new Result<>();
        // The Result doubles as the unauthorized listener, so the 401 shows both in the call's
        // result and in the listener, whose data is the server's message.
        OkHttpRequestService.getInstance().setUnauthorizedListener(unauthorized);
        try {
            Result<String> me = call(new UserApi()::getMe);
            assertEquals(401, me.code);
            assertEquals(401, unauthorized.code);
            assertEquals("Invalid Token", unauthorized.data);
        } finally {
            // Removing the listener keeps it off the shared client for later tests.
            OkHttpRequestService.getInstance().setUnauthorizedListener(null);
        }
    }

    @Test
    public void boundDevicesFollowBindAndUnbind() throws Exception {
        registerAndLogin("13800000003", "secret3");
        AppApi api = new AppApi();
        for (String sn : new String[]{"SN1", "SN2"}) {
            Map<String, String> params = new HashMap<>();
            params.put("model", "Fit");
            params.put("sn", sn);
            // The mac's last digit comes from the serial, so "SN1" gives 00:11:22:33:44:01.
            params.put("mac", "00:11:22:33:44:0" + sn.charAt(2));
            call(cb -> api.bindDevice(sn, params, cb));
        }
        assertEquals(Arrays.asList("SN1", "SN2"), boundSns(api));

        call(cb -> api.unbindDevice("SN1", cb));
        assertEquals(Arrays.asList("SN2"), boundSns(api));
    }

    @Test
    public void ecgRecordIsSavedListedEndedAndAnalysed() throws Exception {
        registerAndLogin("13800000004", "secret4");
        EcgRecordApi api = new EcgRecordApi();
        EcgRecordModel record = new EcgRecordModel();
        record.splRate = 250;
        record.dcSn = "SN9";
        // Saving returns the new record's id, which the later calls use.
        long id = json(call(cb -> api.saveRecord(record, cb)).data).get("id").getAsLong();

        JsonArray list = JsonParser.parseString(call(api::fetchRecords).data).getAsJsonArray();
        assertEquals(1, list.size());
        assertEquals(id, list.get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("SN9", list.get(0).getAsJsonObject().get("dcSn").getAsString());

        JsonObject ended = json(call(cb -> api.endRecordWithLength(id, 1500L, cb)).data);
        assertEquals(1500, ended.get("dataLen").getAsInt());
        assertTrue(json(call(cb -> api.requestAnalysis(id, cb)).data).get("aiDoing").getAsBoolean());
        // An id that was never saved gets a 404.
        assertEquals(404, call(cb -> api.requestAnalysis(id + 1, cb)).code);
    }

    @Test
    public void webClientSendsEachVerbToItsOwnBaseUrlAndKeepsThePhoneLoginsToken() throws Exception {
        // A client made for another host leaves the app's client on its own base url.
        ApiService web = BaseApplication.instance().getWebClient();
        // Building a client for another host must leave the app's web client on its own base url.
        new ApiServiceImpl("http://127.0.0.1:1");
        assertEquals(BaseApplication.instance().getAppConfig().getServerUrl(), web.getBaseUrl());
        // The stand-in names the verb of a path it does not serve.
        assertTrue(call(cb -> web.delete("/x", "{}", cb)).message.contains("no route DELETE /x"));
        assertTrue(call(cb -> web.remove("/x", "{}", cb)).message.contains("no route DELETE /x"));
        assertTrue(call(cb -> web.update("/x", "{}", cb)).message.contains("no route PUT /x"));
        assertEquals(60_000, OkHttpRequestService.getInstance().getHttpClient().readTimeoutMillis());

        register("13800000005", "secret5");
        call(cb -> new AccountApi().sendSmsCode("13800000005", cb));
        PhoneLoginModel byPhone = new PhoneLoginModel();
        byPhone.phone = "13800000005";
        // The verify code is read from the back end directly instead of from a text message.
        byPhone.verifyCode = BackEnd.INSTANCE.smsCode("13800000005");
        String token = json(call(cb -> web.loginByPhone(byPhone, cb)).data).get("token").getAsString();
        assertEquals(token, AppPrefs.getToken());

        // A listener item is put, then fetched back.
        AppApi api = new AppApi();
        call(cb -> api.putListenerItem(42L, cb));
        // Fetching returns the JSON array ["U:42"] for item 42.
        assertEquals("[\"U:42\"]", call(cb -> api.fetchListenerItem(42L, cb)).data);
    }

    /**
     * Passes the Result as the callback and waits until it is done before reading its data.
     */
    private static List<String> boundSns(AppApi api) throws Exception {
        Result<List<String>> sns = new Result<>();
        api.fetchBoundDeviceSns(sns);
        await(() -> sns.done);
        return sns.data;
    }

    /**
     * The text must be a JSON object; Gson throws IllegalStateException for anything else.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
