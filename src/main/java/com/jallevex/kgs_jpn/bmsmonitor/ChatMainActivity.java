/*
 * Runs a chat screen that exchanges text with a remote peer through the shared BMCommandManager.
 * Every entry is kept in ChatList and mirrored as plain strings into a ListView adapter. Text is
 * typed and sent with Enter or the send label, or dictated through SpeechInputUtil. Dictation
 * either sends the first result at once or offers all results as candidates stepped through with
 * the previous/next buttons. Incoming command 109 adds received text and replies; command 105 adds
 * an end notice; both kinds of text are spoken via TtsUtil. onResume sends the start text or shows
 * the initial received text once, and onDestroy ends chat mode and releases the handler, speech
 * and TTS.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatMainActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
                   AdapterView.OnItemLongClickListener,
                   BMCommandHandlerInterface, SpeechInputHandler {
    /**
     * m_chatList holds every entry, and m_chatTextList is rebuilt from it by setChatMessages.
     * m_chatTextList is the list the adapter displays, so it must not be replaced, only cleared
     * and refilled.
     */
    protected ChatList m_chatList = new ChatList();
    protected List<String> m_chatTextList = new ArrayList<>();
    protected ArrayAdapter<String> m_chatArrayAdapter;
    protected ListView m_chatListView;
    protected BMCommandManager m_bmCmdMgr;

    protected EditText m_sendTextEdit;
    protected Button   m_clearEditButton;
    protected Button   m_previousCandidateButton;
    protected Button   m_nextCandidateButton;
    /**
     * Filled from intent extras by processIntent. Both values are used once in onResume and then
     * set to null.
     */
    protected String   m_receivedInitText;
    protected String   m_sendInitText;

    /**
     * Recognition alternatives and the index of the one shown. A null list hides the previous/next
     * buttons.
     */
    protected List<String> m_candidates;
    protected int m_currentCandidate;
    protected SpeechInputUtil m_speechInputUtil;
    protected TtsUtil  m_ttsUtil;
    /**
     * Set by whichever control started dictation. True (voice button) sends the first result
     * immediately; false (send label) puts it in the edit box for review.
     */
    protected boolean  m_directSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_main);

        m_ttsUtil = new TtsUtil(this);
        // Paired with the false, false call in onDestroy.
        Globals.setShowLockedStateWindow(this, true, true);
        // At this point the adapter does not exist yet, so setChatMessages only refills
        // m_chatTextList. The adapter created below wraps that same list.
        processIntent(getIntent());
        setChatMessages();

        TextView label_sendText = (TextView) findViewById(R.id.label_sendtext);
        if (label_sendText != null) {
            label_sendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // m_sendTextEdit is assigned further down, but this handler only runs after
                    // onCreate returns, so the field is set by then.
                    CharSequence sendtext = m_sendTextEdit.getText();
                    if ((sendtext != null) && (sendtext.length() > 0)) {
                        String sendtext_string = sendtext.toString();
                        m_bmCmdMgr.sendChatText_Command(sendtext_string);
                        addSentText(sendtext_string);
                        setSendText("");
                    }
                    // Direct send is cleared so the next recognition result lands in the edit box
                    // as candidates instead of being sent.
                    m_directSend = false;
                    voiceInput();
                }
            });
        }
        m_sendTextEdit = (EditText) findViewById(R.id.edittext_sendtext);
        if (m_sendTextEdit != null) {
            m_sendTextEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent ke) {
                    // Only the key-down of Enter sends, and returning true consumes it. Enter in
                    // an empty box returns false and falls through to default handling. Unlike the
                    // send label, this path leaves the sent text in the box.
                    if ((ke.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        CharSequence sendtext = m_sendTextEdit.getText();
                        if ((sendtext != null) && (sendtext.length() > 0)) {
                            String sendtext_string = sendtext.toString();
                            m_bmCmdMgr.sendChatText_Command(sendtext_string);
                            addSentText(sendtext_string);
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Keeps the clear button's visibility in step with the text. The first text change is
            // the setSendText("") at the end of onCreate, by which time m_clearEditButton is set.
            m_sendTextEdit.addTextChangedListener(
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            if (s.length() > 0) {
                                m_clearEditButton.setVisibility(View.VISIBLE);
                            } else {
                                m_clearEditButton.setVisibility(View.INVISIBLE);
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    }
            );
        }

        m_clearEditButton = (Button) findViewById(R.id.button_clear_edit);
        if (m_clearEditButton != null) {
            m_clearEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSendText("");
                }
            });
        }

        m_previousCandidateButton = (Button) findViewById(R.id.button_previous_candidate);
        if (m_previousCandidateButton != null) {
            m_previousCandidateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving back stops at index 0. The current candidate is always rewritten into
                    // the box, so a click at index 0 restores the first candidate over any edits.
                    if (m_candidates != null) {
                        if (m_currentCandidate > 0) {
                            m_currentCandidate--;
                        }
                        setSendText(m_candidates.get(m_currentCandidate));
                    }
                }
            });
        }

        m_nextCandidateButton = (Button) findViewById(R.id.button_next_candidate);
        if (m_nextCandidateButton != null) {
            m_nextCandidateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_candidates != null) {
                        CharSequence sendtext = m_sendTextEdit.getText();
                        // When the box still shows the current candidate, the index advances
                        // unless it is already at the last one. If the text was edited, the first
                        // click only restores the current candidate. Example: candidates [a, b, c]
                        // at index 0 with "a" shown gives index 1 and "b"; with "ax" shown it
                        // gives "a" and index stays 0.
                        if ((sendtext != null) &&
                            (sendtext.toString().equals(m_candidates.get(m_currentCandidate)))) {
                            if (m_currentCandidate < (m_candidates.size() - 1)) {
                                m_currentCandidate++;
                                setSendText(m_candidates.get(m_currentCandidate));
                            }
                        }
                        else {
                            setSendText(m_candidates.get(m_currentCandidate));
                        }
                    }
                }
            });
        }

        m_chatListView = (ListView)findViewById(R.id.list_view_chatlist);
        // Because the adapter wraps m_chatTextList directly, setChatMessages only needs
        // notifyDataSetChanged to refresh the view.
        m_chatArrayAdapter = new ArrayAdapter<String>(this,
                                         android.R.layout.simple_list_item_1,
                                         m_chatTextList);
        m_chatListView.setAdapter(m_chatArrayAdapter);
        m_chatListView.setOnItemClickListener(this);
        m_chatListView.setOnItemLongClickListener(this);

        // Registers this activity as a command handler; onDestroy undoes this with
        // remCommandHandler.
        m_bmCmdMgr = BMCommandManager.getInstance();
        if (m_bmCmdMgr != null) {
            m_bmCmdMgr.addCommandHandler(this);
        }

        Button voice_input_button = (Button)findViewById(R.id.button_voice_input);
        if (voice_input_button != null) {
            voice_input_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence sendtext = m_sendTextEdit.getText();
                    if ((sendtext != null) && (sendtext.length() > 0)) {
                        String sendtext_string = sendtext.toString();
                        m_bmCmdMgr.sendChatText_Command(sendtext_string);
                        addSentText(sendtext_string);
                        setSendText("");
                    }
                    // The voice button selects direct send, so the next dictation result goes
                    // straight out.
                    m_directSend = true;
                    voiceInput();
                }
            });
        }

        // Sets the initial state: an empty box hides the clear button and null candidates hide the
        // stepping buttons.
        setSendText("");
        setCandidates(null, 0);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * Called from onCreate and onNewIntent. It reads the "Send" and "Received" extras and swallows
     * any exception from reading them. Without a "Send" value it falls back to the resource start
     * message, so m_sendInitText is non-null afterwards.
     */
    protected void processIntent(Intent intent)
    {
        if (intent == null)
            return;

        try {
            Bundle data = intent.getExtras();
            if (data != null) {
                m_sendInitText = data.getString("Send");
                m_receivedInitText = data.getString("Received");
            }
        } catch(Exception ie) {
        }
        if (m_sendInitText == null)
            m_sendInitText = getText(R.string.chat_start_initial_message).toString();
    }

    /**
     * Rebuilds the whole string list from m_chatList on every change and scrolls to the last row.
     * For an empty list pos is -1 and no selection is made.
     */
    protected void setChatMessages() {
        String text;
        m_chatTextList.clear();
        for (ChatItem chatItem : m_chatList) {
            text = chatItem.getText();
            m_chatTextList.add(text);
        }
        if (m_chatArrayAdapter != null) {
            m_chatArrayAdapter.notifyDataSetChanged();
            int pos = m_chatTextList.size() - 1;
            if (pos >= 0)
                m_chatListView.setSelection(pos);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The recognizer is created lazily on the first resume. If setup fails it is destroyed and
        // left null, and voiceInput then does nothing.
        if (m_speechInputUtil == null)
        {
            m_speechInputUtil = new SpeechInputUtil(this, this, false, 0);
            if (!m_speechInputUtil.setupRecognition())
            {
                m_speechInputUtil.destroyMe();
                m_speechInputUtil = null;
            }
        }

        if (m_bmCmdMgr != null)
        {
            // A received initial text takes precedence: it is shown and no start command goes out.
            // Otherwise the start text is sent and logged. m_sendInitText is cleared either way,
            // so later resumes send nothing until a new intent refills it.
            if (m_receivedInitText != null)
            {
                addReceivedText(m_receivedInitText);
                m_receivedInitText = null;
            }
            else if (m_sendInitText != null) {
                m_bmCmdMgr.sendStartChatText_Command(m_sendInitText);
                addSentText(m_sendInitText);
            }
            m_sendInitText = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Globals.setShowLockedStateWindow(this, false, false);
        if (m_bmCmdMgr != null) {
            // Chat mode is ended and the handler removed before the speech objects are released.
            m_bmCmdMgr.sendEndChatMode_Command();
            m_bmCmdMgr.remCommandHandler(this);
        }
        m_ttsUtil.destroyMe();
        if (m_speechInputUtil != null)
        {
            m_speechInputUtil.destroyMe();
            m_speechInputUtil = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean processBMCommand(BMCommand bmCmd)
    {
        // Command 109 carries chat text, decoded with the platform default charset. Reply 1 is
        // sent even when there are no params. Returning true claims the command; unhandled
        // commands return false.
        if (bmCmd.getMainCmd() == 109)
        {
            byte[] params = bmCmd.getParams();
            if (params != null) {
                addReceivedText(new String(params));
            }
            m_bmCmdMgr.sendBMReply(1);
            return true;
        }
        if (bmCmd.getMainCmd() == 105)
        {
            addMessageText(getText(R.string.chat_ended_message).toString());
            return true;
        }
        return false;
    }

    /**
     * Kind 0 marks notices, 1 received text and 2 sent text. Notices and received text are spoken;
     * sent text is not.
     */
    protected void addMessageText(String text)
    {
        if (text != null) {
            m_chatList.add(new ChatItem(0, text));
            setChatMessages();
            m_ttsUtil.speakText(text);
        }
    }

    protected void addReceivedText(String text)
    {
        if (text != null) {
            m_chatList.add(new ChatItem(1, text));
            setChatMessages();
            m_ttsUtil.speakText(text);
        }
    }

    protected void addSentText(String text)
    {
        if (text != null) {
            m_chatList.add(new ChatItem(2, text));
            setChatMessages();
        }
    }

    protected void voiceInput() {
            if (m_speechInputUtil != null) {
                m_speechInputUtil.Recognize();
            }
        }

        //  ボイス入力結果、変換候補表示の指定を行う。
        public void onInputSuccess(List<String> results)
        {
            // Only the first result is used as text. Direct send sends it and hides the
            // candidates. Otherwise the whole list becomes the candidates at index 0 and the first
            // result fills the box.
            if ((results != null) && (results.size() > 0)) {
                String text = results.get(0);
                if (m_directSend)
                {
                    m_bmCmdMgr.sendChatText_Command(text);
                    addSentText(text);
                    setCandidates(null, 0);
                }
                else {
                    setCandidates(results, 0);
                    setSendText(text);
                }
            }
        }
        /**
         * Failures and partial results are ignored, so the screen stays as it was.
         */
        public void onInputFailed(int error) { }
        public void onPartialResult(List<String> results) { }
        public void debugOut(String text){}

        /**
         * Sets the clear button's visibility directly as well as through the watcher. text must be
         * non-null.
         */
        private void setSendText(String text) {
            m_sendTextEdit.setText(text);
            if (text.length() > 0) {
                m_clearEditButton.setVisibility(View.VISIBLE);
            } else {
                m_clearEditButton.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Stores the list and index without checking them. The stepping buttons read
         * m_candidates.get(m_currentCandidate), so the index must be valid for a non-null list.
         */
        protected void setCandidates(List<String> candidates, int currentIndex) {
            m_candidates = candidates;
            m_currentCandidate = currentIndex;
            if (m_candidates != null) {
                m_previousCandidateButton.setVisibility(View.VISIBLE);
                m_nextCandidateButton.setVisibility(View.VISIBLE);
            } else {
                m_previousCandidateButton.setVisibility(View.INVISIBLE);
                m_nextCandidateButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Returning false leaves long clicks unconsumed; item clicks do nothing.
         */
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
            return false;
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
        }

    }
