/*
 * Builds the whole live screen in code from the channelId, title and avatarUrl intent extras, with
 * no layout file: option rows, the PolyvRTMPView preview, a status line with the start button,
 * then the chat list and input bar. The first press hands the chosen definition and orientation to
 * the view. Its prepared callback then begins the live, and once the view is prepared a press goes
 * straight to beginLive. Every view and chat callback goes through showStatus, showLiveEnded or
 * addMessage, which post to the UI thread. The chat manager logs into the channel's room at the
 * end of onCreate and is disconnected in onDestroy.
 */
package com.easefun.polyvrtmp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.easefun.polyvsdk.rtmp.chat.PolyvChatManager;
import com.easefun.polyvsdk.rtmp.chat.PolyvChatMessage;
import com.easefun.polyvsdk.rtmp.core.video.PolyvRTMPDefinition;
import com.easefun.polyvsdk.rtmp.core.video.PolyvRTMPErrorReason;
import com.easefun.polyvsdk.rtmp.core.video.PolyvRTMPOrientation;
import com.easefun.polyvsdk.rtmp.core.video.PolyvRTMPView;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnCallbackSessionIdListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnDisconnectionListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnErrorListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnLivingStartSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnPreparedListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnPublishFailListener;

/**
 * 登录后打开的直播设置页：选择清晰度与方向后开始直播，下方为频道聊天
 */
