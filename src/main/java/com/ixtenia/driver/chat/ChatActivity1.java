/*
 * Runs a single chat conversation screen. Recive loads the message history from the server,
 * ChatAdapter shows it in a list, Send posts text or a recorded voice file, and a broadcast
 * receiver adds live incoming messages while the screen is in the foreground. The static entry
 * flags and the intent extras decide the title and how the first load happens. The send button
 * also works as a press-and-hold mic when the text field is empty: releasing it offers OK/Cancel,
 * and OK uploads the recording. The static reciverIds is reassigned from the intent, from Send
 * replies and from the NearDriversActivity result, and is the conversation key every request uses.
 */
package com.ixtenia.driver.chat;

import com.ixtenia.driver.utils.Data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenor.cabstartup.driverd.App;
import com.obvenor.cabstartup.driverd.R;
import com.ixtenia.driver.utils.Dialogs;
import com.ixtenia.driver.widgets.FontButton;
import com.ixtenia.driver.widgets.FontTextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity1 extends Activity implements MediaPlayer.OnPreparedListener {

    /**
     * Conversation or receiver id string passed as the first argument to both Recive and Send. It
     * is static and public, so other code reads the latest value.
     */
    public static String reciverIds = null;
    /**
     * True between onResume and onPause, and mirrored into the shared preference key
     * "isChatRunning".
     */
    public static boolean isChatRunning = false;
    /**
     * Entry-mode flag read in onCreate for the title and in initViews for the load path, which
     * resets it to false after use.
     */
    public static boolean isFromInbox = false;
    /**
     * Entry-mode flag consumed and reset in initViews, like isFromInbox.
     */
    public static boolean isFromMap = false;
    public static boolean isFromHistory = false;
    /**
     * Only read in onCreate, where it lets the "sender" extra become the title.
     */
    public static boolean isFromCalling = false;
    public static boolean isFromGroup = false;
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private ListView messagesContainer;
    private EditText messageEditText;
    private Button sendButton;
    private FrameLayout btnGroup, btnInbox;
    private SharedPreferences.Editor _ed;
    private SharedPreferences _sp;
    private ChatAdapter adapter;
    private FontButton cancel, oK;
    private RelativeLayout voiceDialog;
    private Chronometer counter;
    /**
     * Path of the latest recording. getFilename sets it, and the OK button both uploads it and
     * shows it as the local voice message.
     */
    private String filePath;
    private boolean isRecording = false;
    private MediaRecorder recorder = null;
    /**
     * Index into output_formats and file_exts, so the container format and the file extension
     * always match. 0 selects MPEG_4 with ".mp4".
     */
    private int currentFormat = 0;
    private TextView txtMessageVoice;
    private MediaPlayer mPlayer;
    /**
     * Toggles on each tap of a voice item: false starts playback, true stops the current player.
     */
    private boolean isMsgPlaying = false;
    @SuppressLint("InlinedApi")
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP,};
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP,};
    private Dialogs _pDialogue;
    private ChatServiceReceiver chatReceiver;
    private FontTextView title, voiceCounter;
    /**
     * Whether the tapped voice row is TYPE_GREEN, passed to setPlayIcon so the play and stop icons
     * use that row's style.
     */
    private boolean isGreen = false;
    private boolean groupAdd = false;
    /**
     * Backing list shared with the adapter. Every change is followed by notifyDataSetChanged so
     * the ListView stays in step.
     */
    private ArrayList<ChatMessage> chatMessagesList = new ArrayList<ChatMessage>();
    /**
     * Switches the send button between the mic icon (empty field) and the "send" label. The touch
     * listener uses the same emptiness test to choose between recording and sending.
     */
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (s.length() == 0) {

                showMic();
            } else {
                showSendText();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Convenience launcher. The bundle carries extras read later, such as "RECIVER_IDS", "name",
     * "sender", "message" and "time".
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, ChatActivity1.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat1);
        isChatRunning = true;

        title = (FontTextView) findViewById(R.id.heading);

        // The inbox path titles the screen with a non-empty "name" extra. Otherwise the calling
        // path falls back to the "sender" extra.
        if (isFromInbox && getIntent() != null && (getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null && !getIntent().getExtras().getString("name").isEmpty())) {

            title.setText(getIntent().getExtras().getString("name"));
        } else if (isFromCalling && getIntent() != null && getIntent().getExtras().getString("sender") != null) {

            title.setText(getIntent().getExtras().getString("sender"));
        }

        initViews();

        _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        _ed = _sp.edit();
        // The edit is only written to storage when onPause or onResume calls commit.
        _ed.putBoolean("isChatRunning", true);

        ImageView tvBack = (ImageView) findViewById(R.id.back);

        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Each resume creates a new receiver instance,
        // so the two calls must stay balanced.
        unregisterReceiver(chatReceiver);
        isChatRunning = false;
        _ed.putBoolean("isChatRunning", false);
        _ed.commit();
    }

    @Override
    protected void onResume() {
        isChatRunning = true;
        // Re-reads the id from the intent, which Send.onPostExecute and onActivityResult update
        // with putExtra, so the latest id survives a pause and resume.
        reciverIds = getIntent().getStringExtra("RECIVER_IDS");
        _ed.putBoolean("isChatRunning", true);
        _ed.commit();

        // The action string must match the one used by the sender of the broadcast, or no live
        // messages arrive.
        IntentFilter chatFilter = new IntentFilter("com.ixtenia.driverd.GCMIntentService.action.CHAT_UPDATE");
        chatReceiver = new ChatServiceReceiver();
        registerReceiver(chatReceiver, chatFilter);
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // While the voice overlay is showing, back closes it instead of leaving. Visible OK/Cancel
        // means a recording was taken, so the recorder is released first; stopRecording only
        // releases when no recording is active.
        if (voiceDialog.getVisibility() == View.VISIBLE) {
            if (cancel.getVisibility() == View.VISIBLE) {

                try {
                    stopRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            dismissVoiceDialog();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Turns a chat-update broadcast into an incoming message at the end of the list. The "time"
     * extra is split on spaces: the first token becomes the date and the rest the time, so "day
     * 10:15 AM" gives date "day" and time " 10:15 AM" (leading space).
     */
    public class ChatServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String sender = intent.getStringExtra("sender");
            String message = intent.getStringExtra("message");
            String time = intent.getStringExtra("time");
            String type = intent.getStringExtra("message_type");
            String img = intent.getStringExtra("sender_img");

            // Any failure here, such as a missing "time" extra, is swallowed and the message is
            // not added.
            try {

                String date = "";
                String[] tokens = time.split(" ");
                time = "";
                for (int x = 0; x < tokens.length; x++) {
                    if (x == 0) {
                        date = tokens[x];
                    } else {
                        time += " " + tokens[x];
                    }
                }

                chatMessagesList.add(new ChatMessage(sender, message, type, time, true, img, date));
                adapter.notifyDataSetChanged();
                scrollDown();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Called once prepareAsync finishes. Playback starts only here, and the row icon is set to
     * playing again.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        player.start();
        adapter.setPlayIcon(txtMessageVoice, true, isGreen);
    }

    private void initViews() {

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messageEditText = (EditText) findViewById(R.id.messageEdit);
        sendButton = (Button) findViewById(R.id.chatSendButton);

        TextView meLabel = (TextView) findViewById(R.id.meLabel);
        TextView companionLabel = (TextView) findViewById(R.id.companionLabel);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);

        btnGroup = (FrameLayout) findViewById(R.id.group);
        btnInbox = (FrameLayout) findViewById(R.id.inbox);
        // Empties the list before the adapter is built so a recreated activity starts from
        // nothing.
        chatMessagesList.clear();
        adapter = new ChatAdapter(ChatActivity1.this, chatMessagesList);
        messagesContainer.setAdapter(adapter);

        oK = (FontButton) findViewById(R.id.ok);
        cancel = (FontButton) findViewById(R.id.cancel);

        // Must be read before any Recive task below is started with it.
        reciverIds = getIntent().getStringExtra("RECIVER_IDS");

        voiceDialog = (RelativeLayout) findViewById(R.id.main_audio);

        voiceCounter = (FontTextView) findViewById(R.id.voice_dialog_counter);
        counter = (Chronometer) findViewById(R.id.chronometer);

        container.removeView(meLabel);
        container.removeView(companionLabel);

        _pDialogue = new Dialogs(ChatActivity1.this);

        // Three load paths. Inbox and map only fetch history. The default path also shows the
        // single message carried in the intent through loadMessage. Recive.onPostExecute clears
        // and refills the list, so that message is replaced once history parses.
        if (isFromInbox) {

            // Reset so a later launch does not take the inbox path again.
            isFromInbox = false;

            new Recive().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reciverIds);
        } else if (isFromMap) {

            isFromMap = false;
            chatMessagesList.clear();

            new Recive().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reciverIds);
            adapter.notifyDataSetChanged();
            scrollDown();

        } else {

            new Recive().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reciverIds);
            loadMessage();
            adapter.notifyDataSetChanged();
            scrollDown();

        }

        // Only "voice" rows react. The first tap streams that row's message, and any later tap on
        // a voice row stops the current playback instead of starting a new one.
        adapter.setListener(new ChatAdapter.OnItemClickListener() {

            @Override
            public void onClickItem(View view, int position) {

                if (chatMessagesList.get(position).getType().equals("voice")) {

                    // Recorded per tap so the icon style follows the row that was tapped.
                    isGreen = (adapter.getItemViewType(position) == ChatAdapter.TYPE_GREEN) ? true : false;

                    if (!isMsgPlaying) {
                        isMsgPlaying = true;
                        txtMessageVoice = (TextView) view;
                        adapter.setPlayIcon(txtMessageVoice, true, isGreen);
                        mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        try {
                            // For voice items the message field holds the audio location: a server
                            // value for fetched items, or the local filePath for a voice message
                            // just sent.
                            String url = chatMessagesList.get(position).getMessage();
                            mPlayer.setDataSource(url);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            mPlayer.setOnPreparedListener(ChatActivity1.this);
                            // Asynchronous preparation. Playback begins in onPrepared, and
                            // completion releases the player through onCompletionListener.
                            mPlayer.prepareAsync();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        mPlayer.setOnCompletionListener(onCompletionListener);
                    } else {
                        // Second tap: stop and release, then clear the flag so the next tap starts
                        // fresh.
                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                            isMsgPlaying = false;
                            adapter.setPlayIcon(txtMessageVoice, false, isGreen);
                        }
                    }

                }

            }
        });

        messageEditText.addTextChangedListener(watcher);

        // Clears the field first, which through the watcher switches the button back to the mic.
        // It then starts Send and appends a local copy with the user's own name and image without
        // waiting for the server reply.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String lastMsg = messageEditText.getText().toString();
                if (!TextUtils.isEmpty(lastMsg)) {

                    messageEditText.setText("");

                    new Send().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reciverIds, lastMsg, "text");
                    String time = getTimeText();
                    String date = getDateText();

                    chatMessagesList.add(new ChatMessage(((App) getApplication()).getmName(), lastMsg, "text", time, false, ((App) getApplication()).getmImage(), date));
                    adapter.notifyDataSetChanged();
                    scrollDown();
                }

            }
        });

        // The listener returns true, consuming every touch, so the click handler only runs through
        // the explicit performClick on ACTION_UP.
        sendButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Press with an empty field opens the overlay and starts recording.
                        // Failures are logged and leave isRecording false.
                        if (messageEditText.getText().length() == 0) {

                            try {
                                showVoiceDialog();
                                startRecording();

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                        break;
                    case android.view.MotionEvent.ACTION_UP:

                        if (messageEditText.getText().length() != 0) {
                            v.performClick();
                        } else {
                            // isRecording is true only if recorder.start succeeded. In that case
                            // OK/Cancel are offered; otherwise the overlay just closes. Either way
                            // stopRecording then finishes or releases the recorder.
                            if (isRecording) {
                                visibleDialogButtons();
                            } else {
                                dismissVoiceDialog();
                            }
                            try {

                                stopRecording();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        btnInbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With the "Chat_history" preference set, finishing returns to the previous screen
                // instead of stacking a new ChatInbox.
                if (_sp.getBoolean("Chat_history", false)) {

                    finish();
                } else {
                    Intent i = new Intent(ChatActivity1.this, ChatInbox.class);
                    startActivity(i);
                }
            }
        });

        btnGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Request code 1. onActivityResult acts on any RESULT_OK without checking this
                // code.
                startActivityForResult(new Intent(ChatActivity1.this, NearDriversActivity.class), 1);
            }
        });

    }

    /**
     * Shows the one message carried by the intent extras and titles the screen with its sender. It
     * uses the same date/time split as the receiver. Without a "time" extra the split throws, and
     * the catch leaves the list unchanged.
     */
    private void loadMessage() {
        try {
            String sender = getIntent().getStringExtra("sender");
            String message = getIntent().getStringExtra("message");
            String time = getIntent().getStringExtra("time");
            String type = getIntent().getStringExtra("message_type");
            String img = getIntent().getStringExtra("sender_img");

            title.setText(sender);
            String date = "";
            String[] tokens = time.split(" ");
            time = "";
            for (int x = 0; x < tokens.length; x++) {
                if (x == 0) {
                    date = tokens[x];
                } else {
                    time += " " + tokens[x];
                }
            }

            // time is never null at this point because it was reassigned to "" above. The check
            // matters for the other three extras.
            if (sender != null && message != null && time != null && type != null) {
                chatMessagesList.add(new ChatMessage(sender, message, type, time, true, img, date));
            }

            adapter.notifyDataSetChanged();
            scrollDown();
        } catch (Exception e) {
        }

    }

    private void showMic() {

        sendButton.setText("");
        sendButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_mic_send_bar), null, null);
    }

    private void showSendText() {

        sendButton.setText(getString(R.string.send));
        sendButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Finishes an active recording, stopping the chronometer and the recorder. Otherwise it only
     * releases a recorder that was created but never started. Either way recorder ends null and
     * isRecording false. recorder.stop can throw, so callers wrap this call.
     */
    private void stopRecording() throws IllegalStateException {
        if (isRecording) {
            counter.stop();
            recorder.stop();
            recorder.release();
            recorder = null;
            isRecording = false;
        } else {
            if (null != recorder) {
                recorder.release();
            }
            recorder = null;
            isRecording = false;
        }
    }

    /**
     * Runs when a voice message ends. It releases the player and resets the icon and flag,
     * matching the manual stop branch in the item click listener.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {

            if (mPlayer != null) {

                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                isMsgPlaying = false;
                adapter.setPlayIcon(txtMessageVoice, false, isGreen);
            }
        }
    };

    /**
     * Buttons stay hidden while recording is in progress. They appear only after release, through
     * visibleDialogButtons.
     */
    private void showVoiceDialog() {
        oK.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        voiceDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Reassigns both click listeners on each call. OK uploads filePath as a "voice" message and
     * appends a local copy. Cancel just closes the overlay, leaving the file on disk.
     */
    private void visibleDialogButtons() {
        oK.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        oK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissVoiceDialog();
                new Send().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reciverIds, filePath, "voice");

                chatMessagesList.add(new ChatMessage(((App) getApplication()).getmName(), filePath, "voice", getTimeText(), false, ((App) getApplication()).getmImage(), getDateText()));
                adapter.notifyDataSetChanged();
                scrollDown();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissVoiceDialog();
            }
        });
    }

    private void dismissVoiceDialog() {
        oK.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        voiceDialog.setVisibility(View.GONE);

    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {

        }
    };

    /**
     * Resets the chronometer base, then configures the recorder in the order MediaRecorder
     * requires: source, output format, encoder, output file, then prepare and start. isRecording
     * becomes true only after start succeeds.
     */
    @SuppressLint("InlinedApi")
    private void startRecording() {
        counter.setBase(SystemClock.elapsedRealtime());

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(getFilename());

        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        try {
            recorder.prepare();
            recorder.start();
            counter.start();
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a unique path in an "AudioRecorder" folder on external storage, creating the folder
     * when missing. With the time 1700000000000 and format 0 the name is "1700000000000.mp4". The
     * path is also stored in filePath as a side effect.
     */
    private String getFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);

        if (!file.exists()) {
            file.mkdirs();
        }

        filePath = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]);

        return filePath;

    }

    private void scrollDown() {
        // Selects the last row so the newest message is visible.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    private String getTimeText() {
        Date d = new Date();
        // 12-hour clock, so 14:05 gives "02:05 PM".
        CharSequence s = DateFormat.format("hh:mm a", d);
        return s.toString();
    }

    private String getDateText() {
        Date d = new Date();
        CharSequence s = DateFormat.format("dd/MM/yyyy", d);
        return s.toString();
    }

    /**
     * Fetches one page of history for reciverIds. It posts the account email, the ids, page_no "1"
     * and page_rd "10". A loader is shown for the duration. Each instance owns its own client and
     * request, matching AsyncTask's run-once rule.
     */
    private class Recive extends AsyncTask<String, String, JSONObject> {

        private HttpClient _clinet = new DefaultHttpClient();
        private HttpPost _post = new HttpPost(Data.URL_SERVER + "webservices/chat_history.php");
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        @Override
        protected void onPreExecute() {

            _pDialogue.showLoader();
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            nameValuePairs.add(new BasicNameValuePair("txtb_email", ((App) getApplication()).getmEmail()));
            nameValuePairs.add(new BasicNameValuePair("conver_ids", args[0]));
            nameValuePairs.add(new BasicNameValuePair("page_no", "1"));
            nameValuePairs.add(new BasicNameValuePair("page_rd", "10"));

            try {
                _post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            HttpResponse response = null;

            try {
                // On a network error the response stays null. The status check below then throws,
                // and the outer catch makes the task return null.
                response = _clinet.execute(_post);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // A non-200 status or unparsable body yields null, which onPostExecute treats as
                // nothing to show.
                if (response.getStatusLine().getStatusCode() == 200) {

                    HttpEntity entity = response.getEntity();
                    String data = null;
                    try {

                        data = EntityUtils.toString(entity);

                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    JSONObject last = null;
                    try {

                        last = new JSONObject(data);
                        return last;

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    return last;
                }

            } catch (Exception e) {

            }

            return null;

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (_pDialogue.isShowing())
                _pDialogue.dialogDismiss();

            // A null result leaves the current list untouched.
            if (json == null) {

            } else {

                JSONArray messages = new JSONArray();

                try {

                    messages = json.getJSONArray("messages");
                    chatMessagesList.clear();

                    // Walks the array from its last element to its first, so the list holds the
                    // server's order reversed. With three items the indexes go 2, 1, 0.
                    for (int i = messages.length() - 1; i >= 0; i--) {

                        String sender = messages.getJSONObject(i).getString("txtb_sid");
                        String message = messages.getJSONObject(i).getString("txtb_msg");
                        String type = messages.getJSONObject(i).getString("chat_type");
                        String time = messages.getJSONObject(i).getString("txtb_time");
                        String direction = messages.getJSONObject(i).getString("direction");
                        String img = messages.getJSONObject(i).getString("txtb_sid_img");
                        boolean in;

                        // For incoming messages the sender email is replaced by the matching
                        // "txtb_name" from the item's users array. With no match the email stays.
                        // Outgoing messages use the user's own name.
                        if (direction.equals("in")) {
                            in = true;
                            JSONArray users = new JSONArray();

                            users = messages.getJSONObject(i).getJSONArray("users");

                            for (int j = 0; j < users.length(); j++) {

                                String email = users.getJSONObject(j).getString("txtb_email");

                                if (sender.equals(email)) {
                                    sender = users.getJSONObject(j).getString("txtb_name");
                                    break;
                                }
                            }
                        } else {
                            in = false;
                            sender = ((App) getApplication()).getmName();
                        }

                        String date = "";
                        String[] tokens = time.split(" ");
                        time = "";
                        for (int x = 0; x < tokens.length; x++) {
                            if (x == 0) {
                                date = tokens[x];
                            } else {
                                time += " " + tokens[x];
                            }
                        }

                        chatMessagesList.add(new ChatMessage(sender, message, type, time, in, img, date));

                    }
                } catch (JSONException e) {
                    // The list was already cleared, so a malformed item keeps only the messages
                    // parsed before it.
                    e.printStackTrace();
                }

                adapter.notifyDataSetChanged();
                scrollDown();
            }

        }

    }

    /**
     * Posts one message. args[0] is the receiver ids, args[1] the text or local file path, and
     * args[2] the type. Voice is sent as multipart with the file as "txtb_msg", or the literal
     * "file" when the path is null. Other types are form-encoded. The sender is the "driver_email"
     * preference.
     */
    private class Send extends AsyncTask<String, String, JSONObject> {

        private HttpClient _clinet = new DefaultHttpClient();
        private HttpPost _post = new HttpPost(Data.URL_SERVER + "webservices/send_chat.php");

        @Override
        protected JSONObject doInBackground(String... args) {

            try {

                if (args[2].equals("voice")) {

                    MultipartEntityBuilder entity = MultipartEntityBuilder.create();

                    entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    entity.addTextBody("txtb_sid", _sp.getString("driver_email", ""));
                    entity.addTextBody("txtb_rid", args[0]);
                    entity.addTextBody("chat_type", args[2]);
                    if (args[1] == null) {
                        entity.addTextBody("txtb_msg", "file");
                    } else {

                        File image = new File(args[1]);
                        FileBody fileBody = new FileBody(image);
                        entity.addPart("txtb_msg", fileBody);
                    }

                    _post.setEntity(entity.build());
                } else {

                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("txtb_sid", _sp.getString("driver_email", "")));
                    nameValuePairs.add(new BasicNameValuePair("txtb_rid", args[0]));
                    nameValuePairs.add(new BasicNameValuePair("chat_type", args[2]));
                    nameValuePairs.add(new BasicNameValuePair("txtb_msg", args[1]));

                    _post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                }

                // Errors while building the body are swallowed, and the request below is still
                // sent.
                Log.i("Sent Message", "Sender: " + args[0] + "  Message" + args[1]);
            } catch (Exception e) {
            }

            HttpResponse response = null;

            try {
                response = _clinet.execute(_post);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (response.getStatusLine().getStatusCode() == 200) {

                    HttpEntity entity = response.getEntity();
                    String data = null;
                    try {

                        data = EntityUtils.toString(entity);

                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    JSONObject last = null;
                    try {

                        last = new JSONObject(data);
                        return last;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    return last;
                }

            } catch (Exception e) {

            }

            return null;

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            sendButton.setClickable(true);
            if (json == null) {

                Toast.makeText(getApplicationContext(), "An error occured, Try again.", Toast.LENGTH_SHORT).show();

            } else {

                try {

                    Log.i("Message Sent Response", "" + json);
                    String res = json.getString("Message");
                    // The reply's "txtb_rid" becomes the current conversation id and is written
                    // back into the intent so onResume and later sends use it.
                    reciverIds = json.getString("txtb_rid");
                    getIntent().putExtra("RECIVER_IDS", reciverIds);

                    // Success is judged only by this exact message string. Any other value reports
                    // failure.
                    if (res.equals("Chat Message Sent")) {

                        Toast.makeText(getApplicationContext(), "Message sent.", Toast.LENGTH_SHORT).show();
                    } else {

                        Toast.makeText(getApplicationContext(), "Message not sent.", Toast.LENGTH_SHORT).show();
                    }

                } catch (Throwable e) {

                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * RESULT_OK carries a new "RECIVER_IDS". The list is emptied for the new conversation. No
     * Recive is started here, so it fills only from sent or broadcast messages.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            reciverIds = data.getStringExtra("RECIVER_IDS");
            getIntent().putExtra("RECIVER_IDS", reciverIds);

            chatMessagesList.clear();
            adapter.notifyDataSetChanged();
            scrollDown();

        }
    }

}
