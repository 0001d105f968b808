/*
 * Shows and edits the logged-in user's profile: avatar, name, sex, birth date, height, weight,
 * pacemaker status and emergency contact. onCreate binds the views, and initData fills them and
 * the mirror fields from the user stored by AppPrefs. Each row either opens a child screen through
 * startActivityForResult, whose reply onActivityResult copies into the view, the mirror field and
 * userInfo, or opens an in-place picker. The avatar path runs from camera or gallery to a crop
 * activity that writes head_crop.jpg, then to an OSS upload. Pacemaker changes, and birth dates
 * for flag "1", are sent at once through UserApi; everything else is sent when saveUserInfo reads
 * the displayed texts back and the screen closes.
 */
package com.caldato.ui.mine;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.caldato.R;
import com.caldato.ui.MyApplication;
import com.caldato.ui.activity.LoginActivity;
import com.caldato.ui.activity.MainActivity;
import com.caldato.ui.dialog.BirthDayPoPuWindow;
import com.caldato.ui.dialog.ChooseOneDialog;
import com.caldato.utils.CropImageLoader;
import com.caldato.utils.FileUtils;
import com.caldato.utils.LogUtil;
import com.caldato.utils.StorageUtil;
import com.privizo.BaseApplication;
import com.privizo.net.ResultCallback;
import com.privizo.service.OssStore;
import com.privizo.service.UserApi;
import com.privizo.util.AppPrefs;
import com.privizo.util.DataUtils;
import com.privizo.util.ToastUtil;
import com.privizo.model.UserInfo;
import com.privizo.ui.control.BaseActivity;
import com.privizo.ui.dialog.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

