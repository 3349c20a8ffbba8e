package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;

import java.util.List;

public class BmsKeyboard extends InputMethodService implements SpeechInputHandler{
	
	protected Globals m_gbl = null;

	protected BmsAccessConnection m_bmsAccessConn;
	private BmsKeyboardConnection m_bmsKeyboardConn;
	
    private InputMethodManager inputMethodManager;
    private boolean caps = false;

    // 入力形式を格納する
    private int m_inputType;

    /**
     * Upper bound on the characters requested before and after the cursor in getEditorLine.
     */
    final int MAX_TEXT_LENGTH = 1000000;

    // 音声認識関連
    protected SpeechInputUtil m_speechInputUtil;
    
    // TTS関連
    private TtsUtil ttsUtil;

	@Override
    public void onCreate() {
        super.onCreate();
        
		//--------------------------------------------
		// Initialize globals
		m_gbl = (Globals)getApplication();
		// The state log is kept on the application object and created only once, so it survives
		// the service being recreated.
		if(m_gbl.m_stateLog==null){
			StateLog stateLog = new StateLog(this);
			m_gbl.m_stateLog = stateLog;
		}
		//--------------------------------------------
		// Setup exception handler
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this,BMCommandManager.getInstance()));

		//--------------------------------------------
        // Setup key input service
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        //--------------------------------------------
        // Initialize service connection
        m_bmsKeyboardConn = BmsKeyboardConnection.getInstance();
        // This state is set true again in onRebind and false in onUnbind, so it follows whether
        // the service is bound.
        m_bmsKeyboardConn.setServiceState(true);
        
    	//--------------------------------------------
        // Initialize TextToSpeech
        ttsUtil = new TtsUtil(this);
        
		//--------------------------------------------
        // Setup BMSアクセス連携サービスに接続
        m_bmsAccessConn = BmsAccessConnection.getInstance();
        
    }

	/**
	 * TTS and speech recognition are released here, and TTS is recreated in onRebind. Speech input
	 * is recreated lazily by voiceInput.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		
    	//--------------------------------------------
		// TextToSpeech終了
		ttsUtil.destroyMe();
		
		//--------------------------------------------
		// 音声認識終了
        if(m_speechInputUtil!=null){
        	m_speechInputUtil.destroyMe();
        	m_speechInputUtil = null;
        }

        m_bmsKeyboardConn.setServiceState(false);

		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {

        m_bmsKeyboardConn.setServiceState(true);
        
    	//--------------------------------------------
		// TextToSpeech再生成
        ttsUtil = new TtsUtil(this);
        
		super.onRebind(intent);

	}

	public View onCreateInputView() {

        // キーボードのレイアウトを取得
		final View inputView = (View) getLayoutInflater().inflate(R.layout.keyboard, null);

		Button keyButton;
		
		//--------------------------------------------
        // 左
        keyButton = (Button)inputView.findViewById(R.id.button_left_key);
        
        if(keyButton!=null){

            // クリック
            keyButton.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		sendKeyCode("Left", 0);
                }
            });

            // ロングクリック
            keyButton.setOnLongClickListener(new View.OnLongClickListener() {
            	@Override
				public boolean onLongClick(View v) {
            		sendKeyCode("Home", 0);
            		return true;
				}
            });

        }
        
		//--------------------------------------------
        // 右
        keyButton = (Button)inputView.findViewById(R.id.button_right_key);
        
        if(keyButton!=null){

            // クリック
            keyButton.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		sendKeyCode("Right", 0);
                }
            });

            // ロングクリック
            keyButton.setOnLongClickListener(new View.OnLongClickListener() {
            	@Override
				public boolean onLongClick(View v) {
            		sendKeyCode("End", 0);
            		return true;
				}
            });

        }

		//--------------------------------------------
        // Enter
        keyButton = (Button)inputView.findViewById(R.id.button_enter_key);
        
        if(keyButton!=null){
            keyButton.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		sendKeyCode("Ret", 0);
                }
            });
        }
        
		//--------------------------------------------
        // Delete
        keyButton = (Button)inputView.findViewById(R.id.button_delete_key);
        
        if(keyButton!=null){
            keyButton.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		sendKeyCode("Del", 0);
                }
            });
        }
        
		//--------------------------------------------
        // Start speech input 
        keyButton = (Button)inputView.findViewById(R.id.button_voice_input);
        
        if(keyButton!=null){
            keyButton.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		voiceInput();
                }
            });
        }
        
		//--------------------------------------------
        // Clear input 
        keyButton = (Button)inputView.findViewById(R.id.button_clear_input);
        
        if(keyButton!=null){
            keyButton.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
            		setEditorText("",true);
                }
            });
        }
        
        //--------------------------------------------
        // 他のキーボードに切り替え。
        //--------------------------------------------
        keyButton = (Button) inputView.findViewById(R.id.button_other_keyboard);

        if (keyButton != null) {
        	keyButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {

					InputMethodManager inputMethodManager;
					inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

					inputMethodManager.showInputMethodPicker();
					
        		}
        	});
        }

        return inputView;
        
    }
	
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		// A null EditorInfo is treated as the end of input, and the input type is reset to
		// TYPE_NULL.
		if(attribute!=null){
			String strMes = getText(R.string.start_ime_input).toString();
			m_inputType = attribute.inputType;
			m_bmsKeyboardConn.onStartInput(m_handler,m_inputType);
		}else{
			String strMes = getText(R.string.end_ime_input).toString();
			m_inputType = InputType.TYPE_NULL;
			m_bmsKeyboardConn.onFinishInput();
		}
	}
	
	@Override
	public void onFinishInput() {

		String strMes = getText(R.string.end_ime_input).toString();
		
		super.onFinishInput();
		m_bmsKeyboardConn.onFinishInput();
	}
	
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// Each time the view is shown the full field text is pushed to the connection, so it stays
		// in step with the editor.
		getEditorText();
		
		m_inputType = attribute.inputType;
		m_bmsKeyboardConn.setInputType(m_inputType);
	}
	
	@Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
	
	public void appendText(String strSend, String separator){
		
		// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();

        // 取得できなければ終了
        if (ic == null) return;
        
        ExtractedTextRequest etr = new ExtractedTextRequest();
        // A null result skips the cursor move and the separator, and the text is then committed at
        // the current cursor.
        final ExtractedText et=ic.getExtractedText(etr,0 );
		
        if(et!=null){
        	String strFieldText = et.text.toString();
            // エディットフィールドに既に文字があるのなら、カーソルを末尾に移動
            if(strFieldText.length()>0){
            	final int strLen = strFieldText.length();
            	ic.setSelection(strLen,strLen);
            	if(separator!=null){
            		strSend = separator + strSend;
            	}
            }
        }
        ic.commitText(strSend, 0);
	}
	
	public void insertText(String strSend){
		
		// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();

        // 取得できなければ終了
        if (ic == null) return;
        
        CharSequence sel;
        
        sel = ic.getSelectedText(0);
        // Removes the selected text before committing, so the new text replaces it. An empty
        // commit replaces just the selection.
        if(sel!=null && sel.length()>0 ){
        	ic.commitText("", 1);
        }
        ic.commitText(strSend, 1);
        
	}
	
    public void sendKeyCode(String code, int param) {

    	// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();
        // 取得できなければ終了
        if (ic == null) return;
        
        sendKeyCode(ic,code,param);
        
   }
    

	/**
	 * Translates a textual key name plus an optional character code into key events on the given
	 * connection. A "chars:" prefix commits the rest literally and sends no key events. Modifier
	 * prefixes are stripped in the fixed order Alt, Ctrl, Shift, Meta, so "CtrlShiftLeft" works
	 * but "ShiftCtrlLeft" leaves "CtrlLeft", which matches no name and sends only the Shift press
	 * and release.
	 */
	public void sendKeyCode(InputConnection ic, String code, int param) {

    	boolean altMeta = false;
    	boolean ctrlMeta = false;
    	boolean shiftMeta = false;
    	boolean metaMeta = false;

    	int metaState = 0;
    	int keycode = 0;
    	
    	if(code!=null){
    		// 特殊文字送信
    		if(code.startsWith("chars:")){
    			// The prefix "chars:" is six characters long; the cursor ends after the committed
    			// text.
    			String chars = code.substring(6);
            	ic.commitText(chars, chars.length());
            	return;
    		}
    		
        	if(code.startsWith("Alt")){
        		altMeta = true;
        		code = code.substring(3);
        	}
        	
        	if(code.startsWith("Ctrl")){
        		ctrlMeta = true;
        		code = code.substring(4);
        	}

        	if(code.startsWith("Shift")){
        		shiftMeta = true;
        		code = code.substring(5);
        	}
        	
        	if(code.startsWith("Meta")){
        		metaMeta = true;
        		code = code.substring(4);
        	}
        	
        	// Unknown names and a null code leave keycode 0, which suppresses the main key but
        	// still sends any modifier presses parsed above.
        	if(code.equals("BS")){
        		keycode = KeyEvent.KEYCODE_DEL;
        	}else if(code.equals("Ret")){
        		keycode = KeyEvent.KEYCODE_ENTER;
        	}else if(code.equals("Esc")){
        		keycode = KeyEvent.KEYCODE_BACK;
        	}else if(code.equals("End")){
        		keycode = KeyEvent.KEYCODE_MOVE_END;
        	}else if(code.equals("Home")){
        		keycode = KeyEvent.KEYCODE_MOVE_HOME;
        	}else if(code.equals("Left")){
        		keycode = KeyEvent.KEYCODE_DPAD_LEFT;
        	}else if(code.equals("Up")){
        		keycode = KeyEvent.KEYCODE_DPAD_UP;
        	}else if(code.equals("Right")){
        		keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
        	}else if(code.equals("Down")){
        		keycode = KeyEvent.KEYCODE_DPAD_DOWN;
        	}else if(code.equals("Del")){
        		keycode = KeyEvent.KEYCODE_FORWARD_DEL;
        	}else if(code.equals("Ins")){
        		keycode = KeyEvent.KEYCODE_INSERT;
        	}else if(code.equals("Tab")){
        		keycode = KeyEvent.KEYCODE_TAB;
        	}else if(code.equals("Space")){
        		keycode = KeyEvent.KEYCODE_SPACE;
        	}else if(code.equals("SysEnd")){
        		keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        	}else if(code.equals("SysHome")){
        		keycode = KeyEvent.KEYCODE_HOME;
        	}else if(code.equals("SysLeft")){
        		keycode = KeyEvent.KEYCODE_DPAD_LEFT;
        	}else if(code.equals("SysUp")){
        		keycode = KeyEvent.KEYCODE_DPAD_UP;
        	}else if(code.equals("SysRight")){
        		keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
        	}else if(code.equals("SysDown")){
        		keycode = KeyEvent.KEYCODE_DPAD_DOWN;
        	}else if(code.equals("SysEnter")){
        		keycode = KeyEvent.KEYCODE_ENTER;
        	}else if(code.equals("SysEsc")){
        		keycode = KeyEvent.KEYCODE_ESCAPE;
        	}else if(code.equals("Menu")){
        		keycode = KeyEvent.KEYCODE_MENU;
        	}else if(code.equals("VolumeUp")){
        		keycode = KeyEvent.KEYCODE_VOLUME_UP;
        	}else if(code.equals("VolumeDown")){
        		keycode = KeyEvent.KEYCODE_VOLUME_DOWN;
        	}else if(code.equals("Appsw")){
        		keycode = KeyEvent.KEYCODE_APP_SWITCH;
        	}else if(code.equals("Call")){
        		keycode = KeyEvent.KEYCODE_CALL;
        	}else if(code.equals("Endcall")){
        		keycode = KeyEvent.KEYCODE_ENDCALL;
        	}else if(code.equals("Camera")){
        		keycode = KeyEvent.KEYCODE_CAMERA;
        	}else if(code.equals("Focus")){
        		keycode = KeyEvent.KEYCODE_FOCUS;
        	}else if(code.equals("Headset")){
        		keycode = KeyEvent.KEYCODE_HEADSETHOOK;
        	}else if(code.equals("Search")){
        		keycode = KeyEvent.KEYCODE_SEARCH;
        	}else if(code.equals("Settings")){
        		keycode = KeyEvent.KEYCODE_SETTINGS;
        	}else{
        		keycode = 0;
        	}

    	}else{

        	keycode = 0;
        	
    	}
    	
        int offset;

        // 0x30(0) - 0x39(9)
        if (0x30 <= param && param <= 0x39) {
        	offset = KeyEvent.KEYCODE_0 - 0x30;
        	keycode = param + offset;
        }
        
        // 0x41(A) - 0x5a(Z)
        if (0x41 <= param && param <= 0x5a) {
        	offset = KeyEvent.KEYCODE_A - 0x41;
        	keycode = param + offset;
        }

        // Modifier keys are pressed in order, then released in reverse order
        if(altMeta){
            // Each modifier's down event carries the meta state of the modifiers pressed before
            // it, and the flag is added only afterwards, so the receiver sees a consistent press
            // sequence.
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT, 0, metaState));
        	metaState |= KeyEvent.META_ALT_LEFT_ON;
        }

        if(ctrlMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, metaState));
        	metaState |= KeyEvent.META_CTRL_LEFT_ON;
        }

        if(shiftMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, metaState));
        	metaState |= KeyEvent.META_SHIFT_LEFT_ON;
        }

        if(metaMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, 0, metaState));
        	metaState |= KeyEvent.META_META_LEFT_ON;
        }

        // The main key's down and up both carry the full meta state, so the target sees e.g.
        // Ctrl+Shift+Left rather than a plain Left.
        if(keycode!=0){
        	// Key Down
        	ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keycode, 0, metaState));
        }

        if(keycode!=0){
        	// Key Up
        	ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keycode, 0, metaState));
        }

        // Releases run in reverse order and each carries the state still held at that moment,
        // mirroring the presses.
        if(metaMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0, metaState));
        	metaState &= ~KeyEvent.META_META_LEFT_ON;
        }

        if(shiftMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, metaState));
        	metaState &= ~KeyEvent.META_SHIFT_LEFT_ON;
        }

        if(ctrlMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, metaState));
        	metaState &= ~KeyEvent.META_CTRL_LEFT_ON;
        }

        if(altMeta){
            ic.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0, metaState));
        }

    }
	
	protected void getEditorLine(){

		// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();

        // 取得できなければ終了
        if (ic == null) return;
        
        CharSequence text;

		//--------------------------------------------
        // Get text before cursor

        String textBefore = "";
        
        text=ic.getTextBeforeCursor(MAX_TEXT_LENGTH,0);
        if(text!=null){
            textBefore = text.toString();
        }

        int textBeforeLength = textBefore.length();

		// Get before cursor line top
        int idxBeforeLineTop;
        // Scans backwards for the nearest CR or LF. The index ends at the first character of the
        // current line, or at 0 when no line break precedes the cursor.
        for(idxBeforeLineTop=textBeforeLength;idxBeforeLineTop>0;idxBeforeLineTop--){
        	char ch = textBefore.charAt(idxBeforeLineTop-1);
        	if(ch=='\r' || ch=='\n'){
        		break;
        	}
        }
        
        String lineBefore = idxBeforeLineTop<textBeforeLength ? textBefore.substring(idxBeforeLineTop,textBeforeLength) : "";
        
		//--------------------------------------------
        // Get selected text and text after cursor

        String textAfter = "";

        // Any selected text is treated as lying after the cursor, so the line is rebuilt from the
        // selection start onward. The selection is prepended to the text after the cursor.
        text=ic.getSelectedText(0);
        if(text!=null){
            textAfter = text.toString();
        }
        
        text=ic.getTextAfterCursor(MAX_TEXT_LENGTH,0);
        if(text!=null){
            textAfter = textAfter + text.toString();
        }

        int textAfterLength = textAfter.length();
		
        // Get after cursor line bottom
        int idxAfterLineBottom;
        // Stops at the first line break after the cursor. When none is found the index equals the
        // length and the whole remainder counts as the current line.
        for(idxAfterLineBottom=0;idxAfterLineBottom<textAfterLength;idxAfterLineBottom++){
        	char ch = textAfter.charAt(idxAfterLineBottom);
        	if(ch=='\r' || ch=='\n'){
        		break;
        	}
        }
        
        String lineAfter = idxAfterLineBottom<textAfterLength ? textAfter.substring(0,idxAfterLineBottom) : textAfter;
        
        // Select the whole current line
        ic.setSelection(idxBeforeLineTop,textBeforeLength+idxAfterLineBottom);
		
		// The whole current line is sent to the connection as keyboard text input, e.g.
		// "ab|cd\nef" yields "abcd" with 0..4 selected.
		BmsAction bmsAction = new BmsAction("KeyboardTextInput",null,null);
		bmsAction.text = lineBefore + lineAfter;
		
		// Send BmsAction
		m_bmsKeyboardConn.srvSendMessage(bmsAction.toString());

	}

	protected String getEditorTextString(){
		
		// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();

        // 取得できなければ終了
        if (ic == null) return null;
        
        ExtractedTextRequest etr = new ExtractedTextRequest();
        final ExtractedText et=ic.getExtractedText(etr,0 );

        if(et==null){
        	return null;
        }

        return et.text.toString();
        
	}

	protected void getEditorText(){

		String strText = getEditorTextString();
		
		if(strText==null) return;

		BmsAction bmsAction = new BmsAction("KeyboardTextInput",null,null);
		bmsAction.text = strText;
		
		// Send BmsAction
		m_bmsKeyboardConn.srvSendMessage(bmsAction.toString());

	}
	
	protected String copyEditorText(boolean clear){

		// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();

        // 取得できなければ終了
        if (ic == null) return null;
        
        ExtractedTextRequest etr = new ExtractedTextRequest();
        final ExtractedText et=ic.getExtractedText(etr,0 );

        if(et==null){
        	return null;
        }
        
		final String strText = et.text.toString();
		
		// The whole field is selected first, so with clear set the empty commit replaces all the
		// text. Without clear the selection stays, which highlights what was copied.
		ic.setSelection(0,strText.length());
		
		if(clear){
			ic.commitText("",0);

			BmsAction bmsAction = new BmsAction("KeyboardTextInput",null,null);
			bmsAction.text = "";
			
			// Send BmsAction
			m_bmsKeyboardConn.srvSendMessage(bmsAction.toString());
		}

		return strText;
	}
	
	protected void setEditorText(String text, boolean sendResult){
		
		// 現在のInputConnectionを取得
        InputConnection ic = getCurrentInputConnection();

        // 取得できなければ終了
        if (ic == null) return;
        
        ExtractedTextRequest etr = new ExtractedTextRequest();
        final ExtractedText et=ic.getExtractedText(etr,0 );
        if(et!=null){
        	// The current text is selected before committing, so the new text replaces the whole
        	// field rather than inserting at the cursor.
        	ic.setSelection(0,et.text.toString().length());
        }

        ic.commitText(text,0);
        
		// The new text is left selected. Empty text skips this, leaving just a cursor at 0.
		if(text.length()>0){
	        ic.setSelection(0,text.length());
		}

		if(sendResult){
			BmsAction bmsAction = new BmsAction("KeyboardTextInput",null,null);
			bmsAction.text = text;
			
			// Send BmsAction
			m_bmsKeyboardConn.srvSendMessage(bmsAction.toString());
		}
        
	}
	
	protected void showPhrases(){
	}
	

	protected void sendToastMessage(int resId){
		// Message code 5 with a "toast" string is the contract with the application handler.
		Message msg =  m_bmsKeyboardConn.appGetHandler().obtainMessage(5);
		Bundle data= new Bundle();
		CharSequence cs = getText(resId);
		data.putString("toast",cs.toString());
        msg.setData(data);
        m_bmsKeyboardConn.appGetHandler().sendMessage(msg);
	}

	
	/**
	 * ハンドラ
	 */
	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Every message of this code first sets cancelAutoCmd, whatever its payload.
			// "CommandString" takes precedence over "MessageString", and "MessageString" over the
			// key-code fields.
			case 42:
				{
					m_bmsAccessConn.cancelAutoCmd = true;
					Bundle data = msg.getData();
					if(data!=null){
						// KEYBMコマンド
						String keyCommand = data.getString("CommandString");
						if(keyCommand!=null){
							if(keyCommand.equals("KeyCmd:GetLineInput")){
								getEditorLine();
							}else if(keyCommand.equals("KeyCmd:GetTextInput")){
								getEditorText();
							}else if(keyCommand.equals("KeyCmd:ClearInput")){
								setEditorText("",true);
							}else if(keyCommand.equals("KeyCmd:CopyInput")){
								String text = copyEditorText(false);
								if(text!=null){
									ClipOperation clipOpration = new ClipOperation(BmsKeyboard.this);
						    		clipOpration.setText(text);
						    		sendToastMessage(R.string.keyboard_text_copyed);
								}
							}else if(keyCommand.equals("KeyCmd:CutInput")){
								String text = copyEditorText(true);
								if(text!=null){
									ClipOperation clipOpration = new ClipOperation(BmsKeyboard.this);
						    		clipOpration.setText(text);
						    		sendToastMessage(R.string.keyboard_text_cut);
								}
							}else if(keyCommand.equals("KeyCmd:PasteInput")){
								ClipOperation clipOpration = new ClipOperation(BmsKeyboard.this);
								CharSequence clipText = clipOpration.getText();
								if(clipText!=null){
						    		setEditorText(clipText.toString(),true);
								}
							}else if(keyCommand.equals("KeyCmd:MenuKey")){
								sendKeyCode("Menu",0);
							}else if(keyCommand.equals("KeyCmd:VolumeUpKey")){
								sendKeyCode("VolumeUp",0);
							}else if(keyCommand.equals("KeyCmd:VolumeDownKey")){
								sendKeyCode("VolumeDown",0);
							}

						}else {
							String message = data.getString("MessageString");
							String messageParam = data.getString("MessageParam");
							if(message!=null){
								// With no MessageParam the message replaces the whole field
								// without being sent back. An unrecognized MessageParam does
								// nothing.
								if(messageParam!=null){
									if(messageParam.equals("Insert")){
										insertText(message);
									}else if(messageParam.equals("Append")){
										appendText(message,null);
									}else if(messageParam.equals("AppendComma")){
										appendText(message,", ");
									}
								}else{
									setEditorText(message,false);
								}
							}else{
								// KEYBMコマンドでないKey Codeの指定
								message = data.getString("MessageKeyCode");
								int keyCode = data.getInt("ValueKeyCode");
								// This is skipped only when neither a key name nor a non-zero code
								// is present, since sendKeyCode would send nothing in that case.
								if(message!=null || keyCode!=0){
									sendKeyCode(message,keyCode);
								}
							}
						}
					}
				}
			break;
			}
		}
	};
	
	protected void voiceInput() {
		
		// The recognizer is created lazily. If setup fails it is released and left null, so the
		// next press tries to create it again.
		if(m_speechInputUtil==null){
			m_speechInputUtil = new SpeechInputUtil(this,this,false,100);
			if(m_speechInputUtil.setupRecognition()==false){
				m_speechInputUtil.destroyMe();
				m_speechInputUtil = null;
			}
		}else{
			m_speechInputUtil.reset();
		}
		
		if(m_speechInputUtil!=null){
			m_speechInputUtil.Recognize();
		}
	}

	@Override
	public void debugOut(String string) {
	}

	@Override
	public void onCurrentInputMethodSubtypeChanged(
			InputMethodSubtype newSubtype) {
	}

	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {
	}

	@Override
	public void onInputFailed(int errorCode) {
	}

	/**
	 * Only the first recognition candidate is used. It is joined to the current field text with
	 * one space and then replaces the whole field.
	 */
	@Override
	public void onInputSuccess(List<String> results) {
		if(results!=null){
			if(results.size()>0){
	            String str = results.get(0);
	            String strFix = null;

	        	strFix = getEditorTextString();
	        	
	        	// A null field text (no connection or no extracted text) or an empty field takes
	        	// the recognized text alone, without a leading space.
	        	if(strFix==null){
	        		strFix = str;
	        	}else if(strFix.length()>0){
	        		strFix +=  " "+str;
	        	}else{
	        		strFix = str;
	        	}
	        	
	            setEditorText(strFix,false);
			}
		}
	}

	@Override
	public void onPartialResult(List<String> results) {
	}

}
