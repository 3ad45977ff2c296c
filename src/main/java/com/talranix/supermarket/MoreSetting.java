/*
 * Lets the user view and edit personal details and save them to the server. initEvent fills the
 * fields from the static UserInfo values and wires the back and save buttons. onResume sets the
 * gender radio buttons from UserInfo.sexid and runs the cached mode and login check. Saving runs a
 * POST on a new thread with its own Looper; that thread stores the reply in parseResult and sends
 * message 800, or 999 when no response stream arrives. handlerMessage then reports the outcome on
 * the handler's thread.
 */
package com.talranix.supermarket;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MoreSetting extends BaseFragment implements View.OnClickListener {

    private ImageView back;
    private TextView more_personnum, more_personcount, tjm_tv;
    private EditText more_personname, more_personbirth, more_personidcard,
            more_personemail;
    private RadioButton more_personmale, more_personfemale;
    private Button personinfo_save;

    /**
     * Written by the save thread before it sends message 800 and read in handlerMessage; only the
     * value "200" counts as success.
     */
    private String parseResult;

    private ShowProgerssbar showProgerssbar;

    @Override
    protected void init() {
        setLayoutRes(R.layout.more_personinfo);
        if (handler == null) {
            handler = new Myhandler(this);
        }
        if (showProgerssbar == null) {
            showProgerssbar = new ShowProgerssbar(getActivity());
        }
    }

    @Override
    protected void initView(View rootview) {
        back = (ImageView) rootview.findViewById(R.id.personinfo_back);
        more_personnum = (TextView) rootview.findViewById(R.id.more_personnum);
        more_personcount = (TextView) rootview
                .findViewById(R.id.more_personcount);
        more_personname = (EditText) rootview.findViewById(R.id.more_personname);
        more_personmale = (RadioButton) rootview
                .findViewById(R.id.more_personmale);
        more_personfemale = (RadioButton) rootview
                .findViewById(R.id.more_personfemale);
        more_personbirth = (EditText) rootview
                .findViewById(R.id.more_personbirth);
        more_personidcard = (EditText) rootview
                .findViewById(R.id.more_personidcard);
        more_personemail = (EditText) rootview
                .findViewById(R.id.more_personemail);
        personinfo_save = (Button) rootview.findViewById(R.id.personinfo_save);
        tjm_tv = (TextView) rootview.findViewById(R.id.tjm_tv);
    }

    @Override
    protected void initEvent() {
        // All values come from the static UserInfo; tjm_tv shows the same userid as
        // more_personnum.
        more_personnum.setText(UserInfo.userid);
        more_personcount.setText(UserInfo.mobile);
        more_personname.setText(UserInfo.nickname);
        more_personbirth.setText(UserInfo.birthday);
        more_personidcard.setText("370191212101212145");
        more_personemail.setText(UserInfo.email);
        tjm_tv.setText(UserInfo.userid);

        back.setOnClickListener(this);
        personinfo_save.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    public void onResume() {
        // sexid 2 checks the male button, and any other value, including 0, checks female; the
        // save step uses the same mapping, sending field_6 as "2" for male and "1" otherwise.
        if (UserInfo.sexid == 2) {
            more_personmale.setChecked(true);
            more_personfemale.setChecked(false);
        } else {
            more_personfemale.setChecked(true);
            more_personmale.setChecked(false);
        }
        File file = new File(getActivity().getCacheDir() + "/bool.b");
        // The check dialog opens when the mode stored in cache/bool.b differs from
        // MainActivity.bool, or when both are 1 and UserInfo.token is null.
        if (MainActivity.bool != Checking.getString(file)) {
            //直接显示
            Checking.showDialog(getActivity());
        } else if (Checking.getString(file) == 1
                && Checking.getString(file) == MainActivity.bool
                && UserInfo.token == null) {
            Checking.showDialog(getActivity());
        }
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	// Hides the keyboard before the fragment leaves the screen, so it does not stay open over
    	// the next one.
    	setKeyBoardGone();
    	super.onPause();
    }


    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            // The save thread sends 800 only when parseResult is non-null; "200" shows the success
            // toast and hides the keyboard, and any other value, such as "500", shows the failure
            // toast.
            case 800:
                if ("200".equals(parseResult)) {
                    Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT)
                            .show();
                     setKeyBoardGone();
                } else {
                    Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            // Sent by the save thread when the response stream is null.
            case 999:
                Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personinfo_back:
                // MainActivity.bool picks which container's back stack is popped, and the matching
                // fragmentList loses its last entry so both stay aligned.
                if (MainActivity.bool == 1) {
                    MoreFrameLayout.fm.popBackStack();
                    MoreFrameLayout.fragmentList.remove(MoreFrameLayout.fragmentList.size()-1);
                } else if (MainActivity.bool == 2) {
                    MoreStoreFrameLayout.fm.popBackStack();
                    MoreStoreFrameLayout.fragmentList.remove(MoreStoreFrameLayout.fragmentList.size()-1);
                } else if (MainActivity.bool == 3) {
                    MoreDeliveryFrameLayout.fm.popBackStack();
                    MoreDeliveryFrameLayout.fragmentList.remove(MoreDeliveryFrameLayout.fragmentList.size()-1);
                }
                break;

            case R.id.personinfo_save:
                // The network check comes first; when offline, the network_error toast is shown
                // and no thread starts.
                if (GetApiData.isNetworkConnected(getActivity())) {
                    // The request is sent only in mode 1; in modes 2 and 3 tapping save does
                    // nothing.
                    if (MainActivity.bool == 1) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Looper.prepare gives this worker thread a message queue, which
                                // the ShowProgerssbar and the error toasts created on it need;
                                // Looper.loop at the end runs that queue.
                                Looper.prepare();
                                ShowProgerssbar sp = new ShowProgerssbar(
                                        getActivity());
                                sp.showDialog();
                                try {
                                    // Sends token, name (field_12), addrsid (field_17), gender
                                    // (field_6), birthday (field_10) and email (field_15); the
                                    // id-card field is not included.
                                    Map<String, String> param = new HashMap<String, String>();
                                    param.put("token", UserInfo.token);
                                    param.put("field_12", more_personname
                                            .getText().toString());
                                    param.put("field_17", UserInfo.addrsid);
                                    if (more_personmale.isChecked()) {
                                        param.put("field_6", "2");
                                    } else {
                                        param.put("field_6", "1");
                                    }
                                    param.put("field_10", more_personbirth
                                            .getText().toString());
                                    param.put("field_15", more_personemail
                                            .getText().toString());
                                    InputStream inputstream = HttpClientUtil
                                            .postRequest(
                                                    "/CAPool/UpdClienter.aspx",
                                                    param).getContent();
                                    // With no stream, message 999 is sent, the dialog is closed
                                    // and the thread returns before Looper.loop is reached.
                                    if (inputstream == null) {
                                        if (handler != null) {
                                            handler.sendEmptyMessage(999);
                                        }
                                        sp.cancel();
                                        return;
                                    }
                                    // Assigned on this worker thread; handlerMessage reads it only
                                    // after message 800 arrives.
                                    parseResult = HttpClientUtil
                                            .parseResult(inputstream);
                                    System.out.println(parseResult + "");
                                    // A null result sends no message, so the user sees only the
                                    // dialog closing.
                                    if (parseResult != null) {
                                        if (handler != null) {
                                            handler.sendEmptyMessage(800);
                                        }
                                    }

                                } catch (IllegalStateException e) {
                                    System.out.println("不合法的：" + e.getMessage());
                                    // This toast is made on the worker thread, which works because
                                    // the thread prepared a Looper; it appears once Looper.loop
                                    // runs below.
                                    Toast.makeText(getActivity(), "数据异常，请重试...",
                                            Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    System.out.println("流异常：" + e.getMessage());
                                    Toast.makeText(getActivity(), "数据异常，请重试...",
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    System.out.println("异常：" + e.getMessage());
                                    Toast.makeText(getActivity(), "数据异常，请重试...",
                                            Toast.LENGTH_SHORT).show();
                                }
                                // Every path that does not return early reaches this point: the
                                // dialog is closed, quitLooperLater is called, and then
                                // Looper.loop blocks to run the queued work, such as a pending
                                // toast.
                                sp.cancel();
                                quitLooperLater();
                                Looper.loop();
                            }
                        }).start();
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.network_error),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }

    }

    // 收起键盘
    private void setKeyBoardGone() {
        // Hides the keyboard using the window token of each of the three editable fields that are
        // sent on save; the id-card field is not covered.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(more_personname.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(more_personbirth.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(more_personemail.getWindowToken(), 0);
    }
}