/**
 * Implements the click listener itself, so every row and the close button registered in onCreate
 * share one onClick switch on the view id.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserInfoActivity" ;
    private ImageView cancelBtn ;
    private FrameLayout headLayout ;
    private FrameLayout nameLayout ;
    private FrameLayout sexLayout ;
    private FrameLayout birthDayLayout ;
    private FrameLayout heightLayout ;
    private FrameLayout weightLayout ;
    private FrameLayout paceMakerLayout ;
    private FrameLayout emergencyLayout ; //紧急联系人
    private ImageView headImage ;
    private TextView nameText ;
    private TextView sexText ;
    private TextView birthDayText ;
    private TextView heightText ;
    private TextView weightText ;
    private TextView paceText ;
    private TextView emergencyText ;
    private TextView emergencyStar ;
    private TextView nameAsterisk ; //*
    private TextView sexAsterisk ; //*
    private TextView birthDayAsterisk ; //*
    private TextView heightAsterisk ; //*
    private TextView weightAsterisk ; //*
    private TextView paceAsterisk ; //*

    //设置头像相关
    private String headCropPath = Environment.getExternalStorageDirectory()
        + File.separator + MyApplication.instance().getAppConfig().getFolderName()
        + "/head/head_crop.jpg";

    /**
     * Both image paths are built when the activity object is constructed, from the external
     * storage root, the configured folder name and /head/. The camera writes the full photo here,
     * and the crop step writes headCropPath, which the upload reads; createHeadDir makes the
     * shared /head directory.
     */
    private String headCameraPath = Environment.getExternalStorageDirectory()
        + File.separator + MyApplication.instance().getAppConfig().getFolderName()
        + "/head/head_camera.jpg";

    /**
     * Kept as a field so HeadPortraitClickListener can dismiss the chooser after any of its three
     * buttons.
     */
    AlertDialog headDialog  = null ;
    private Uri cropOutputUri = null;

    /**
     * Request codes shared by startActivityForResult and the onActivityResult switch, so the
     * values must stay distinct; RESULT marks the crop step, GALLERY and CAMERA the two image
     * sources.
     */
    public final static int RESULT = 160 ;
    public final static int GALLERY = 161;
    public final static int CAMERA = 162;

    //编辑信息
    public final static int RESULT_NAME = 163 ;   //编辑个人信息
    public final static int RESULT_SEX = 164 ;
    public final static int RESULT_HEIGHT = 165 ;
    public final static int RESULT_WEIGHT = 166 ;
    public final static int RESULT_EMERGENCY_CONTACT = 170 ;
    /**
     * Crop output size in pixels, sent as outputX and outputY; with a 1:1 aspect the avatar is a
     * 200 by 200 square. They are public and not final, so other code can change the size for
     * later crops.
     */
    public static int output_X = 200;
    public static int output_Y = 200;


    /**
     * Mirror fields: initData fills them from userInfo, child screens and pickers update them, and
     * saveUserInfo copies them into userInfo (most of them re-read from the views) before sending.
     */
    private String userName ; //用户名
    /**
     * 1 is shown as male and 2 as female; saveUserInfo maps any displayed text other than the
     * female string to 1.
     */
    private int gender ; //性别
    private String birthDay ;  //出生日期
    private String province ;  //省份
    private String city ;      //城市
    /**
     * Shared by the pacemaker dialog, which changes it on every tap, and by saveUserInfo, which
     * re-derives it from paceText.
     */
    private boolean paceWorn ;  //是否佩戴起搏器
    private int height ;       //身高
    private int weight ;       //体重
    private String contactName ;  //紧急联系人姓名
    private String contactPhone ; //紧急联系人电话

    /**
     * Read from the launching intent in initData. With "1" the asterisks are hidden and a new
     * birth date is saved at once; with "2" a save leads to MainActivity on success or
     * LoginActivity on failure; any other value, null included, takes neither path.
     */
    String userFlag ;  //用户标识 2 -- 完善个人信息 1--非完善信息
    /**
     * Loaded from AppPrefs; every update callback and saveUserInfo write into it, and only a
     * successful saveUserInfo stores it back. It is null when no user is stored.
     */
    private UserInfo userInfo ; //当前用户
    CropImageLoader helper;
    /**
     * A field so that both the confirm button and updatePaceState's success callback can dismiss
     * it.
     */
    ChooseOneDialog paceDialog ; //佩戴起搏器的提示弹框
    /**
     * A new window is built on each showBirthPopDialog call; birthDayListener and updateBirthDay
     * reach the latest one through this field.
     */
    private BirthDayPoPuWindow birthDayWindow ; //出生日期选择


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_layout);

        cancelBtn = findViewById(R.id.user_msg_cancel_btn);
        headLayout = findViewById(R.id.user_head_layout);
        nameLayout = findViewById(R.id.user_name_layout);
        sexLayout = findViewById(R.id.user_sex_layout);
        birthDayLayout = findViewById(R.id.user_birthday_layout);
        heightLayout = findViewById(R.id.user_height_layout);
        weightLayout = findViewById(R.id.user_weight_layout);
        paceMakerLayout = findViewById(R.id.user_pace_maker_layout);

        headImage = findViewById(R.id.user_head_img);

        nameText = findViewById(R.id.user_name_msg);
        sexText = findViewById(R.id.user_sex_msg);
        birthDayText = findViewById(R.id.user_birthday_msg);
        heightText = findViewById(R.id.user_height_msg);
        weightText = findViewById(R.id.user_weight_msg);
        paceText = findViewById(R.id.user_pace_maker_msg);

        nameAsterisk = findViewById(R.id.name_asterisk_img);
        sexAsterisk = findViewById(R.id.sex_asterisk_img);
        birthDayAsterisk = findViewById(R.id.birthday_asterisk_img);
        heightAsterisk = findViewById(R.id.height_asterisk_img);
        weightAsterisk = findViewById(R.id.weight_asterisk_img);
        paceAsterisk = findViewById(R.id.pace_asterisk_img);

        emergencyLayout = findViewById(R.id.fl_emergency_number);
        emergencyText = findViewById(R.id.tv_emergency_number);
        emergencyStar = findViewById(R.id.star_emergency);

        cancelBtn.setOnClickListener(this);
        headLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        birthDayLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        paceMakerLayout.setOnClickListener(this);
        emergencyLayout.setOnClickListener(this);

        createHeadDir(); //创建本地存储文件数据
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_CANCELED){
            return ;
        }
        Uri uri = null ;
        switch (requestCode) {
            case CAMERA:
                // The camera wrote to headCameraPath, so the photo is re-addressed through the
                // FileProvider as a content URI for the crop activity rather than read from data.
                File temp = new File(headCameraPath);
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.privizo.fileprovider", temp);
                startPhotoZoom(uri);
                break;
            case GALLERY:
                if (data == null) {
                    return;
                }
                // On API 24 and later the picked item is resolved to a file path and wrapped by
                // the FileProvider. getUriForFile throws IllegalArgumentException when the file
                // lies outside the provider's configured paths; uri then stays null and no crop
                // starts. Older versions pass the picked URI straight to the crop activity.
                if (Build.VERSION.SDK_INT >= 24) {
                    File file = new File(FileUtils.getPath(getApplicationContext(), data.getData()));
                    try {
                        uri = FileProvider.getUriForFile(getApplicationContext(), "com.privizo.fileprovider", file);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (uri != null) {
                        startPhotoZoom(uri);
                    }
                } else {
                    startPhotoZoom(data.getData());
                }
                break;
            case RESULT:
                // The crop activity wrote to cropOutputUri, which points at headCropPath; the
                // upload runs only if that file exists, and otherwise the avatar flow ends here
                // without a message.
                File temp_head = new File(headCropPath);
                if(temp_head.exists()){
                    //上传头像
                    uploadHeadImage();
                }
                break ;
            case RESULT_NAME:
                //用户姓名
                if (resultCode == RESULT_OK) {
                    // The name reaches saveUserInfo through nameText, which it reads back, so the
                    // displayed text is what carries it to the server.
                    userName = data.getStringExtra("user_name");
                    nameText.setText(userName);
                    AppPrefs.loadLoginUser().fullName = userName ;
                }
                break;
            case RESULT_SEX :
                if (resultCode == RESULT_OK) {
                    // Without a "sex" extra the value defaults to 1, so the male string is shown.
                    // A value other than 1 or 2 leaves the text unchanged, and saveUserInfo
                    // re-derives gender from that text.
                    gender = data.getIntExtra("sex" , 1);
                    if(gender == 1){
                        sexText.setText(getString(R.string.male));
                        AppPrefs.loadLoginUser().gender = 1 ;
                    }else if(gender == 2){
                        sexText.setText(getString(R.string.female));
                        AppPrefs.loadLoginUser().gender = 2 ;
                    }
                }
                break ;
            case RESULT_HEIGHT :
                if (resultCode == RESULT_OK) {
                    // The child returns the height as a string; Integer.valueOf turns "172" into
                    // 172 and throws NumberFormatException for text that is not a whole number.
                    // Weight below works the same way.
                    height = Integer.valueOf(data.getStringExtra("user_height"));
                    heightText.setText(String.valueOf(height));
                    userInfo.height = height ;
                }
                break ;
            case RESULT_WEIGHT :
                if (resultCode == RESULT_OK) {
                    weight = Integer.valueOf(data.getStringExtra("user_weight"));
                    weightText.setText(String.valueOf(weight));
                    userInfo.weight = weight ;
                }
                break ;
            case RESULT_EMERGENCY_CONTACT :
                // Only the contact name is displayed; the phone number is kept in contactPhone and
                // userInfo and goes back to UserContactActivity when the row is opened again.
                contactName = data.getStringExtra("Name");
                contactPhone = data.getStringExtra("Number");
                userInfo.contacts = contactName ;
                userInfo.contactsPhone = contactPhone ;

                emergencyText.setText(contactName);
                break ;
        }
    }

    /**
     * super is not called, so Back does not close the screen by itself. The screen closes when
     * saveUserInfo's callback calls finish(), on success or failure, after the network call
     * returns, or at once when there is no stored login user.
     */
    @Override
    public void onBackPressed() {
        saveUserInfo(); //保存用户信息
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.user_head_layout :
                //设置头像(打开相册和摄像头)
                requestPermission(new String[]{Manifest.permission.CAMERA} , 3);
                break ;
            case R.id.user_name_layout :
                //跳转到编辑姓名页面
                Intent nameIntent = new Intent(this, UserNameActivity.class);
                // Each child screen receives the currently displayed value so it can start from
                // it; the height and weight screens also get userFlag.
                nameIntent.putExtra("name", nameText.getText().toString());
                startActivityForResult(nameIntent, RESULT_NAME);
                break ;
            case R.id.user_sex_layout :
                //跳转到编辑性别页面
                Intent sexIntent = new Intent(this, UserSexActivity.class);
                sexIntent.putExtra("user_sex", sexText.getText().toString());
                startActivityForResult(sexIntent, RESULT_SEX);
                break ;
            case R.id.user_birthday_layout :
                //弹出出生日期设置控件
                showBirthPopDialog();
                break ;
            case R.id.user_height_layout :
                //跳转到编辑身高界面
                Intent heightIntent = new Intent(this, UserHeightActivity.class);
                heightIntent.putExtra("height" ,heightText.getText().toString()) ;
                heightIntent.putExtra("userFlag" ,userFlag) ;
                startActivityForResult(heightIntent , RESULT_HEIGHT);
                break ;
            case R.id.user_weight_layout :
                //跳转到编辑体重界面
                Intent weightIntent = new Intent(this, UserWeightActivity.class);
                weightIntent.putExtra("weight" ,weightText.getText().toString()) ;
                weightIntent.putExtra("userFlag" ,userFlag) ;
                startActivityForResult(weightIntent , RESULT_WEIGHT);
                break ;
            case R.id.user_pace_maker_layout :
                //是否佩戴起搏器的设置界面
                pacemakerSettings();
                break ;
            case R.id.user_msg_cancel_btn :
                //保存用户信息后关闭页面
                saveUserInfo();
                finish();
            break ;
            case R.id.fl_emergency_number:
                //紧急联系人
                Intent toEmergencyIntent = new Intent(UserInfoActivity.this , UserContactActivity.class);
                // Both values are null when no contact has been set yet.
                toEmergencyIntent.putExtra("Name" , contactName);
                toEmergencyIntent.putExtra("Number" , contactPhone);
                startActivityForResult(toEmergencyIntent , RESULT_EMERGENCY_CONTACT);
                break;

        }
    }


    @Override
    public void permissionSuccess(int requestCode) {
        // Code 3 is the one the avatar row uses; the superclass receives every code first.
        super.permissionSuccess(requestCode);

        if(requestCode == 3){
            //设置头像
            setHeadPortrait();
        }

    }

    public void setHeadPortrait() {

        // The dialog is shown first, and its window content is then replaced by the custom layout,
        // pinned to the bottom and given the full display width.
        headDialog = new AlertDialog.Builder(this,R.style.SetHeadPortraitDialog).create();
        headDialog.show();
        headDialog.getWindow().setContentView(R.layout.dialog_set_head_portrait_layout);
        headDialog.getWindow().setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置

        Display defaultDisplay = headDialog.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = headDialog.getWindow().getAttributes();
        attributes.width = defaultDisplay.getWidth();
        headDialog.getWindow().setAttributes(attributes);//dialog宽度与屏幕宽度一致

        headDialog.setCanceledOnTouchOutside(true); //点击dialog外部时可以取消
        // A new listener is attached to each of the three choices; all of them share the switch in
        // HeadPortraitClickListener.
        headDialog.getWindow().findViewById(R.id.camera_txt).setOnClickListener(new HeadPortraitClickListener());
        headDialog.getWindow().findViewById(R.id.from_gallery_txt).setOnClickListener(new HeadPortraitClickListener());
        headDialog.getWindow().findViewById(R.id.cancel_txt).setOnClickListener(new HeadPortraitClickListener());

    }

    /**
     * An inner class, so it can set cropOutputUri and call takePhoto and pickFromGallery on the
     * activity.
     */
    class HeadPortraitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.camera_txt :
                    //拍照相机
                    if(StorageUtil.isMounted()){
                        StorageUtil.ensureDataDir();
                        File file = new File(headCropPath);
                        cropOutputUri = Uri.fromFile(file);
                    }
                    takePhoto();
                    headDialog.dismiss();
                    break ;
                case R.id.from_gallery_txt :
                    //从相册获取
                    if(StorageUtil.isMounted()){
                        StorageUtil.ensureDataDir();
                        File file = new File(headCropPath);
                        cropOutputUri = Uri.fromFile(file);
                    }
                    pickFromGallery();
                    headDialog.dismiss();
                    break ;
                case R.id.cancel_txt :
                    //取消设置头像
                    headDialog.dismiss();
                    break ;
            }

        }
    }



    /**
     * 执行出生日期设置动作
     */
    private void showBirthPopDialog() {
        //创建popupWindow
        birthDayWindow = new BirthDayPoPuWindow(this, birthDayListener, birthDay);
        // The popup is anchored at the bottom center of the root user_msg_layout. The window alpha
        // is lowered to 0.7 to dim the screen, and the dismiss listener restores 1, so every way
        // of closing the popup undims it.
        birthDayWindow.showAtLocation((View) findViewById(R.id.user_msg_layout),
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        //设置背景颜色变暗
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        //添加pop窗口关闭事件
        birthDayWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.alpha = 1f;
                getWindow().setAttributes(layoutParams);
            }
        });
    }

    /**
     * Handles both popup buttons, and the window is dismissed first whichever one was tapped. On
     * confirm the picked date replaces the field and the text; for userFlag "1" it is also sent at
     * once, otherwise it waits for saveUserInfo.
     */
    private View.OnClickListener birthDayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            birthDayWindow.dismiss();
            switch (v.getId()) {
                case R.id.txt_back:
                    birthDayWindow.dismiss();
                    break;
                case R.id.txt_sure:
                    birthDay = birthDayWindow.getBirthDay();
                    birthDayText.setText(birthDay);
                    if("1".equals(userFlag)){
                        //调用修改接口，修改出生年月
                        updateBirthDay(birthDay);
                    }
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * 初始化数据
     */
    private void initData() {

        helper = new CropImageLoader();
        // userFlag is read before the user check, so the asterisks are hidden for "1" even when no
        // user is stored.
        userFlag = getIntent().getStringExtra("userFlag");
        if("1".equals(userFlag)){
            nameAsterisk.setVisibility(View.GONE);
            sexAsterisk.setVisibility(View.GONE);
            birthDayAsterisk.setVisibility(View.GONE);
            heightAsterisk.setVisibility(View.GONE);
            weightAsterisk.setVisibility(View.GONE);
            paceAsterisk.setVisibility(View.GONE);
            emergencyStar.setVisibility(View.GONE);
        }
        userInfo = AppPrefs.loadLoginUser();
        // With no stored user the fields keep their defaults and the views their layout text;
        // saveUserInfo then closes the screen without sending anything.
        if(userInfo == null){
            Log.e(TAG , "UserModel  is null" );
            return ;
        }
        //头像
        loadHeadImage(userInfo.imagepath);
        //用户名字
        if(!TextUtils.isEmpty(userInfo.fullName)){
            nameText.setText(userInfo.fullName);
            userName = userInfo.fullName ;
        }
        //用户性别
        if(userInfo.gender != null){
            if(userInfo.gender == 1){
                sexText.setText(getString(R.string.male));
            }else if(userInfo.gender == 2){
                sexText.setText(getString(R.string.female));
            }
            gender = userInfo.gender ;
        }
        //出生日期
        if(!TextUtils.isEmpty(userInfo.dateOfBirth)){
            birthDayText.setText(userInfo.dateOfBirth);
            birthDay = userInfo.dateOfBirth ;
        }
        //省份和城市
        province = userInfo.province ;
        city = userInfo.city ;
        //紧急联系人的选择
        if(!TextUtils.isEmpty(userInfo.contacts)){
            emergencyText.setText(userInfo.contacts);
            contactName = userInfo.contacts ;
            contactPhone = userInfo.contactsPhone ;
        }
        //用户身高
        if(userInfo.height != null){
            heightText.setText(String.valueOf(userInfo.height));
            height = userInfo.height ;
        }
        //用户体重
        if(userInfo.weight != null){
            weightText.setText(String.valueOf(userInfo.weight));
            weight = userInfo.weight ;
        }

        //是否佩戴起搏器
        paceWorn = userInfo.BPace != null ? userInfo.BPace : false ;
        if(paceWorn){
            paceText.setText(getString(R.string.already_worn));
        }else{
            paceText.setText(getString(R.string.not_worn));
        }
    }

    /**
     * 创建本地存储目录
     */
    private void createHeadDir(){

        //在sd卡根目录下创建目录，方便头像的剪切
        File newPath = new File(Environment.getExternalStorageDirectory()
            + File.separator + MyApplication.instance().getAppConfig().getFolderName() + "/head");

        // mkdirs also creates the configured app folder when it is missing.
        if(!newPath.exists()){
            newPath.mkdirs();
        }
    }


    /**
     * 获取相册获取头像
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, GALLERY);
    }

    /**
     * 跳转到相机
     */
    private void takePhoto() {
        // The camera app is told to write the full-size photo to headCameraPath through fileToUri,
        // and the CAMERA branch of onActivityResult then reads that file. Nothing starts when
        // external storage is not mounted.
        if (StorageUtil.isMounted()) {
            StorageUtil.ensureDataDir();
            // 调用相机进行拍照，输出到head_camera.jpg中
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileToUri(this, new File(headCameraPath)));
            startActivityForResult(intent, CAMERA);
        }
    }


    /**
     * 把本地的文件目录转换成android的uri（安卓7.0适配）
     */
    private static Uri fileToUri(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.privizo.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }


    /**
     * 获取头像后的剪切
     *
     * @param uri 待剪切图片的uri
     */
    private void startPhotoZoom(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        // The read and write grants let the crop app open a content URI from this app's
        // FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        // Equal aspect values keep the selection square, matching the square output size.
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        // With return-data false the cropped image is written to cropOutputUri instead of coming
        // back as a bitmap in the intent; the reply arrives under RESULT.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, RESULT);
    }

    /**
     * 设置头像
     */
    private void uploadHeadImage() {

        // The loading dialog opened here is hidden in both upload callbacks.
        LoadingDialog.createLoadingDialog(this,getString(R.string.updating_head_photo));

        //上传头像到OSS
        OssStore ossStore = new OssStore(BaseApplication.instance().getAppConfig().getOssConfig());
        // The object key depends only on the user's uKey: uKey abc gives BUCKET +
        // "/headicon/abc.jpg". Every upload therefore replaces the same object, and the avatar URL
        // never changes.
        final String remotePath = OssStore.BUCKET + "/headicon/" + userInfo.uKey + ".jpg";
        File file = new File(headCropPath);
        ossStore.asyncPutFile("nextlibpub", remotePath, file, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {

                // The new URL is the configured image host plus the same key. Because it matches
                // the previous avatar's URL, the loader's disk and memory caches are cleared so
                // the next load fetches the new file, and the view update is posted to the UI
                // thread. imagepath is stored in AppPrefs only by a later successful saveUserInfo.
                userInfo.imagepath = MyApplication.instance().getAppConfig().getImageHost() + remotePath ;
                //清除图片加载库的缓存
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
                //更新头像
                runOnUiThread(() -> loadHeadImage(userInfo.imagepath));
                //隐藏加载框
                LoadingDialog.hideLoadingDialog();

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                //隐藏加载框
                LoadingDialog.hideLoadingDialog();
                Log.e(TAG, "uploadFile() -> onFailure().");
                // A refusal by the server comes with the service exception alone.
                (clientException != null ? clientException : serviceException).printStackTrace();


            }
        });
    }

    /**
     * 加载头像
     * @param imagePath 头像地址
     */
    private void loadHeadImage(String imagePath) {

        // A null path shows the bundled default directly. Otherwise the loader fetches the URL
        // without memory or disk caching, shows the default while loading, for an empty URI and on
        // failure, and rounds the corners with a radius of 120.
        if(imagePath != null){
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_head_img) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.mipmap.default_head_img) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.mipmap.default_head_img) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .displayer(new RoundedBitmapDisplayer(120)) // 设置成圆角图片
                .build();
            ImageLoader.getInstance().displayImage(imagePath, headImage, options); // 加载网络图片并显示
        }else{
            headImage.setImageResource(R.mipmap.default_head_img);
        }
    }

    /**
     * 保存用户信息
     *
     */
    private void saveUserInfo() {
        // Rebuilds the profile from what the screen shows rather than from the mirror fields
        // alone, so every edit path ends in the same place; it then sends the whole userInfo and
        // closes the screen from the callback.
        Log.d(TAG , "保存帐号信息");
        // Without a stored login user there is nothing to save: the screen just closes.
        if (userInfo == null) {
            finish();
            return;
        }
        UserApi userApi = new UserApi();
        userName = nameText.getText().toString() ;
        // Sex text equal to the female string gives 2; anything else, an empty text included,
        // gives 1.
        if(getString(R.string.female).equals(sexText.getText().toString())){
            gender = 2 ;
        }else{
            gender = 1 ;
        }
        birthDay = birthDayText.getText().toString();
        // An empty height or weight text becomes 0: "" gives 0 and "65" gives 65.
        height = DataUtils.isEmpty((String) heightText.getText()) ? 0 : Integer.valueOf(heightText.getText().toString());
        weight = DataUtils.isEmpty((String) weightText.getText()) ? 0 : Integer.valueOf(weightText.getText().toString());
        String staTxt = paceText.getText().toString() ;
        // If paceText matches neither string, paceWorn keeps the value set by initData or by the
        // dialog.
        if(getString(R.string.not_worn).equals(staTxt)){
            paceWorn = false ;
        }else if(getString(R.string.already_worn).equals(staTxt)){
            paceWorn = true ;
        }
        userInfo.fullName = userName;
        userInfo.gender = gender;
        userInfo.dateOfBirth = birthDay;
        userInfo.province = province;
        userInfo.city = city;
        userInfo.height = height ;
        userInfo.weight = weight ;
        userInfo.BPace = paceWorn ;
        userInfo.contacts = contactName ;
        userInfo.contactsPhone = contactPhone ;

        // Only a successful reply writes userInfo back through AppPrefs.saveLoginUser. On failure
        // the edits stay in memory only, and the screen still closes.
        userApi.saveUserInfo(userInfo, new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                LogUtil.log(UserInfoActivity.class, null, "updateMeInfo", "fail because of:" + errorMsg);
                Log.e(TAG , "保存用户信息失败");
                ToastUtil.show(UserInfoActivity.this, errorMsg);
                // For userFlag "2" a failed save sends the user to the login screen after this one
                // closes.
                if("2".equals(userFlag)){
                    //保存失败，跳转到登录界面
                    Intent loginIntent = new Intent(UserInfoActivity.this , LoginActivity.class);
                    startActivity(loginIntent);
                }
                finish();
            }
            @Override
            public void onSuccess(String data) {

                //保存成功
                AppPrefs.saveLoginUser(userInfo) ;
                // For userFlag "2" a successful save opens MainActivity before this screen
                // finishes.
                if("2".equals(userFlag)){
                    Intent intentToMain = new Intent(UserInfoActivity.this, MainActivity.class);
                    startActivity(intentToMain);
                }
                finish();
            }
        });
    }


    /**
     * 修改个人信息动作之一（更改出生日期）
     * @param birthDay 出生日期
     */
    private void updateBirthDay(final String birthDay) {
        // Sends a new UserInfo that carries only the birth date rather than the whole profile; the
        // held userInfo is updated only on success, from the birthDay field set by
        // birthDayListener.
        UserApi userApi = new UserApi();
        UserInfo info = new UserInfo();
        info.dateOfBirth = birthDay ;
        userApi.saveUserInfo(info, new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                LogUtil.log(UserInfoActivity.class, null, "updateBirth", errorMsg);
                ToastUtil.show(UserInfoActivity.this, errorMsg + "," + getString(R.string.modify_fail));
            }
            @Override
            public void onSuccess(String data) {
                birthDayWindow.dismiss();
                userInfo.dateOfBirth = UserInfoActivity.this.birthDay;
            }
        });
    }


    /**
     * 是否佩戴起搏器的设置（popUpDialog）
     */
    private void pacemakerSettings() {

        // Builds the dialog from pace_maker_layout on every call and marks the current paceWorn
        // choice.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.pace_maker_layout, null);
        LinearLayout falseLayout = dialogView.findViewById(R.id.select_false_layout);
        LinearLayout trueLayout = dialogView.findViewById(R.id.select_true_layout);
        final ImageView falseImg = dialogView.findViewById(R.id.pace_false_img);
        final ImageView trueImg = dialogView.findViewById(R.id.pace_true_img);
        TextView cancelText = dialogView.findViewById(R.id.bt_cancel);
        TextView confirmText = dialogView.findViewById(R.id.bt_confirm);

        paceDialog = new ChooseOneDialog(this , dialogView);
        //将当前属性赋值
        if(paceWorn){
            trueImg.setBackgroundResource(R.mipmap.select_true_img);
            falseImg.setBackgroundResource(R.mipmap.select_false_img);
        }else{
            falseImg.setBackgroundResource(R.mipmap.select_true_img);
            trueImg.setBackgroundResource(R.mipmap.select_false_img);
        }


        // Tapping an option updates paceWorn and paceText before confirm. Cancel only closes the
        // dialog, so the tapped choice stays on screen and saveUserInfo picks it up.
        falseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                falseImg.setBackgroundResource(R.mipmap.select_true_img);
                trueImg.setBackgroundResource(R.mipmap.select_false_img);
                paceWorn = false ;
                paceText.setText(getString(R.string.not_worn));
            }
        });
        trueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trueImg.setBackgroundResource(R.mipmap.select_true_img);
                falseImg.setBackgroundResource(R.mipmap.select_false_img);
                paceWorn = true ;
                paceText.setText(getString(R.string.already_worn));
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paceDialog.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends the choice at once, whatever userFlag is, and closes the dialog
                // without waiting for the reply.
                updatePaceState(paceWorn);
                paceDialog.dismiss();
            }
        });
        paceDialog.show();

    }

    /**
     * 修改个人信息动作之二（是否佩戴起搏器）
     * @param paceState 是否佩戴
     */
    private void updatePaceState(final boolean paceState) {
        // Like updateBirthDay, sends a UserInfo that holds only BPace; on success the held
        // userInfo takes the new state.
        UserApi userApi = new UserApi();
        UserInfo info = new UserInfo();
        info.BPace = paceState;
        userApi.saveUserInfo(info, new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                Log.d(TAG, "Update pace state fail ,state=" + paceState);
                LogUtil.log(UserInfoActivity.class, null, "updatePace", errorMsg);
                ToastUtil.show(UserInfoActivity.this, getString(R.string.modify_fail) + "," + errorMsg);
            }
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "Update pace state success ,state=" + paceState);
                userInfo.BPace = paceState;
                paceDialog.dismiss();
            }
        });
    }

    /**
     * 修改个人信息动作之三（地址更改）
     *
     * @param province 省份
     * @param city 城市
     */
    private void updateAddress(final String province, final String city) {
        // Sends only province and city and copies them into userInfo on success; without this,
        // saveUserInfo sends the values read in initData.
        UserApi userApi = new UserApi();
        UserInfo info = new UserInfo();
        info.province = province;
        info.city = city;
        userApi.saveUserInfo(info, new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMsg, Throwable t) {
                LogUtil.log(UserInfoActivity.class, null, "updateAddress", errorMsg);
                ToastUtil.show(UserInfoActivity.this, errorMsg + "," + getString(R.string.modify_fail));
            }
            @Override
            public void onSuccess(String data) {
                userInfo.province = province;
                userInfo.city = city;
            }
        });
    }



}