public class PolyvSettingActivity extends Activity {
    private PolyvRTMPView rtmpView;
    private PolyvChatManager chatManager;
    private ArrayAdapter<String> messageAdapter;
    private TextView statusView;
    private Button startButton;
    /**
     * Set once by the prepared callback and never cleared, so every later press skips
     * setConfiguration and begins the live with the camera setup already made.
     */
    private boolean prepared;
    /**
     * Used as the live channel and, in the chat login, as both the user id and the room id.
     */
    private String channelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as null; title also becomes the activity title and the chat
        // nickname.
        channelId = getIntent().getStringExtra("channelId");
        String title = getIntent().getStringExtra("title");
        String avatarUrl = getIntent().getStringExtra("avatarUrl");
        setTitle(title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        root.addView(titleView);

        // Labels and values pair by index; checkedIndex 1 preselects 高清 here and 竖屏 below, so
        // checkedValue always has a checked button to read.
        final RadioGroup definitionGroup = radioGroup(new String[]{"流畅", "高清", "超清"},
                new int[]{PolyvRTMPDefinition.LIU_CHANGE, PolyvRTMPDefinition.GAO_QING, PolyvRTMPDefinition.CHAO_QING}, 1);
        final RadioGroup orientationGroup = radioGroup(new String[]{"横屏", "竖屏"},
                new int[]{PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE, PolyvRTMPOrientation.SCREEN_ORIENTATION_PORTRAIT}, 1);
        root.addView(definitionGroup);
        root.addView(orientationGroup);

        rtmpView = new PolyvRTMPView(this);
        // Height 0 with weight 1 means the preview and the message list share the space left by
        // the other rows equally.
        root.addView(rtmpView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Reached after setConfiguration from the start button; beginning the live here lets one
        // press both open the camera and start publishing.
        rtmpView.setOnPreparedListener(new IPolyvRTMPOnPreparedListener() {
            @Override
            public void onPrepared() {
                prepared = true;
                showStatus("摄像头已就绪，正在连接");
                rtmpView.beginLive(channelId);
            }
        });
        // Error, disconnection and publish failure all end through showLiveEnded, the only path
        // that re-enables the start button.
        rtmpView.setOnErrorListener(new IPolyvRTMPOnErrorListener() {
            @Override
            public void onError(PolyvRTMPErrorReason errorReason) {
                showLiveEnded("直播出错：" + errorReason.getType());
            }
        });
        rtmpView.setOnLivingStartSuccessListener(new IPolyvRTMPOnLivingStartSuccessListener() {
            @Override
            public void onSuccess() {
                showStatus("直播已开始");
            }
        });
        // Both outcomes only change the status text and leave the start button disabled.
        rtmpView.setOnCallbackSessionIdListener(new IPolyvRTMPOnCallbackSessionIdListener() {
            @Override
            public void onSuccess(String sessionId) {
                showStatus("直播已开始，场次：" + sessionId);
            }

            @Override
            public void onFailure() {
                showStatus("直播已开始，未获取到场次");
            }
        });
        rtmpView.setOnDisconnectionListener(new IPolyvRTMPOnDisconnectionListener() {
            @Override
            public void onDisconnection() {
                showLiveEnded("直播已断开");
            }
        });
        rtmpView.setOnPublishFailListener(new IPolyvRTMPOnPublishFailListener() {
            @Override
            public void onPublishFail() {
                showLiveEnded("推流失败");
            }
        });

        statusView = new TextView(this);
        statusView.setHint("直播状态");
        root.addView(statusView);
        startButton = new Button(this);
        startButton.setText("开始直播");
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second press cannot start another configure or beginLive
                // while one is pending; only showLiveEnded turns it back on.
                startButton.setEnabled(false);
                if (prepared) {
                    showStatus("正在连接");
                    rtmpView.beginLive(channelId);
                } else {
                    showStatus("正在打开摄像头");
                    // The radio choices are read only on this branch, so after the first prepare,
                    // changing them has no effect on later lives.
                    rtmpView.setConfiguration(checkedValue(definitionGroup), checkedValue(orientationGroup));
                }
            }
        });
        root.addView(startButton);

        messageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView messageList = new ListView(this);
        messageList.setAdapter(messageAdapter);
        root.addView(messageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout inputBar = new LinearLayout(this);
        final EditText input = new EditText(this);
        inputBar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(this);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Whitespace-only input is dropped, but non-blank text is sent untrimmed.
                if (text.trim().isEmpty()) {
                    return;
                }
                // The line is echoed and the input cleared only when sendChatMsg returns true; on
                // false the text stays in the box for another try.
                if (chatManager.sendChatMsg(new PolyvChatMessage(text))) {
                    messageAdapter.add("我：" + text);
                    input.setText("");
                } else {
                    Toast.makeText(PolyvSettingActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        inputBar.addView(sendButton);
        root.addView(inputBar);
        setContentView(root);

        // Created after the views; the send handler can only run after onCreate has returned, and
        // by then chatManager is set.
        chatManager = new PolyvChatManager();
        chatManager.setOnChatManagerListener(new PolyvChatManager.ChatManagerListener() {
            @Override
            public void connectStatus(PolyvChatManager.ConnectStatus connectStatus) {
                addMessage("聊天室：" + connectStatus.getDescribe());
            }

            @Override
            public void receiveChatMessage(PolyvChatMessage chatMessage) {
                // The first entry of values is the message text; a null or empty array gives "".
                String text = chatMessage.getValues() != null && chatMessage.getValues().length > 0 ? chatMessage.getValues()[0] : "";
                // A notice shows its event plus the sender's nick, or the text when the notice has
                // no nick.
                if (chatMessage.getChatType() == PolyvChatMessage.CHATTYPE_RECEIVE_NOTICE) {
                    addMessage("通知 " + chatMessage.getEvent() + "：" + (chatMessage.getNick() == null ? text : chatMessage.getNick()));
                } else {
                    addMessage(chatMessage.getNick() + "：" + text);
                }
            }
        });
        // The channel id serves as both user id and room id, and the title serves as the nickname.
        chatManager.login(channelId, channelId, title, avatarUrl);
    }

    /**
     * Builds a horizontal group with one RadioButton per label and tags each with the value at the
     * same index, so checkedValue can read it back.
     */
    private RadioGroup radioGroup(String[] labels, int[] values, int checkedIndex) {
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setText(labels[i]);
            button.setTag(values[i]);
            group.addView(button);
            if (i == checkedIndex) {
                // Must follow addView: RadioGroup gives an id to a child added without one, and
                // before that getId() would not identify the button.
                group.check(button.getId());
            }
        }
        return group;
    }

    private static int checkedValue(RadioGroup group) {
        // Requires a checked button, which radioGroup ensures when checkedIndex is in range; the
        // Integer tag set there unboxes to the definition or orientation constant.
        return (Integer) group.findViewById(group.getCheckedRadioButtonId()).getTag();
    }

    /**
     * SDK and chat callbacks may arrive off the main thread, so every view update goes through
     * runOnUiThread, which runs at once when already on that thread.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status);
            }
        });
    }

    /** The live ended, failed or erred: the status, and 开始直播 may be pressed again. */
    private void showLiveEnded(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status);
                // Re-enabling here lets the next press go straight to beginLive, since prepared
                // stays true.
                startButton.setEnabled(true);
            }
        });
    }

    private void addMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ArrayAdapter.add notifies the ListView, so each new line appears at the end of
                // the list.
                messageAdapter.add(message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the publishing view before leaving the chat room, then lets Activity do its own
        // teardown.
        rtmpView.destroy();
        chatManager.disconnect();
        super.onDestroy();
    }
}
