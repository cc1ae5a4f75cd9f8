/*
 * Hosts the kit's ultrasound fragment, configures the kit through its static settings and hands it
 * the launching intent's extras as patient-info JSON. The kit reports saved files through the
 * inner callback, which appends image and report paths to imgList and keeps the latest patient
 * info. SendToMainApp later reads both fields, after the user confirms, to build the result
 * intent. The callback must be registered before scanning starts, or no save is collected.
 */
package com.mimero.wirelessusgdemo_cn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mimero.wirelessusgdemo_cn.constant.RequestCode;
import com.mimero.wirelessusgdemo_cn.data.RequestData;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

import java.util.ArrayList;
import java.util.List;

public class WirelessUSGActivity extends FragmentActivity {

    private static final String TAG = WirelessUSGActivity.class.getName();

    /**
     * Package that the outgoing result intent in SendToMainApp is restricted to.
     */
    private final String LIANAN_PACKAGE_NAME = "uni.UNIE4CB9CC";
    /**
     * Paths of every saved image and report, in arrival order. The list is never cleared, so all
     * saves made while this activity lives are sent, duplicates included.
     */
    private List<String> imgList = new ArrayList<>();
    /**
     * Patient info passed with the most recent image or report save. It keeps its initial value if
     * no such save happened.
     */
    private String patientInfo = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wirelessusg);
        // new wireless fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Puts the kit's fragment into the wireless_layout container, where all scanning UI and
        // saving happen.
        transaction.add(R.id.wireless_layout, new WirelessUSGFragment());
        transaction.commit();

        // 注册回调，必须
        WirelessUSGSetting.registerCallback(new WirelessUSGCallback());
        // 禁用Wifi连接。通过设置false，可以启用WIFI连接
        WirelessUSGSetting.disableWifiConnection(false);
        // 设置默认存储路径
        WirelessUSGSetting.setDefaultPath("WirelessUSG");
        // 开启图集功能
        WirelessUSGSetting.enableImageList(true);

        // 将传入的参数转为病人信息
        Intent intent = this.getIntent();
        // Copies each extra into a JSON object as is, e.g. extras name="A", age=30 become
        // {"name":"A","age":30}. A key whose put fails is logged and skipped, so the other keys
        // still get through. Without extras, setPatientInfo is not called here.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                JSONObject object = new JSONObject();
                for (String key : extras.keySet()) {
                    Object o = extras.get(key);
                    try {
                        object.put(key, o);
                    } catch (JSONException e) {
                        Log.e(TAG, "getExtras: ", e);
                    }
                }
                WirelessUSGSetting.setPatientInfo(JSON.toJSONString(object));
                Log.i(TAG, "Received Extra: " + JSON.toJSONString(object));
            }
        }
    }

    /**
     * Shows a confirmation dialog. Only the positive button acts; the negative one has a null
     * listener and just closes the dialog.
     */
    public void SendToMainApp(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("退出应用");
        dialog.setMessage("确定要退出吗？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setPackage(LIANAN_PACKAGE_NAME);

                RequestData data = new RequestData();
                // The code is always REQUEST_CODE_IMAGE, even though imgList also holds report
                // paths.
                data.setCode(RequestCode.REQUEST_CODE_IMAGE);
                JSONObject object = new JSONObject();
                try {
                    object.put("result", imgList);
                    object.put("patientInfo", patientInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "onSaveImage: ", e);
                }
                data.setData(object);

                // The whole RequestData goes out as one JSON string under the only extra, "data".
                intent.putExtra("data", JSON.toJSONString(data));

                // finish() only schedules teardown, so startActivity still runs from this activity
                // afterwards. Without the main app the demo just closes.
                finish();
                try {
                    // If no activity matches the package, the exception is caught and logged.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "SendToMainApp: ", e);
                }
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
    }

    /**
     * 实现接口回调
     */
    private class WirelessUSGCallback implements com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback {
        /**
         * 保存图片回调
         * @param imagePath 图片文件的路径
         * @param patientInfo 病人信息Json字符串
         */
        @Override
        public void onSaveImage(final String imagePath, final String patientInfo) {
            Log.i(TAG, "onSaveImage: \nfirst: " + imagePath + "\nsecond: " + patientInfo);

            // Reports go into the same list as images, so the receiver cannot tell them apart.
            imgList.add(imagePath);
            WirelessUSGActivity.this.patientInfo = patientInfo;
        }

        /**
         * 保存视频回调
         * @param videoPath 视频文件的路径
         * @param patientInfo 病人信息Json字符串
         */
        @Override
        public void onSaveVideo(final String videoPath, final String patientInfo) {
            // Video and DCM saves are only logged and are not included in the result sent back.
            Log.i(TAG, "onSaveVideo: \nfirst: " + videoPath + "\nsecond: " + patientInfo);
        }

        /**
         * 保存诊断单回调
         * @param imagePath 图片文件的路径
         * @param patientInfo 病人信息Json字符串
         */
        @Override
        public void onSaveReport(final String imagePath, final String patientInfo) {
            Log.i(TAG, "onSaveReport: \nfirst: " + imagePath + "\nsecond: " + patientInfo);

            imgList.add(imagePath);
            WirelessUSGActivity.this.patientInfo = patientInfo;
        }

        /**
         * 保存dcm文件回调
         * @param dcmPath dcm文件路径
         * @param patientInfo 病人信息Json字符串
         */
        @Override
        public void onSaveDcm(final String dcmPath, final String patientInfo) {
            Log.i(TAG, "onSaveDcm: \nfirst: " + dcmPath + "\nsecond: " + patientInfo);
        }

        /**
         * 用与获取实时显示的每一帧的位图
         * @param bitmap 位图
         */
        @Override
        public void onRealTimeImage(Bitmap bitmap) {
            // Called for every displayed frame. The bitmap is neither kept nor drawn.
            Log.i(TAG, "onRealTimeImage: ...");
        }

        /**
         * 正在链接WiFi回调
         */
        @Override
        public void onWifiConnecting() {
            Log.i(TAG, "onWifiConnecting: ...");
        }

        /**
         * 结束回调
         */
        @Override
        public void onFinish() {
            Log.i(TAG, "onFinish: ...");
        }
    }
}
