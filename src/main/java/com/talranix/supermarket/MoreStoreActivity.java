/*
 * Shows the store's "more" screen: the cash balance, the app version, buttons that open
 * sub-screens, and a form that sets business hours, a send amount and an open or closed status.
 * onResume fetches the balance on a worker thread and parses it from XML, then posts code 800, 998
 * or 999 to the handler, and handlerMessage updates the view. The open and closed buttons fill
 * param in onClick and start a StoreBizTime thread, which checks the times with isTimeValid, posts
 * them, stores the result code in parseResult and sends 801 or 802. handlerMessage then writes the
 * hours, status and send amount into LoginActivity.storeAllInfo, and setTime reads them back on
 * the next resume.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talranix.entity.StoreInfo;
import com.talranix.update.UpdateManager;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MoreStoreActivity extends BaseFragment implements View.OnClickListener {
    /**
     * Balance written by the onResume worker thread before it sends 800. handlerMessage reads it
     * on that message and copies it into StoreInfo.MPrice.
     */
    private double yue;
    private Button balanceBtn, settingBtn, modifypassBtn, serviceagreementBtn, userguideBtn, updateBtn, feedbackBtn, aboutBtn;
    private Button more_quit;

    /**
     * Each sub-screen is created on its first click and reused on later clicks, then passed to
     * MoreStoreFrameLayout.changeFragment.
     */
    private MoreBalance mb;
    private MoreSetting ms;
    private MoreModifyPw modifyPw;
    private MoreServiceAgree sa;
    private MoreUserGuide ug;
    private MoreFeedback feedback;
    private MoreAboutUs about;

    //营业
    private Button storeOpen, storeNoOpen;
    private EditText storeOpenTimeS, storeOpenTimeE, storeOpenMoney;
    private ShowProgerssbar showProgerssbar;
    /**
     * One map reused by every click: onClick clears and refills it. The same instance is handed to
     * StoreBizTime, which keeps the reference rather than a copy.
     */
    private Map<String, String> param;
    /**
     * Result code written by StoreBizTime from HttpClientUtil.parseResult and read by
     * handlerMessage on 801 and 802, where only "200" counts as success.
     */
    private String parseResult;
    private TextView balancetv, updatetv;

    @Override
    protected void handlerMessage(Message msg) {
        // Codes: 800 balance loaded, 801 closed status saved, 802 open status saved, 998 balance
        // request threw, 999 no response stream.
        switch (msg.what) {
            case 800:
                // Concatenating with "" prints the raw double, for example 12.5 as "12.5", without
                // the "￥" prefix that initEvent shows.
                balancetv.setText(yue + "");
                StoreInfo.MPrice = yue;
                break;
            case 801:
                if ("200".equals(parseResult)) {
                    Toast.makeText(getActivity(), "不营业!", Toast.LENGTH_SHORT).show();
                    // Saved as "start-end", the same form setTime splits. For example, "08:00" and
                    // "22:00" are stored as "08:00-22:00".
                    LoginActivity.storeAllInfo.setStatuDate(storeOpenTimeS.getText().toString() + "-" + storeOpenTimeE.getText().toString());
                    LoginActivity.storeAllInfo.setBstatus("0");
                    // The send amount is overwritten only when the field has text. An empty field
                    // keeps the amount stored earlier.
                    if (!(storeOpenMoney.getText() == null || storeOpenMoney.getText().toString().length() == 0)) {
                        LoginActivity.storeAllInfo.setSendMoney(storeOpenMoney.getText().toString());
                    }

                } else {
                    Toast.makeText(getActivity(), "操作失败!", Toast.LENGTH_SHORT).show();
                }
                break;
            case 802:
                if ("200".equals(parseResult)) {
                    Toast.makeText(getActivity(), "营业!", Toast.LENGTH_SHORT).show();
                    LoginActivity.storeAllInfo.setStatuDate(storeOpenTimeS.getText().toString() + "-" + storeOpenTimeE.getText().toString());
                    LoginActivity.storeAllInfo.setBstatus("1");
                    if (!(storeOpenMoney.getText() == null || storeOpenMoney.getText().toString().length() == 0)) {
                        LoginActivity.storeAllInfo.setSendMoney(storeOpenMoney.getText().toString());
                    }

                } else {
                    Toast.makeText(getActivity(), "操作失败!", Toast.LENGTH_SHORT).show();
                }
                break;
            case 998:
                Toast.makeText(getActivity(), "获取余额信息失败，请重试...", Toast.LENGTH_SHORT).show();
                break;
            case 999:
                Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every code, including the balance codes. This closes the dialog shown by the
        // open action whatever message arrives.
        if (showProgerssbar != null) {
            showProgerssbar.cancel();
        }
    }

    @Override
    protected void init() {
        setLayoutRes(R.layout.more_store_activity);
        // The handler and progress dialog are created only on the first init. Later calls keep the
        // existing ones.
        if (handler == null)
            handler = new Myhandler(this);
        if (showProgerssbar == null) {
            showProgerssbar = new ShowProgerssbar(getActivity());
        }
        isFrist = true;
    }

    @Override
    protected void initView(View rootview) {
        // The settings row is hidden, yet initEvent still sets its click listener and onClick
        // still handles it.
        rootview.findViewById(R.id.more_setting).setVisibility(View.GONE);
        balanceBtn = (Button) rootview.findViewById(R.id.more_store_balance);
        settingBtn = (Button) rootview.findViewById(R.id.more_setting);
        modifypassBtn = (Button) rootview.findViewById(R.id.more_modifypass);
        serviceagreementBtn = (Button) rootview.findViewById(R.id.more_serviceagreement);
        userguideBtn = (Button) rootview.findViewById(R.id.more_userguide);
        updateBtn = (Button) rootview.findViewById(R.id.more_update);
        feedbackBtn = (Button) rootview.findViewById(R.id.more_feedback);
        more_quit = (Button) rootview.findViewById(R.id.more_quit);
        aboutBtn = (Button) rootview.findViewById(R.id.more_about);
        balancetv = (TextView) rootview.findViewById(R.id.more_store_balanceTV);
        updatetv = ((TextView) rootview.findViewById(R.id.more_update_tv));

        //营业
        storeNoOpen = (Button) rootview.findViewById(R.id.more_store_no_opening);
        storeOpen = (Button) rootview.findViewById(R.id.more_store_opening);
        storeOpenTimeS = (EditText) rootview.findViewById(R.id.more_store_opening_times);
        storeOpenTimeE = (EditText) rootview.findViewById(R.id.more_store_opening_timee);
        storeOpenMoney = (EditText) rootview.findViewById(R.id.store_open_money);

        // Both time fields share the watcher tw, which moves focus once a full time has been
        // entered.
        storeOpenTimeS.addTextChangedListener(tw);
        storeOpenTimeE.addTextChangedListener(tw);
    }

    TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Five characters is the "HH:mm" form written by showDialog, for example "09:05".
            // Focus then moves from the start field to the end field, and from the end field to
            // the money field.
            if (s.length() == 5) {
                if (storeOpenTimeS.isFocused()) {
                    storeOpenTimeS.clearFocus();
                    storeOpenTimeE.requestFocus();
                } else if (storeOpenTimeE.isFocused()) {
                    storeOpenTimeE.clearFocus();
                    storeOpenMoney.requestFocus();
                } else if (storeOpenMoney.isFocusable()) {
                    storeOpenMoney.clearFocus();
                }
            }
        }
    };

    @Override
    protected void initEvent() {
        // A positive UpdateManager.versionCode is shown as the version. Otherwise the package
        // versionName comes from getVersion.
        if (UpdateManager.versionCode > 0) {
            updatetv.setText("当前版本" + UpdateManager.versionCode);
        } else {
            updatetv.setText(getVersion());
        }
        // Shows the last stored price until the fetch started in onResume posts 800.
        balancetv.setText("￥" + String.valueOf(StoreInfo.MPrice));
        balanceBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);

        modifypassBtn.setOnClickListener(this);
        serviceagreementBtn.setOnClickListener(this);
        userguideBtn.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
        feedbackBtn.setOnClickListener(this);
        aboutBtn.setOnClickListener(this);

        storeNoOpen.setOnClickListener(this);
        more_quit.setOnClickListener(this);
        storeOpen.setOnClickListener(this);
        // Clicking a time field opens the TimePicker dialog through onClick instead of typing.
        storeOpenTimeS.setOnClickListener(this);
        storeOpenTimeE.setOnClickListener(this);

    }

    @Override
    protected void getData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The fields are refilled from storeAllInfo before the balance thread starts, so values
        // edited but not submitted are replaced on each resume.
        setTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The store id StoreInfo.sid is sent as the data parameter. A null stream
                    // sends 999 and returns without parsing.
                    InputStream iss = GetApiData.getData("/AMAPI/SimplePlanCmd.aspx?cmd=MersPrice&data=" + StoreInfo.sid);
                    if (iss == null) {
                        if (handler != null) {
                            handler.sendEmptyMessage(999);
                        }
                        return;
                    }
                    // yue is set before 800 is sent, so the handler reads the new value.
                    // parseBalance already closes the stream, and it is closed again below.
                    yue = parseBalance(iss);
                    if (handler != null) {
                        handler.sendEmptyMessage(800);
                    }
                    iss.close();
                } catch (Exception e) {
                    System.out.println("余额错误：" + e.getMessage());
                    if (handler != null) {
                        handler.sendEmptyMessage(998);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Built on every click, including navigation clicks. For example, "08:00" and "22:00" give
        // "08:00-22:00", and two empty fields give "-".
        String OpenTime = storeOpenTimeS.getText().toString().trim() + "-" + storeOpenTimeE.getText().toString().trim();
        String OpenMoney = storeOpenMoney.getText().toString().trim();
        if (param == null) {
            param = new HashMap<String, String>();
        } else {
            param.clear();
        }
        //营业状态更新
        param.put("id", StoreInfo.uid);
        param.put("field_13", OpenTime);
        param.put("field_14", OpenMoney);
        param.put("field_18", "");
        switch (v.getId()) {
            case R.id.more_setting:
                // The settings screen opens only when MainActivity.bool is 1. Otherwise the click
                // does nothing.
                if (MainActivity.bool == 1) {
                    if (ms == null)
                        ms = new MoreSetting();
                    MoreStoreFrameLayout.changeFragment(ms);
                }
                break;
            case R.id.more_store_balance:
                if (mb == null)
                    mb = new MoreBalance();
                MoreStoreFrameLayout.changeFragment(mb);
                break;
            case R.id.more_modifypass:
                if (modifyPw == null)
                    modifyPw = new MoreModifyPw();
                MoreStoreFrameLayout.changeFragment(modifyPw);
                break;
            case R.id.more_serviceagreement:
                if (sa == null)
                    sa = new MoreServiceAgree();
                MoreStoreFrameLayout.changeFragment(sa);
                break;
            case R.id.more_userguide:
                if (ug == null)
                    ug = new MoreUserGuide();
                MoreStoreFrameLayout.changeFragment(ug);
                break;
            case R.id.more_update:
                // The update check runs only with a network. It uses a new thread that prepares
                // and loops its own Looper, so that thread stays alive after checkUpdate returns.
                // The catch covers only creating and starting the thread, not errors inside run.
                if (GetApiData.isNetworkConnected(getActivity())) {
                    try {
                        UpdateManager.isFirst = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                UpdateManager update = new UpdateManager(getActivity(), getActivity().getString(R.string.url) + "/xml/Version.xml");
                                update.checkUpdate();
                                Looper.loop();
                            }
                        }).start();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "请求超时...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.more_feedback:
                if (feedback == null)
                    feedback = new MoreFeedback();
                MoreStoreFrameLayout.changeFragment(feedback);
                break;
            case R.id.more_quit:
                // Sets MainActivity.isQuit, opens the login screen and finishes the host activity.
                MainActivity.isQuit = true;
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();

                break;
            case R.id.more_about:
                if (about == null)
                    about = new MoreAboutUs();
                MoreStoreFrameLayout.changeFragment(about);
                break;
            case R.id.more_store_opening:
                if (GetApiData.isNetworkConnected(getActivity())) {
                    // Only the open action shows the progress dialog. handlerMessage cancels it,
                    // and so does StoreBizTime once done, also when it sends no message.
                    showProgerssbar.showDialog();
                    setKeyBoardGone();
                    // "1" means open and "0" means closed. StoreBizTime reads this value to choose
                    // between 802 and 801.
                    param.put("field_15", "1");
                    new StoreBizTime(param).start();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.more_store_no_opening:
                if (GetApiData.isNetworkConnected(getActivity())) {
                    setKeyBoardGone();
                    param.put("field_15", "0");
                    new StoreBizTime(param).start();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.more_store_opening_times:
                showDialog(true);
                break;
            case R.id.more_store_opening_timee:
                showDialog(false);
                break;
        }
    }

    //营业提交时间
    private class StoreBizTime extends Thread {

        /**
         * Reference to the fragment's shared param map, read when the request is posted.
         */
        private Map<String, String> param;

        public StoreBizTime(Map<String, String> param) {
            this.param = param;
        }

        @Override
        public void run() {
            super.run();
            InputStream iss = null;
            // A Looper is prepared because isTimeValid and the catch block show Toasts from this worker
            // thread.
            Looper.prepare();
            try {
                // isTimeValid returns true only when both times are filled and contain ":". When it is
                // false, it toasts the reason and no message is sent to the handler.
                if (isTimeValid()) {
                    // Posts the param fields to the merchant update endpoint and reads the
                    // response body.
                    iss = HttpClientUtil.postRequest("/AMAPI/UPMerchant.aspx", param).getContent();
                    if (iss == null) {
                        if (handler != null) {
                            handler.sendEmptyMessage(999);
                        }
                        // This return skips the cancel and loop at the end of run. handlerMessage
                        // still closes the progress dialog on 999.
                        return;
                    }
                    parseResult = HttpClientUtil.parseResult(iss);
                    // A null result sends no message. The progress dialog is still canceled after
                    // the try block.
                    if (parseResult != null) {
                        if (handler != null) {
                            if ("0".equals(param.get("field_15"))) {
                                System.out.println("不营业");
                                if (handler != null) {
                                    handler.sendEmptyMessage(801);
                                }
                            } else {
                                System.out.println("营业");
                                if (handler != null) {
                                    handler.sendEmptyMessage(802);
                                }
                            }
                        }
                    }
                }
                // The stream exists only when the times were valid and a request was made.
                if (iss != null) {
                    iss.close();
                }

            } catch (Exception e) {
                System.out.println("错误22!" + e.getMessage());
                // The dialog is canceled here and again after the catch, so both paths end with it
                // closed.
                showProgerssbar.cancel();
                Toast.makeText(getActivity(), "数据异常，请重试...", Toast.LENGTH_SHORT).show();
            }
            showProgerssbar.cancel();
            // Looper.loop blocks this thread until its looper quits, which lets the toasts queued
            // above be shown. quitLooperLater is called before it.
            quitLooperLater();
            Looper.loop();
        }
    }

    // 判断营业时间是否有为空和格式是否合法
    private boolean isTimeValid() {
        // Checks only for empty text and for a ":" in each time. For example, "08:30" passes,
        // while "0830" shows a toast and returns false.
        String OnTime = storeOpenTimeS.getText().toString().trim();
        String OffTime = storeOpenTimeE.getText().toString().trim();
        boolean valid = false;
        if (OnTime == null || OnTime.length() == 0) {
            Toast.makeText(getActivity(), "请输入营业起始时间!", Toast.LENGTH_SHORT).show();
        } else {
            if (OnTime.contains(":")) {
                if (OffTime == null || OffTime.length() == 0) {
                    Toast.makeText(getActivity(), "请输入营业结束的时间!", Toast.LENGTH_SHORT).show();
                } else {
                    if (OffTime.contains(":")) {
                        valid = true;
                    } else {
                        Toast.makeText(getActivity(), "请输入正确的营业结束时间!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "请输入正确的时间!", Toast.LENGTH_SHORT).show();
            }
        }
        return valid;
    }

    // 余额在 result 节点 msg 属性中 "_" 之后，保留两位小数
    private double parseBalance(InputStream in) {
        // Each "result" tag overwrites the value, so the last one in the document wins. The
        // balance is the part of msg after the first "_". For example, "ok_123.456" gives 123.456,
        // which "#.##" rounds to 123.46. Without "_", indexOf returns -1, so the whole msg is
        // parsed.
        double yue = 0.0d;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(in, "UTF-8");
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("result".equals(pullParser.getName())) {
                            String msg = pullParser.getAttributeValue(null, "msg");
                            yue = Double.parseDouble(msg.substring(msg.indexOf("_") + 1, msg.length()));
                            // Locale.US makes the formatter write "." as the decimal mark, so
                            // Double.parseDouble can read its output in any device locale.
                            DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                            yue = Double.parseDouble(df.format(yue));
                        }
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();
            }
            in.close();
            return yue;
        } catch (XmlPullParserException e) {
            System.out.println("解析xml错误!");
        } catch (IOException e) {
            System.out.println("读取xml错误!");
        }
        // Parser and read errors give 0.0. onResume then sends 800, so the screen shows 0.0 as if
        // it were the real balance.
        return 0.0d;
    }

    /***
     * 得到当前版本号
     */
    public String getVersion() {
        // Returns the package versionName with a label, or a failure label when the lookup throws.
        // initEvent uses it only when UpdateManager.versionCode is not positive.
        String verName = "";
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            verName = info.versionName;
            return "当前版本号 " + verName;
        } catch (Exception e) {
            e.printStackTrace();
            return "获取版本号失败";
        }
    }

    public void showDialog(final boolean isStartTime) {
        // isStartTime selects the field: true edits the start time and false edits the end time.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_dialog);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_time, null);
        final TimePicker time_tp = (TimePicker) view.findViewById(R.id.time_tp);
        Button determine = (Button) view.findViewById(R.id.determine);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        // Default picker time of 0:00. The catch below also resets to it when either part fails to
        // parse.
        int timeH = 0;
        int timeM = 0;
        try {
        if (isStartTime) {
            if (storeOpenTimeS.getText() != null) {
                if (storeOpenTimeS.getText().toString().length() != 0) {
                    // The hour is the text before the last ":" and the minute is the text after
                    // it, e.g. "08:30" gives 8 and 30. Empty text, or text that is not such a
                    // time (no ":" or not digits), leaves the picker at 0:00.
                    timeH = Integer.parseInt(storeOpenTimeS.getText().toString().substring(0, storeOpenTimeS.getText().toString().lastIndexOf(":")));
                }
            }

            if (storeOpenTimeS.getText() != null) {
                if (storeOpenTimeS.getText().toString().length() != 0) {
                    // The minute is the text after the last ":". For example, "12:5" gives 5.
                    timeM = Integer.parseInt(storeOpenTimeS.getText().toString()
                            .substring(storeOpenTimeS.getText().toString().lastIndexOf(":") + 1, storeOpenTimeS.getText().toString().length()));
                }
            }
        } else {
            if (storeOpenTimeE.getText() != null) {
                if (storeOpenTimeE.getText().toString().length() != 0) {
                    timeH = Integer.parseInt(storeOpenTimeE.getText().toString().substring(0, storeOpenTimeE.getText().toString().lastIndexOf(":")));
                }
            }

            if (storeOpenTimeE.getText() != null) {
                if (storeOpenTimeE.getText().toString().length() != 0) {
                    timeM = Integer.parseInt(storeOpenTimeE.getText().toString()
                            .substring(storeOpenTimeE.getText().toString().lastIndexOf(":") + 1, storeOpenTimeE.getText().toString().length()));
                }
            }
        }
        } catch (Exception e) {
            timeH = 0;
            timeM = 0;
        }

        // The 24-hour view keeps hours 0 to 23, which matches the "HH:mm" text written back to the
        // field.
        time_tp.setIs24HourView(true);
        time_tp.setCurrentHour(timeH);
        time_tp.setCurrentMinute(timeM);
        determine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each part is zero-padded to two digits. For example, hour 9 and minute 5 give
                // "09:05", whose five characters make tw move focus.
                String time = ((time_tp.getCurrentHour() < 10) ? ("0" + time_tp.getCurrentHour().toString()) : time_tp.getCurrentHour()
                        .toString())
                        + ":"
                        + ((time_tp.getCurrentMinute() < 10) ? ("0" + time_tp.getCurrentMinute().toString()) : time_tp
                        .getCurrentMinute().toString());

                // Setting the text fires tw on that field, which moves focus to the next input.
                if (isStartTime) {
                    storeOpenTimeS.setText(time);
                } else {
                    storeOpenTimeE.setText(time);
                }

                dialog.cancel();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setContentView(view);
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.getAttributes();
        window.setGravity(Gravity.CENTER);
        dialog.show();
    }

    private void setKeyBoardGone() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the money field's window token before the request thread
        // starts.
        imm.hideSoftInputFromWindow(storeOpenMoney.getWindowToken(), 0);
    }

    // 打开此页重新设置时间
    private void setTime() {
        // The send amount is refilled from storeAllInfo on every resume.
        storeOpenMoney.setText(LoginActivity.storeAllInfo.getSendMoney());
        // statuDate is stored as "start-end" and split on "-". Index 0 fills the start field and
        // index 1 fills the end field; a date with nothing after its last "-" fills neither.
        if (LoginActivity.storeAllInfo.getStatuDate().contains("-")) {
            if (LoginActivity.storeAllInfo.getStatuDate().length() > LoginActivity.storeAllInfo.getStatuDate().lastIndexOf("-") + 1) {
                // For example, "08:00-22:00" splits into "08:00" for the start field and "22:00"
                // for the end field.
                storeOpenTimeS.setText((LoginActivity.storeAllInfo.getStatuDate().contains("-") ? LoginActivity.storeAllInfo.getStatuDate()
                        .split("-")[0] : "00:00"));
                storeOpenTimeE.setText((LoginActivity.storeAllInfo.getStatuDate().contains("-") ? LoginActivity.storeAllInfo.getStatuDate()
                        .split("-")[1] : "00:00"));
            }
        }
    }


}
