/*
 * Drives the profile screen and checks what reaches the back end by reading the user record
 * through getMe. The profile is opened from MainActivity; each editor is built from the intent the
 * profile queued, and its result is handed back through receiveResult. Users are registered and
 * logged in through the base class, so AppPrefs holds a token and a login user that the screens
 * read. Further tests cover empty-field refusal in every editor and in login, the pacemaker dialog
 * and birthday picker that save at once, the login redirect before login, and an avatar that is
 * picked, cropped, uploaded to the loopback object store and saved as imagepath.
 */
package com.caldato.ui.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caldato.AppInfo;
import com.caldato.AppTest;
import com.caldato.R;
import com.caldato.ui.activity.LoginActivity;
import com.caldato.ui.activity.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.privizo.BaseApplication;
import com.privizo.ai.light.Light;
import com.privizo.model.UserInfo;
import com.privizo.service.UserApi;
import com.privizo.util.AppPrefs;
import com.privizo.util.JsonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import loopback.ObjectStoreServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The user profile (UserInfoActivity, its editors and dialogs) and the login screen. */
public class UserInfoActivityTest extends AppTest {

    @Test
    public void profileShowsTheStoredUserTakesEachEditorsResultAndBackSavesAll() throws Exception {
        registerAndLogin("13800000011", "pw11");
        // Starts from the back end's own record, so fields set only by the server, such as uKey,
        // stay as the server has them.
        UserInfo user = JsonUtil.fromJson(getMe().toString(), UserInfo.class);
        user.fullName = "Ann Lee";
        user.gender = 2;
        user.dateOfBirth = "1990-05-06";
        user.height = 170;
        user.weight = 60;
        user.BPace = true;
        user.contacts = "Bob";
        user.contactsPhone = "555";
        user.province = "Zhejiang";
        user.city = "Hangzhou";
        // Only the local copy changes here; the back end keeps its old values until Back saves.
        AppPrefs.saveLoginUser(user);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_mine).performClick();
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(main)).setup().get();
        // Rows in texts() order: name, sex, birthday, height, weight, pacemaker, contact name.
        // Gender 2 shows "Female" and a true BPace shows "Yes".
        assertEquals("Ann Lee|Female|1990-05-06|170|60|Yes|Bob", texts(profile));
        // The name asterisk is hidden here; before login it is VISIBLE.
        assertEquals(View.GONE, profile.findViewById(R.id.name_asterisk_img).getVisibility());

        // Each editor must open showing the current value before the new one is typed.
        edit(profile, R.id.user_name_layout, e -> assertAndSet(e, R.id.et_user_edit, "Ann Lee", "Cat Lee"));
        edit(profile, R.id.user_sex_layout, e -> {
            // Gender 2 checks the female button.
            assertEquals(R.id.rb_female, ((RadioGroup) e.findViewById(R.id.rg_user_sex)).getCheckedRadioButtonId());
            e.findViewById(R.id.rb_male).performClick();
        });
        edit(profile, R.id.user_height_layout, e -> assertAndSet(e, R.id.et_user_edit, "170", "181"));
        edit(profile, R.id.user_weight_layout, e -> assertAndSet(e, R.id.et_user_edit, "60", "75"));
        edit(profile, R.id.fl_emergency_number, e -> {
            assertAndSet(e, R.id.et_contact_name, "Bob", "Dan");
            assertAndSet(e, R.id.et_contact_number, "555", "666");
        });
        // The rows show the editors' results before anything is saved; the birthday and pacemaker
        // rows, which were not edited, keep their values.
        assertEquals("Cat Lee|Male|1990-05-06|181|75|Yes|Dan", texts(profile));

        // Back saves everything. Finishing is awaited rather than asserted because it happens only
        // after an asynchronous step.
        profile.onBackPressed();
        await(profile::isFinishing);
        JsonObject me = getMe();
        // Gender goes to the back end as 1 for Male, as 2 stood for Female, and the emergency
        // number as 666.
        assertEquals("Cat Lee|1|1990-05-06|181|75|true|Dan|666", me.get("fullName").getAsString() + "|"
                + me.get("gender") + "|" + me.get("dateOfBirth").getAsString() + "|" + me.get("height") + "|"
                + me.get("weight") + "|" + me.get("BPace") + "|" + me.get("contacts").getAsString() + "|"
                + me.get("contactsPhone").getAsString());
        // The stored address, which no row edits, is saved as it was.
        assertEquals("Zhejiang|Hangzhou", me.get("province").getAsString() + "|" + me.get("city").getAsString());
        // The local login user is updated along with the back end.
        assertEquals("Cat Lee", AppPrefs.loadLoginUser().fullName);
    }

    @Test
    public void editorsRefuseAnEmptyField() {
        // Every editor is opened with only a "Name" extra and confirmed with nothing typed; each
        // must toast and stay open.
        for (Class<? extends Activity> editor : new Class[]{UserNameActivity.class, UserSexActivity.class,
                UserHeightActivity.class, UserWeightActivity.class, UserContactActivity.class}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("Name", "Bob");
            Activity screen = Robolectric.buildActivity(editor, intent).setup().get();
            // The reset stops an earlier editor's toast from passing this editor's check.
            ShadowToast.reset();
            screen.findViewById(R.id.bt_user_confirm).performClick();
            // The editor's class name is the assertion message, so a failure names the editor.
            assertEquals(editor.getName(), "Please fill in this field.", ShadowToast.getTextOfLatestToast());
            assertFalse(editor.getName(), screen.isFinishing());
        }
    }

    @Test
    public void pacemakerConfirmAndBirthdaySureAreSentAtOnce() throws Exception {
        registerAndLogin("13800000012", "pw12");
        AppPrefs.saveLoginUser(JsonUtil.fromJson(getMe().toString(), UserInfo.class));
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("userFlag", "1")).setup().get();
        // A record with no BPace shows "No".
        assertEquals("No", ((TextView) profile.findViewById(R.id.user_pace_maker_msg)).getText().toString());

        profile.findViewById(R.id.user_pace_maker_layout).performClick();
        Dialog pace = ShadowDialog.getLatestDialog();
        pace.findViewById(R.id.select_true_layout).performClick();
        pace.findViewById(R.id.bt_confirm).performClick();
        assertEquals("Yes", ((TextView) profile.findViewById(R.id.user_pace_maker_msg)).getText().toString());
        // The fresh record has no BPace key until this save reaches the back end.
        await(() -> getMe().has("BPace"));
        assertTrue(getMe().get("BPace").getAsBoolean());

        profile.findViewById(R.id.user_birthday_layout).performClick();
        // The birthday picker is a PopupWindow, found through the application's shadow rather than
        // as a dialog.
        PopupWindow birthDay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(birthDay.isShowing());
        View view = birthDay.getContentView();
        ((NumberPicker) view.findViewById(R.id.picker_year)).setValue(1985);
        ((NumberPicker) view.findViewById(R.id.picker_month)).setValue(7);
        ((NumberPicker) view.findViewById(R.id.picker_day)).setValue(14);
        view.findViewById(R.id.txt_sure).performClick();
        assertFalse(birthDay.isShowing());
        // Year, month and day are joined with zero padding: 1985, 7 and 14 give "1985-07-14".
        assertEquals("1985-07-14", ((TextView) profile.findViewById(R.id.user_birthday_msg)).getText().toString());
        await(() -> getMe().has("dateOfBirth"));
        assertEquals("1985-07-14", getMe().get("dateOfBirth").getAsString());
    }

    @Test
    public void beforeLoginReportAndProfileLeadToLoginWhereARegisteredAccountLogsIn() throws Exception {
        // Registered only, not logged in, so no login user is stored.
        register("13800000013", "pw13");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_report).performClick();
        // Before login the report entry leads to login instead of the report.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.main_mine).performClick();
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(main)).setup().get();
        // The profile still opens before login, with the name asterisk shown.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.name_asterisk_img).getVisibility());
        profile.onBackPressed();
        await(profile::isFinishing);
        // Back on a profile with no login user leads to LoginActivity instead of saving.
        Intent login = nextStarted(profile);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        logIn(screen, "13800000013", "pw13");
        await(screen::isFinishing);
        // A successful login finishes the login screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("13800000013", AppPrefs.loadLoginUser().phone);
        main.findViewById(R.id.main_report).performClick();
        // The report URL now carries the logged-in user's uKey.
        assertTrue(nextStarted(main).getStringExtra("URL").endsWith("uKey=" + AppPrefs.loadLoginUser().uKey));
        // The stored token is the one the back end handed out.
        String url = BaseApplication.instance().getAppConfig().getServerUrl() + "/api/app/me?token="
                + AppPrefs.getToken() + "&sign=" + Light.getInstance().getSignCode();
        // A 200 from the me endpoint, signed with the code from Light, shows the back end accepts
        // the stored token.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code());

        // With no login user stored at all, Back closes the profile with nothing to save.
        AppPrefs.saveLoginUser(null);
        // With no user stored at all, Back finishes at once, with nothing to await.
        UserInfoActivity empty = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void loginRefusesAnEmptyFieldAndToastsAWrongPassword() throws Exception {
        register("13800000014", "pw14");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password is refused with a toast before any request is sent.
        logIn(screen, "13800000014", "");
        assertEquals("Please fill in this field.", ShadowToast.getTextOfLatestToast());

        logIn(screen, "13800000014", "wrong");
        // The wrong-password toast text comes from the back end's reply, so it is awaited.
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void galleryPictureIsCroppedUploadedAndSavedAsTheAvatar() throws Exception {
        registerAndLogin("13800000013", "pw13");
        UserInfo user = JsonUtil.fromJson(getMe().toString(), UserInfo.class);
        AppPrefs.saveLoginUser(user);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("userFlag", "1")).setup().get();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.user_head_layout).performClick();
        // The dialog's gallery option queues an ACTION_PICK intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery_txt).performClick();
        Intent gallery = nextStarted(profile);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        // The picked file only needs to exist; its three bytes are never compared.
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The pick result makes the profile queue a crop request for the picked picture.
        Intent crop = nextStarted(profile);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] cropped = png.toByteArray();
        // The crop output is written where the profile reads it; the result comes back with no
        // data intent. The bytes are PNG even though the name ends in .jpg.
        Files.write(new File(Environment.getExternalStorageDirectory(), "LifeData/head/head_crop.jpg").toPath(), cropped);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

        // The object key is the head-icon path plus the user's uKey and ".jpg".
        String key = "privizo/headicon/" + user.uKey + ".jpg";
        await(() -> ObjectStoreServer.object(key) != null);
        assertArrayEquals(cropped, ObjectStoreServer.object(key));
        // The upload's callback (on the store client's thread) sets the image path, then hides
        // the loading dialog: saving before that would race it.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        // The head shows the uploaded image, rounded, without leaving the screen.
        ImageView head = profile.findViewById(R.id.user_head_img);
        // A RoundedDrawable shows the image loader displayed the uploaded picture with its
        // rounding displayer.
        await(() -> head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        // This tap is what sends imagepath to the back end.
        profile.findViewById(R.id.user_msg_cancel_btn).performClick();
        await(() -> getMe().has("imagepath"));
        // imagepath is the object-store endpoint, a slash and the key.
        assertEquals(AppInfo.OSS_ENDPOINT + "/" + key, getMe().get("imagepath").getAsString());
        try (okhttp3.Response image = new OkHttpClient().newCall(new Request.Builder()
                .url(getMe().get("imagepath").getAsString()).build()).execute()) {
            assertArrayEquals(cropped, image.body().bytes());
        }
    }

    /**
     * Fills both fields and taps login, so the same helper serves the empty, wrong and right
     * password cases.
     */
    private static void logIn(LoginActivity screen, String account, String password) {
        ((EditText) screen.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) screen.findViewById(R.id.et_login_password)).setText(password);
        screen.findViewById(R.id.bt_login).performClick();
    }

    /** Opens the row's editor, fills it, confirms, and hands its result back as the system would. */
    private static void edit(UserInfoActivity profile, int row, Consumer<Activity> fill) throws Exception {
        // The row tap queues the editor's intent, and the editor is built from that exact intent.
        profile.findViewById(row).performClick();
        Intent request = nextStarted(profile);
        Class<? extends Activity> type = Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class);
        Activity editor = Robolectric.buildActivity(type, request).setup().get();
        fill.accept(editor);
        editor.findViewById(R.id.bt_user_confirm).performClick();
        assertTrue(editor.isFinishing());
        // The editor must close with RESULT_OK; its result intent then goes back to the profile
        // matched to the original request.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(profile).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Checks the field shows the current value, then replaces it.
     */
    private static void assertAndSet(Activity editor, int id, String shown, String text) {
        EditText edit = editor.findViewById(id);
        assertEquals(shown, edit.getText().toString());
        edit.setText(text);
    }

    private static String texts(Activity profile) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.user_name_msg, R.id.user_sex_msg, R.id.user_birthday_msg, R.id.user_height_msg,
                R.id.user_weight_msg, R.id.user_pace_maker_msg, R.id.tv_emergency_number}) {
            // Values are joined with "|" and no leading separator, for example "Ann
            // Lee|Female|1990-05-06|170|60|Yes|Bob".
            out.append(out.length() == 0 ? "" : "|").append(((TextView) profile.findViewById(id)).getText());
        }
        return out.toString();
    }

    private static JsonObject getMe() throws Exception {
        // The back-end user record arrives as a JSON string in the reply's data field and is
        // parsed into a JsonObject.
        return JsonParser.parseString(call(new UserApi()::getMe).data).getAsJsonObject();
    }
}
