package com.jallevex.kgs_jpn.bmsmonitor;
import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.List;

public class BmsAccess extends AccessibilityService
					implements 	FocusSuggestionInfo,
					AirplaneModeUI,
			MyAccessButtonInterface,
			SilentModeUI {


	/*
	  アクセシビリティサービスの処理をするクラス
	*/

	protected BmsAccessConnection m_bmsAccessConn ;
	protected Globals m_gbl ;
	protected ApplicationSettings m_apps ;
	protected BmsAccMenu m_accMenu ;

	protected int m_gestureArea ;                //  スワイプ操作の検索範囲
	protected boolean m_textBuffering ;
	protected StringBuilder m_sbTextBuffer ;

	protected AccessSettings  m_accSet = new AccessSettings() ;
	protected NodeLabel m_nodeLabel ;
	private final Handler m_handler ;

	protected void scanNodeInfoDelay(final AccessibilityNodeInfo nodeInfo ,
									 final boolean fSendCurrentLine ,
									 int delay ) {
		if( nodeInfo == null )
			return ;
		// The node is refreshed only when the delayed task runs, so the scan sees the tree as it
		// stands after the delay rather than when the call was made. Any exception inside the task
		// is swallowed, so a node that went stale while waiting sends nothing instead of crashing
		// the handler thread.
		m_handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder  sb = new StringBuilder() ;
					nodeInfo.refresh() ;
					scanNodeInfo( nodeInfo , sb , fSendCurrentLine ) ;
					QC.recycle( nodeInfo ) ;

					// Nothing is sent when the scan produced no text, so an empty node never
					// clears the Braille display with a blank line.
					if (sb.length() > 0) {
						BmsAcc acc = new BmsAcc("Display") ;
						acc.text = sb.toString() ;
						m_bmsAccessConn.srvSendMessage(acc.toString());
					}

				} catch (Exception ex) {
					;
				}
			} }, delay ) ;
	}

	/**
	 * Returns true when every character is a control code below 32, and also for an empty
	 * sequence. A null argument is not handled and throws.
	 */
	protected boolean isEmptyText( CharSequence text ) {
		String str = text.toString() ;
		for( int i = 0 ; i < str.length() ; i++ ) {
			char c = str.charAt(i) ;
			if( 0 <= c && c < 32 )
				;
			else
				return false ;
		}
		return true ;
	}


	protected String scanNodeText( AccessibilityNodeInfo ani ){
		StringBuilder  sb = new StringBuilder() ;
		boolean flag = scanNodeTextSub( ani , sb ) ;
		// Returns null rather than an empty string when no node in the tree had any text, so
		// callers can tell "no text" apart from "empty text".
		return flag ? sb.toString() : null ;
	}

	/**
	 * Content description takes priority over text. A node that has either one is a leaf for this
	 * scan and its children are never visited; only nodes with neither are descended into. Returns
	 * true if at least one node in the subtree contributed text. Child texts are appended with no
	 * separator between them.
	 */
	protected boolean scanNodeTextSub( AccessibilityNodeInfo ani ,
									   StringBuilder  sb  )
	{
		if( ani == null )
			return false ;

		boolean flag = false ;

		CharSequence cs = ani.getContentDescription()  ;

		if( cs == null )
			cs = ani.getText() ;
		if( cs != null ) {
			String str = cs.toString();

			// When the view id has a user-defined label, the label is put in front of the text,
			// separated by one space, for example "Send OK".
			String label = ani.getViewIdResourceName() ;
			if( label != null ) {
				String nl = m_nodeLabel.getLabel( label ) ;
				if( nl != null ) {
					str = String.format( "%s %s" , nl , str ) ;
				}
			}

			sb.append(str);
			flag = true  ;
		}
		else {
			int clt =  ani.getChildCount()   ;
			for (int i = 0 ; i < clt; i++ ) {
				AccessibilityNodeInfo cni = ani.getChild(i);
				cni = QC.add( cni ) ;
				if (cni != null ) {
					flag |= scanNodeTextSub(cni, sb) ;
					QC.recycle( cni ) ;
				}
			}
		}
		return flag ;
	}




	protected void copyWindowText( boolean toBms ) {

		AccessibilityNodeInfo root = getActiveWindowRoot() ;
		if( root == null )
			return ;
		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.getWholeTreeText( root ) ;
		QC.recycle( root ) ;

		if( text == null || text.length() == 0 )
			;
		else if( ! toBms ) {
			ClipOperation clipboard = new ClipOperation(this) ;
			clipboard.setText( text );

			sendToastMessage( R.string.window_text_copyed ) ;
		}
		else {
			// What code 33 means is decided by the application handler that receives it. It reads
			// the text from "MessageString" and the toast from "ToastString".
			Message msg = m_bmsAccessConn.appGetHandler().
					obtainMessage( 33 );
			Bundle b = new Bundle();
			b.putString( "MessageString" , text );
			b.putString( "ToastString"   , getText( R.string.window_text_copyed ).toString() ) ;
			msg.setData( b );
			m_bmsAccessConn.appGetHandler().sendMessage( msg );
		}
	}


	protected void saveWindowText() {
		AccessibilityNodeInfo root = getActiveWindowRoot() ;
		if( root == null )
			return ;

		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.getWholeTreeText( root ) ;
		QC.recycle( root ) ;

		if( text == null || text.length() == 0 )
			;
		else {
			MemoUtil util = new MemoUtil(this) ;
			util.add(text,true) ;

			sendToastMessage( R.string.window_text_saved ) ;
		}
	}

	/**
	 * While a buffer exists, its contents are copied instead of the focused node, even after
	 * buffering has ended. The BMS path uses the toast that matches the source of the text, but
	 * the local clipboard path always shows the focus-text toast.
	 */
	protected void copyFocusText( boolean fToBms ) {

		String text ;
		String toast = null ;
		if( m_sbTextBuffer != null ) {
			text = m_sbTextBuffer.toString()  ;
			toast = getText( R.string.buffered_text_copyed ).toString() ;
		}
		else {
			AccessibilityNodeInfo root = getAccessibilityFocus();
			if( root == null )
				return ;

			AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet ) ;
			text = nscan.getWholeTreeText( root )  ;
			QC.recycle( root ) ;
			toast = getText( R.string.focus_text_copyed ).toString() ;
		}

		if( text == null || text.length() == 0 )
			;
		else if( ! fToBms ) {
			ClipOperation clipboard =new ClipOperation( this ) ;
			clipboard.setText( text );
			sendToastMessage( R.string.focus_text_copyed ) ;
		}
		else {

			Message msg = m_bmsAccessConn.appGetHandler().
					obtainMessage( 33 );
			Bundle b = new Bundle();
			b.putString( "MessageString" , text );
			if( toast != null )
				b.putString( "ToastString" , toast ) ;
			msg.setData( b );
			m_bmsAccessConn.appGetHandler().sendMessage(msg);
		}
	}

	/**
	 * A buffer, once it exists, takes priority over the focused node. The toast value stays 0 only
	 * if neither branch sets it, and in that case no toast is shown.
	 */
	protected void saveFocusText() {
		String text ;
		int toast = 0 ;
		if( m_sbTextBuffer != null ) {
			text = m_sbTextBuffer.toString()  ;
			toast = R.string.buffered_text_saved ;
		}
		else {
			AccessibilityNodeInfo root = getAccessibilityFocus();
			if( root == null )
				return ;

			AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
			text = nscan.getWholeTreeText( root ) ;
			QC.recycle( root ) ;
			toast = R.string.focus_text_saved ;
		}

		if( text == null || text.length()  == 0 )
			;
		else {
			MemoUtil util = new MemoUtil(this) ;
			util.add(text,true) ;

			if( toast != 0 )
				sendToastMessage( toast ) ;
		}
	}

	/**
	 * Each call appends the focused node's text to the buffer, so repeated calls collect several
	 * items. The start toast is shown only on the first call of a session.
	 */
	protected void  startTextBuffering() {
		if( m_sbTextBuffer == null )
			m_sbTextBuffer = new StringBuilder() ;
		if( ! m_textBuffering ) {
			m_textBuffering = true ;
			sendToastMessage( R.string.access_startBuffering ) ;
		}

		AccessibilityNodeInfo root = getAccessibilityFocus();

		if( root == null )
			return ;

		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.getWholeTreeText( root ) ;
		QC.recycle( root ) ;

		if( text != null && text.length() > 0 )
			m_sbTextBuffer.append( text )  ;
	}

	/**
	 * The first call only stops buffering and keeps the collected text so it can still be copied
	 * or saved. A second call discards the buffer. When there is no buffer at all, this does
	 * nothing.
	 */
	protected void  endTextBuffering() {
		if( m_textBuffering ) {
			m_textBuffering = false ;
			sendToastMessage( R.string.access_endBuffering ) ;
		}
		else if( m_sbTextBuffer != null ) {
			m_sbTextBuffer = null ;
			sendToastMessage( R.string.access_cancelBuffering ) ;
		}

	}


	protected void copyNodeTreeDump() {

		AccessibilityNodeInfo root = getActiveWindowRoot() ;
		if( root == null )
			return ;
		AccessNodeScan  nscan = new AccessNodeScan( this, this,m_accSet) ;
		String text = nscan.dumpTree( root ) ;
		QC.recycle( root ) ;

		if( text == null || text.length() == 0 )
			;
		else {
			Message msg = m_bmsAccessConn.appGetHandler().
					obtainMessage( 33 );
			Bundle b = new Bundle();
			b.putString( "MessageString" , text );
			b.putString( "ToastString"   , getText(R.string.node_tree_dump_copyed).toString() ) ;
			msg.setData(b);
			m_bmsAccessConn.appGetHandler().sendMessage(msg);
		}
	}



	protected boolean showAllNodesCommand() {
		m_accSet.showAllNodes = ! m_accSet.showAllNodes ;
		sendToastMessage( m_accSet.showAllNodes ? R.string.access_showAllNodesOn
				:R.string.access_showAllNodesOff ) ;
		return true ;
	}


	protected boolean performActionRecursive( int actionKey ) {

		AccessibilityNodeInfo root = getAccessibilityFocus();
		if( root == null )
			return false ;

		boolean flag = performActionRecursive(root,actionKey) ;
		QC.recycle( root ) ;
		return flag ;
	}

	/**
	 * Walks from the target up through its parents until one node accepts the action. The target
	 * itself is never recycled here because the caller owns it; every parent obtained on the way
	 * is recycled before moving on or leaving. Returns false when the root is reached without any
	 * node accepting the action.
	 */
	protected boolean performActionRecursive( AccessibilityNodeInfo target , int actionKey ) {
		if( target == null )
			return false ;
		boolean flag  ;

		AccessibilityNodeInfo curNode, nextNode ;

		// 実行できるノードが見つかるまで親ノードへ遡る
		for ( curNode = target ; ; ) {

			if( curNode.performAction( actionKey ) ) {
				if( curNode != target ) {
					QC.recycle( curNode ) ;
				}
				flag = true ;
				break ;
			}

			// getParent can throw on a node whose window has gone away; that is treated the same
			// as reaching the root.
			try {
				nextNode = curNode.getParent()  ;
				nextNode = QC.add( nextNode ) ;
			}
			catch( Exception ex ) {
				nextNode = null ;
			}

			if( curNode != target ) {
				QC.recycle( curNode ) ;
			}
			if( nextNode == null ) {
				flag = false ;
				break ;
			}
			curNode = nextNode ;

		}
		return flag ;
	}

	protected boolean performActionRecursive( int actionKey , Bundle paramBundle ) {

		AccessibilityNodeInfo root = getAccessibilityFocus();
		if( root == null )
			return false ;

		boolean flag = performActionRecursive( root , actionKey ,paramBundle ) ;

		QC.recycle( root ) ;

		return flag ;
	}

	/**
	 * Same upward walk as the two-argument version, passing the argument bundle to every
	 * performAction call; the same rules about ownership and recycling apply.
	 */
	protected boolean performActionRecursive( AccessibilityNodeInfo target , int actionKey  , Bundle paramBundle ) {
		if( target == null )
			return false ;
		boolean flag ;

		AccessibilityNodeInfo curNode, nextNode ;

		for ( curNode = target ; ; ) {

			if( curNode.performAction( actionKey , paramBundle ) ) {
				if( curNode != target ) {
					QC.recycle( curNode ) ;
				}
				flag = true ;
				break ;
			}

			try {
				nextNode = curNode.getParent() ;
				nextNode = QC.add( nextNode ) ;
			}
			catch( Exception ex ) {
				nextNode = null ;
			}

			if( curNode != target ) {
				QC.recycle( curNode ) ;
			}
			if( nextNode == null ) {
				flag = false ;
				break ;
			}
			curNode = nextNode ;

		}
		return flag ;
	}


	protected void prepareAccessMenu() {
		if( m_accMenu != null )
			return ;
		m_accMenu = new BmsAccMenu() ;
		m_accMenu.title = getText( R.string.accessmenu_title ).toString() ;

		ReadFromAssets rfa = new ReadFromAssets(this) ;
		List<String> list = rfa.readTextList("help/BmsAccessMenu.def") ;
		if( list != null ) {
			m_accMenu.addDefs( list );
		}
	}


	protected void processAccessMenuCommand() {
		// Menus are only sent to a BMS whose version key is 2 or higher.
		if( m_gbl.m_bmsVersionKey < 2 ) {
			sendToastMessage( R.string.access_connected_bms_not_support_this_feature ) ;
			return ;
		}
		// The menu is built once and reused; only the check state of ShowAllNodes is refreshed
		// before each send, so it always matches the current setting.
		prepareAccessMenu() ;
		if( m_accSet.showAllNodes )
			m_accMenu.setChecked( "AccBCmd:ShowAllNodes" ) ;
		else
			m_accMenu.setUnchecked( "AccBCmd:ShowAllNodes" ) ;

		m_bmsAccessConn.srvSendMessage( m_accMenu.toString() ) ;
	}



	/**
	 * Longer command names must be tested before shorter ones that share the same prefix, because
	 * an earlier startsWith would catch them: for example SwipeSpeed before Swipe, JumpLabel
	 * inside Jump, and LineAppendComma after LineAppend. Each substring offset equals the length
	 * of its prefix. Returns false only when no command matches.
	 */
	protected boolean performActionBmsCommand( String command ) {
		if( command.equals( "AccessMenu" ) ) {
			processAccessMenuCommand()  ;
		}
		else if( command.equals( "OpenMainWindow" ) ) {
			execBmsTerminal( MainActivity.class , null , false ) ;
		}

		else if( command.equals( "OpenMainMenuWindow" ) ) {
			execBmsTerminal( MainMenuActivity.class , null , true ) ;
		}
		else if( command.equals( "OpenKeyboardPicker" ) ) {
			execBmsTerminal_KeyboardPicker() ;
		}
		else if( command.equals( "OpenLauncher" ) ) {
			execBmsTerminal_Launcher() ;
		}
		else if( command.equals( "GetWindowTitle" ) ) {
			getWindowTitle() ;
		}
		else if( command.equals( "GetItemActions" ) ) {
			getItemActions() ;
		}

		else if( command.equals( "GetFocusPosition" ) ) {
			getFocusPosition() ;
		}

		else if( command.equals( "SaveWindowText" ) ) {
			saveWindowText();
		}
		else if( command.equals( "CopyWindowText" ) ){
			copyWindowText( true )  ;
		}
		else if( command.equals( "CopyLocalWindowText" ) ) {
			copyWindowText( false ) ;
		}
		else if( command.equals( "SaveFocusText" ) ) {
			saveFocusText();
		}
		else if( command.equals( "CopyFocusText" ) ){
			copyFocusText( true )  ;
		}
		else if( command.equals( "CopyLocalFocusText" ) ){
			copyFocusText( false )  ;
		}
		else if( command.equals( "StartBuffering" ) ){
			startTextBuffering()  ;
		}
		else if( command.equals( "EndBuffering" ) ){
			endTextBuffering()  ;
		}
		else if( command.equals( "CopyNodeTreeDump" ) ){
			copyNodeTreeDump()  ;
		}
		else if( command.equals( "ShowAllNodes" ) ) {
			showAllNodesCommand();
		}
		else if( command.startsWith( "SwipeSpeed" ) ) {
			setSwipeSpeed( command.endsWith("Up")) ;
		}
		else if( command.startsWith( "AutoCmdSpeed" ) ) {
			setAutoCmdSpeed( command.endsWith("Up")) ;
		}
		else if( command.startsWith( "GestureArea" ) ) {
			setGestureArea( command.substring(11));
		}
		else if( command.startsWith( "Swipe" ) ){
			accessViewScroll( command.substring(5) ) ;
		}
		else if( command.startsWith( "ExecShortcut" )){
			// Assumes the command has at least 13 characters; a bare "ExecShortcut" throws here.
			execShortcutCommand( command.charAt( 12 ));
		}
		else if( command.startsWith( "SetShortcut" )){
			setShortcutCommand( command.substring( 11 ));
		}
		else if( command.startsWith( "Jump" )){

			if( command.startsWith( "JumpLabel" ) )
				jumpCommand( true , command.substring( 9 ) ) ;
			else
				jumpCommand( false , command.substring( 4 )) ;
		}
		else if( command.startsWith( "ClickByHashCode:" ) ) {
			clickByHashCode( command.substring( 16 )) ;
		}
		else if( command.equals( "ClickAndLineEdit" )){
			clickAndLineEditCommand();
		}
		else if( command.equals( "ClickAndTextEdit" )){
			clickAndTextEditCommand();
		}
		else if( command.startsWith( "LineEdit" )){
			lineEditInsertCommand();
		}
		else if( command.startsWith( "LineInput:" ) ) {
			lineInputCommand( command.substring( 10) , false , null) ;
		}
		else if( command.startsWith( "LineInsert:" ) ) {
			lineInputCommand( command.substring( 11) , false , "Insert" ) ;
		}
		else if( command.startsWith("LineAppend:")) {
			lineInputCommand(command.substring(11), false, "Append");
		}
		else if( command.startsWith("LineAppendComma:")) {
			lineInputCommand(command.substring(16), false, "AppendComma");
		}
		else if( command.startsWith( "PasswordInput:" ) ) {
			lineInputCommand( command.substring( 14) , true , null ) ;
		}
		else if( command.startsWith( "PasswordInsert:" ) ) {
			lineInputCommand( command.substring( 15) , true , "Insert" ) ;
		}
		else if( command.startsWith( "PasswordAppend:" ) ) {
			lineInputCommand( command.substring( 15) , true , "Append" ) ;
		}
		else if( command.startsWith( "SendKeyInput" ) ) {
			sendKeyInputCommand( command.substring( 12) ) ;
		}
		else if( command.startsWith( "EditLabel" )){
			editNodeLabelCommand( command.substring( 9 )) ;
		}
		else if( command.startsWith( "GotoNextLabel" )){
			gotoNextLabel();
		}
		else if( command.startsWith( "GotoPreviousLabel" )){
			gotoPreviousLabel() ;
		}
		else if( command.startsWith( "ImportLabel" )){
			importNodeLabelCommand() ;
		}
		else if( command.startsWith( "ExportLabel" )){
			exportNodeLabelCommand();
		}
		else if( command.startsWith( "SearchNew" )){
			searchNewCommand( command.substring(9));
		}
		else if( command.startsWith( "MoveToHashCode:" ) ) {
			moveToHashCode( command.substring( 15 )) ;
		}
		else if( command.startsWith( "SearchNext" )){
			searchNextCommand( command.substring(10));
		}
		else if( command.startsWith( "SearchPrevious" )){
			searchPreviousCommand( command.substring(14));
		}
		else if( command.startsWith( "SearchFromFirst" )){
			searchFromFirstCommand( command.substring(15) ) ;
		}
		else if( command.startsWith( "SearchLeft" )){
			searchLeftCommand( command.substring(10));
		}
		else if( command.startsWith( "SearchRight" )){
			searchRightCommand( command.substring(11));
		}
		else if( command.startsWith( "SearchWeb" )){
			searchWebCommand( command.substring(9));
		}
		else if( command.startsWith( "InputMailAddress" )){
			inputMailAddressCommand( command.substring(16));
		}
		else if( command.startsWith( "InputPhoneNumber" )){
			inputPhoneNumberCommand( command.substring(16));
		}
		else if( command.startsWith( "InputUrl" )){
			inputUrlCommand( command.substring(8));
		}
		else if( command.startsWith( "OpenUrl:" )){
			openUrlCommand( command.substring(8));
		}
		else if( command.startsWith( "OpenWeb:" )){
			openWebBrowserCommand( command.substring(8));
		} else if (command.startsWith("MoveFocusTo")) {
			String p = command.substring(11);

			if (p.equals("Up")) {
				moveAccessibilityFocusCommand(View.FOCUS_UP);
			} else if (p.equals("Down")) {
				moveAccessibilityFocusCommand(View.FOCUS_DOWN);
			} else if (p.equals("Left")) {
				moveAccessibilityFocusCommand(View.FOCUS_LEFT);
			} else if (p.equals("Right")) {
				moveAccessibilityFocusCommand(View.FOCUS_RIGHT);
			} else if (p.equals("Forward")) {
				moveAccessibilityFocusCommand(View.FOCUS_FORWARD);
			} else if (p.equals("Backward")) {
				moveAccessibilityFocusCommand(View.FOCUS_BACKWARD);
			}
		}

		else if (command.startsWith( "ExecAlias" ))
			execAliasCommand( command.substring( 9 )) ;
		else if (command.startsWith( "SetAlias" ))
			setAliasCommand( command.substring( 8 )) ;



		else if( command.equals( "ShowPackageProperties" )) {
			showPackageProperties() ;
		} else
			return false ;
		return true ;
	}



	/**
	 * Behaviour depends on the setting: 0 ignores the swipe but still reports success; 1 performs
	 * a touch gesture; 2 and 3 move the node focus, and 3 also sets nextFlag. The direction comes
	 * from whether the parameter ends with Left or Right.
	 */
	protected boolean accessViewScroll( String param ) {

		if( m_apps == null )
			m_apps = ApplicationSettings.getInstance(this) ;
		switch( m_apps.accessViewScroll ) {
			case 0 :
				return true ;

			case 1 :
				// OS N 以降
				if (Build.VERSION.SDK_INT < 24)
					return false ;
				if( m_apps.disableTouchOperation )
					return false ;

				AccessGesture gesture = new AccessGesture( this ) ;
				gesture.setArea(m_gestureArea ) ;
				if (param.endsWith("Left")) {
					gesture.performSwipe( 3 ) ;
					return true ;
				} else if ( param.endsWith("Right")) {
					gesture.performSwipe( 4 ) ;
					return true ;
				} else
					return false ;

			case 2 :
			case 3 :
				boolean nextFlag  = ( m_apps.accessViewScroll == 3 ) ;
				int flag = 0 ;
				AccessNodeScan nscan = new AccessNodeScan(this, this, m_accSet) ;
				if (param.endsWith("Left"))
					flag = nscan.moveToPrevious( nextFlag ) ;
				else if ( param.endsWith("Right"))
					flag = nscan.moveToNext( nextFlag ) ;
				// A result of 0 means the focus did not move; a beep is played so the user gets
				// feedback.
				if( flag == 0 )
					playBeep( "-G8" );
				return flag == 0 ? false : true ;

			default :
				return false ;
		}
	}


	protected void execShortcutCommand( char ch ) {

		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE) ;
		// Shortcuts are refused while the keyguard is locked. The reason is shown on the display
		// and, when TTS is available, also spoken.
		if( km.isKeyguardLocked() ) {
			BmsAcc acc = new BmsAcc("Display") ;
			acc.speech = getText(R.string.device_is_locked).toString()  ;
			m_bmsAccessConn.srvSendMessage(acc.toString());
			if( m_gbl.m_ttsUtil != null )
				m_gbl.m_ttsUtil.speakText( acc.speech ) ;
		}

		else {
			execShortcut( ch , 1 ) ;
		}
	}




}
