/*
 * Runs a WebView browser screen that hands page work to a BmsWebView helper and state and settings
 * work to a BmsWebClient, both built in onCreate around the same WebView. onCreate publishes
 * WebData to m_gbl if none exists, opens an optional "Command" extra as a URL or favorite short
 * name, and registers a key table chosen by m_noLink. Menu items and BMS key commands call the
 * same handler methods, which mostly forward to the helpers. onDestroy undoes onCreate: it ends
 * the link, cancels pending callbacks, unpublishes its own data and destroys the helpers and
 * WebView.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WebBrowserActivity extends BmsActivity implements BMSKeyEventHandlerInterface, BMSSelectionEventHandlerInterface {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still refers to this activity, so a
	 * newer instance created before an older one is destroyed keeps its reference.
	 */
	public static WebBrowserActivity m_curInstance = null;

	protected ProgressBar m_progressBar;
	protected WebView m_webView;
	protected String m_strCommand;
	/**
	 * Copied from m_gbl.m_noLink at creation; true selects the _forNoLink tag-list variants and
	 * the shorter key table, and both helpers are built with its negation.
	 */
	protected boolean m_noLink;
	/**
	 * Non-null only when this instance loaded the data itself; that ownership decides who saves it
	 * in onStop and who clears m_gbl.m_webData in onDestroy.
	 */
	protected WebData m_data;
	protected BmsWebView m_bmsWebView;
	protected BmsWebClient m_bmsWebClient;
	public boolean m_isActive;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; onDestroy removes any that are still pending.
	 */
	protected Handler m_handler = new Handler();


	public WebBrowserActivity() {
		super();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_curInstance = this;

		setTitle( R.string.webbrowser_title );

		// Only the first browser instance loads settings; if WebData is already published, m_data
		// stays null and this instance neither saves nor unpublishes it.
		if ( m_gbl.m_webData == null )
		{
			m_data = WebData.loadData( this );
			m_gbl.m_webData = m_data;
		}

		// A missing or unreadable extra leaves m_strCommand null, which execInitialCommand treats
		// as no command.
		try {

			Bundle extras = getIntent().getExtras();
	        if ( extras != null ) {
	        	m_strCommand = extras.getString("Command");
	        }

		} catch(Exception e) {
		}

		// 画面を消灯させない設定とする。
		Window window = getWindow();
        window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );


		setContentView( R.layout.web_activity_webbrowser );

		m_webView = (WebView) findViewById( R.id.webview );

		// Read once here, so the key table and the menu keep this value for the life of the
		// instance.
		m_noLink = m_gbl != null && m_gbl.m_noLink;
		m_bmsWebView = new BmsWebView(this, m_webView, m_noLink == false );
		m_bmsWebClient = new BmsWebClient(this, m_webView, m_bmsWebView, m_noLink == false );
		m_bmsWebView.onCreate( savedInstanceState );
		m_bmsWebClient.onCreate( savedInstanceState );

		m_progressBar = ( ProgressBar ) findViewById( R.id.progressbar );
		if ( m_progressBar != null )
		{
			initProgressBar();
			// Starts hidden; a later setProgressBar(true, n) shows it.
			setProgressBar(false, 0);
		}

		// Only on a fresh start; after recreation the saved state goes to BmsWebClient, and
		// neither the initial command nor the homepage is loaded.
		if ( savedInstanceState == null )
		{
			// Falls back to the homepage when there is no command or it resolves to no URL, for
			// example a short name that no favorite has.
			if ( execInitialCommand() == false )
			{
				m_bmsWebView.onGoHomepage();

			}
		}

		if ( m_noLink == false )
		{
			// Each entry binds a key code and flag value to a command method on the WebView.
			// Compared with the no-link table below, this one adds the two unnamed entries and a
			// second key for onGoBackCommand, and uses flag 1 instead of 2 for the homepage, back
			// and forward commands.
			setBmsRequestKeys( new BmsKeyReq[] {
					new BmsKeyReq( 9, 0,  m_webView.getId() )
				,	new BmsKeyReq( 9, 4,  m_webView.getId() )
				,	new BmsKeyReq( "onOpenUrlCommand", 79, 2, m_webView.getId() )
				,	new BmsKeyReq( "onFileHistoryCommand", 82, 2, m_webView.getId() )
				,	new BmsKeyReq( "onPageHistoryCommand", 78, 2, m_webView.getId() )
				,	new BmsKeyReq( "onViewDownloadFolderCommand", 68, 2, m_webView.getId() )
				,	new BmsKeyReq( "showSectionTagListCommand", 83, 6, m_webView.getId() )
				,	new BmsKeyReq( "showFormTagListCommand", 70, 6, m_webView.getId() )
				,	new BmsKeyReq( "showListTableTagListCommand", 84, 6, m_webView.getId() )
				,	new BmsKeyReq( "showLinkTagListCommand", 75, 6, m_webView.getId() )
				,	new BmsKeyReq( "onOpenFavoritesCommand", 76, 2, m_webView.getId() )
				,	new BmsKeyReq( "onCopyWholeTextCommand", 67, 6, m_webView.getId() )
				,	new BmsKeyReq( "rescanDomCommand", 87, 2, m_webView.getId() )
				,	new BmsKeyReq( "onGoHomepageCommand", 36, 1,  m_webView.getId() )
				,	new BmsKeyReq( "onGoBackCommand", 37, 1,  m_webView.getId() )
				,	new BmsKeyReq( "onGoForwardCommand", 39, 1,  m_webView.getId() )
				,	new BmsKeyReq( "onGoBackCommand", 8, 1,  m_webView.getId() )
				} );

			// Help text is set only in linked mode; when readFromAssets returns null, no help is
			// set.
			BmsHelpInfo helpInfo = BmsHelpInfo.readFromAssets( this, "help/WebBrowserApp.txt");
			if ( helpInfo != null )
				setBmsHelpInfo( helpInfo );
		}
		else
		{
			setBmsRequestKeys( new BmsKeyReq[] {
					new BmsKeyReq( "onOpenUrlCommand", 79, 2, m_webView.getId() )
				,	new BmsKeyReq( "onFileHistoryCommand", 82, 2, m_webView.getId() )
				,	new BmsKeyReq( "onPageHistoryCommand", 78, 2, m_webView.getId() )
				,	new BmsKeyReq( "onViewDownloadFolderCommand", 68, 2, m_webView.getId() )
				,	new BmsKeyReq( "showSectionTagListCommand", 83, 6, m_webView.getId() )
				,	new BmsKeyReq( "showFormTagListCommand", 70, 6, m_webView.getId() )
				,	new BmsKeyReq( "showListTableTagListCommand", 84, 6, m_webView.getId() )
				,	new BmsKeyReq( "showLinkTagListCommand", 75, 6, m_webView.getId() )
				,	new BmsKeyReq( "onOpenFavoritesCommand", 76, 2, m_webView.getId() )
				,	new BmsKeyReq( "onCopyWholeTextCommand", 67, 6, m_webView.getId() )
				,	new BmsKeyReq( "rescanDomCommand", 87, 2, m_webView.getId() )
				,	new BmsKeyReq( "onGoHomepageCommand", 36, 2,  m_webView.getId() )
				,	new BmsKeyReq( "onGoBackCommand", 37, 2,  m_webView.getId() )
				,	new BmsKeyReq( "onGoForwardCommand", 39, 2,  m_webView.getId() )
				} );
		}

		startBmsLink();


	}

	/**
	 * Set by a "SetFavorites:" command and consumed by the next onPageLoaded, so the page opened
	 * by that command is added to favorites.
	 */
	protected boolean m_setFavorites;

	/**
	 * Resolves m_strCommand to a URL and navigates, returning whether it did. A "SetFavorites:"
	 * prefix is stripped first, so "SetFavorites:news" loads the favorite whose shortName is
	 * "news" and marks it for adding; a value not starting with http: or https: is looked up as a
	 * short name.
	 */
	protected boolean execInitialCommand()
	{
		if ( m_strCommand == null || m_strCommand.length() == 0 )
			return false;

		if ( m_strCommand.startsWith("SetFavorites:" ) )
		{
			m_setFavorites = true;
			m_strCommand = m_strCommand.substring( "SetFavorites:".length() );
		}

		String url = null;
		if ( m_strCommand.startsWith( "https:" ) || m_strCommand.startsWith( "http:" ) )
		{
			url = m_strCommand;
		}
		else
		{
			// Reads m_gbl.m_webData rather than m_data, which is null when another instance owns
			// the shared data.
			if ( m_gbl.m_webData.favorites != null )
				url = m_gbl.m_webData.favorites.isShortName( m_strCommand );
		}

		// Cleared before navigating, so the command runs at most once.
		m_strCommand = null;

		if ( url != null )
		{
			m_bmsWebView.gotoUrl(url);
			return true;
		}
		else
			return false;
	}

	/**
	 * Only the first load after a SetFavorites command schedules addFavoritesCommand; the flag is
	 * reset before posting so later loads do nothing. The call runs one second later on m_handler
	 * and reads the title and URL the WebView has then; onDestroy cancels it if still pending.
	 */
	public void onPageLoaded()
	{
		if ( m_setFavorites )
		{
			m_setFavorites = false;

			m_handler.postDelayed( new Runnable()
			{
			    @Override
			    public void run()
			    {
			    	addFavoritesCommand();
			    }
			}, 1000 ); // 1 秒後処理


		}
	}

	protected void initProgressBar()
	{
		// Progress values passed to setProgressBar are on a 0 to 100 scale.
		m_progressBar.setMax( 100 );

	}

	/**
	 * Does nothing when the layout has no progress bar; hiding uses GONE so the bar takes no
	 * layout space, and progress is applied only when showing.
	 */
	public void setProgressBar( boolean visible, int progress )
	{
		if ( m_progressBar == null )
			return;

		if ( visible )
		{
			m_progressBar.setVisibility( View.VISIBLE );
			m_progressBar.setProgress( progress );
		}
		else
		{
			m_progressBar.setVisibility( View.GONE );
		}
	}


	/**
	 * Shared by the open-URL and favorites screens, because onActivityResult handles the URL both
	 * return the same way.
	 */
	public final int REQUEST_SELECT_URL = 100;

	@Override
	protected void onResume() {
		super.onResume();

		m_bmsWebClient.onResume();

		m_isActive = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so the flag is already false while the rest of pausing
		// runs.
		m_isActive = false;

		super.onPause();

		m_bmsWebClient.onPause();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		m_bmsWebClient.onSaveState( outState );
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );

		m_bmsWebClient.onRestoreState( savedInstanceState );
	}

	@Override
	public void onStop() {
		// m_data is the object published to m_gbl in onCreate, so favorites added through
		// m_gbl.m_webData are included in this save.
		if ( m_data != null )
		{
			m_data.saveData( this );
		}

		super.onStop();
	}

	@Override
    public void onDestroy() {

		endBmsLink();

		// Drops a pending delayed addFavoritesCommand so it cannot run after the WebView is
		// destroyed below.
		m_handler.removeCallbacksAndMessages( null );

		// Unpublished only while it is still this instance's object, so the next browser instance
		// loads the settings file again.
		if ( m_data != null && m_gbl.m_webData == m_data )
		{
			m_gbl.m_webData = null;
		}

		m_bmsWebView.onDestroy();
		m_bmsWebClient.onDestroy();
		if ( m_webView != null )
		{
			m_webView.destroy();
			m_webView = null;
		}
		m_bmsWebView = null;

		// 画面を消灯させない設定解除の設定とする。
		Window window = getWindow();
        window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		if ( m_curInstance == this )
			m_curInstance = null;

        super.onDestroy();
	}

    /**
     * Hides the tag-navigation items while BTConnected is false and the edit items in linked mode;
     * the show-all check mirrors the helper's current value.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webbrowser_menu, menu);

        if ( m_gbl.BTConnected() == false )
        {
    		MenuItem navi_section_list = menu.findItem(R.id.menu_navi_section_list);
    		if ( navi_section_list != null )
    			navi_section_list.setVisible( false );
    		MenuItem navi_form_list = menu.findItem(R.id.menu_navi_form_list);
    		if ( navi_form_list != null )
    			navi_form_list.setVisible( false );
    		MenuItem navi_list_table_list = menu.findItem(R.id.menu_navi_list_table_list);
    		if ( navi_list_table_list != null )
    			navi_list_table_list.setVisible( false );
    		MenuItem navi_link_list = menu.findItem(R.id.menu_navi_link_list);
    		if ( navi_link_list != null )
    			navi_link_list.setVisible( false );
    		MenuItem navi_tagid_list = menu.findItem(R.id.menu_navi_tagid_list);
    		if ( navi_tagid_list != null )
    			navi_tagid_list.setVisible( false );
        }

        if ( m_noLink == false )
        {
    		MenuItem menu_edit = menu.findItem(R.id.menu_edit);
    		if ( menu_edit != null )
    			menu_edit.setVisible( false );
     		MenuItem menu_edit_copy_title_and_url = menu.findItem(R.id.menu_edit_copy_title_and_url);
    		if ( menu_edit_copy_title_and_url != null )
    			menu_edit_copy_title_and_url.setVisible( false );
     		MenuItem menu_edit_copy_whole_text = menu.findItem(R.id.menu_edit_copy_whole_text);
    		if ( menu_edit_copy_whole_text != null )
    			menu_edit_copy_whole_text.setVisible( false );
        }

		MenuItem menu_show_all_items = menu.findItem(R.id.menu_show_all_items);
		// The findItem result is used without a null check, so the menu resource must contain this
		// item.
		menu_show_all_items.setChecked( m_bmsWebView.getShowAllItems() );

		setBmsOptionMenu( menu );

        return true;
    }

    /**
     * Each handled id returns true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch( id )
        {
        case R.id.menu_file_open_url:
        	onOpenUrlCommand();
        	return true;
        case R.id.menu_edit_copy_title_and_url:
        	onCopyTitleAndUrlCommand();
        	return true;
        case R.id.menu_edit_copy_whole_text:
        	onCopyWholeTextCommand();
        	return true;
        case R.id.menu_file_open_favorites:
        	onOpenFavoritesCommand();
        	return true;
        case R.id.menu_file_history :
            onFileHistoryCommand();
            return true;
        case R.id.menu_navi_page_history:
        	onPageHistoryCommand();
        	return true;
        case R.id.menu_file_open_download_folder:
        	onViewDownloadFolderCommand();
        	return true;
    	case R.id.menu_navi_section_list :
    		showSectionTagListCommand();
    		return true;
    	case R.id.menu_navi_form_list :
    		showFormTagListCommand();
    		return true;
    	case R.id.menu_navi_list_table_list :
    		showListTableTagListCommand();
    		return true;
    	case R.id.menu_navi_link_list:
    		showLinkTagListCommand();
    		return true;
    	case R.id.menu_navi_tagid_list:
    		showTagIdListCommand();
    		return true;
        case R.id.menu_file_go_homepage:
        	onGoHomepageCommand();
        	return true;
        case R.id.menu_show_all_items:
        	// Toggles from the item's check state, then reads the value back from the helper so
        	// the checkmark shows what the helper kept.
        	boolean checked = ! item.isChecked();
        	m_bmsWebView.setShowAllItems( checked );
			item.setChecked( m_bmsWebView.getShowAllItems() );
        	return true;
        case R.id.menu_rescan_dom:
        	rescanDomCommand();
        	return true;
        case R.id.menu_settings_set_as_homepage:
        	m_bmsWebView.onSetAsHomepageCommand();
        	return true;
        case R.id.menu_settings_add_favorites:
        	addFavoritesCommand();
        	return true;
        case R.id.menu_settings_clear_cookies:
        	m_bmsWebClient.onClearCookiesCommand();
        	return true;
        case R.id.menu_settings_clear_cache:
        	m_bmsWebClient.onClearCacheCommand();
        	return true;
        case R.id.menu_output_for_developers:
        	m_bmsWebView.toggleEnableLogging( item );
        	return true;
        case R.id.menu_send_html_source:
        	m_bmsWebView.sendHtmlSourceInfo();
        	return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Passes the decoded current URL as "current_url" when a page is loaded; the chosen URL comes
     * back through onActivityResult.
     */
    public void onOpenUrlCommand()
    {
        Intent intent = new Intent( this, SelectUrlActivity.class );
        String url = m_webView.getUrl();
        if ( url != null )
        {
        	url = m_bmsWebView.decodeUrl( url );
        	Bundle currentBundle = new Bundle();
            currentBundle.putString("current_url", url );
            intent.putExtras(currentBundle);
        }
    	startActivityForResult( intent, REQUEST_SELECT_URL );
    }

    public void onCopyTitleAndUrlCommand()
    {
    	m_bmsWebView.copyTitleAndUrl();
    }

    public void onCopyWholeTextCommand()
    {
    	m_bmsWebView.copyWholeText();
    }

    /**
     * Uses the same request code as onOpenUrlCommand, sends "SelectUrl" as the "Command" extra,
     * and its result is handled the same way.
     */
    public void onOpenFavoritesCommand()
    {
        Intent intent = new Intent( this, FavoritesSelectionActivity.class );
        Bundle inBundle = new Bundle();
        inBundle.putString("Command", "SelectUrl");
        String url = m_webView.getUrl();
        if ( url != null )
        {
        	url = m_bmsWebView.decodeUrl( url );
            inBundle.putString("current_url", url );
        }
        intent.putExtras( inBundle );
    	startActivityForResult( intent, REQUEST_SELECT_URL );
    }

    /**
     * Stores the current title with the decoded URL in the shared favorites; the spoken message
     * reports whether it was added or already present with the same title and URL.
     */
    public void addFavoritesCommand()
    {
    	String title = m_webView.getTitle();
    	String url = m_webView.getUrl();
    	url = m_bmsWebView.decodeUrl( url );

    	WebData_PageInfo pageInfo = new WebData_PageInfo( title, url );
    	if ( m_gbl.m_webData.favorites.add( pageInfo ) )
    	{
    		m_gbl.m_windowLink.speakText( this, String.format( getText( R.string.added_favorites_param ).toString(), title ) );
    	}
    	else
    	{
    		m_gbl.m_windowLink.speakText( this, String.format( getText( R.string.favorites_param_already_registered ).toString(), title ) );
    	}


    }

	/**
	 * Adds a favorite for an anchor in the page: for title T, URL U and idRef "sec1" it stores "T
	 * (sec1)" with "U#sec1", decoded after the fragment is appended.
	 */
	public void addFavoritesIdRef(String idRef) {
		String title = String.format("%s (%s)", m_webView.getTitle(), idRef);
		String url = m_webView.getUrl() + "#" + idRef;
		url = m_bmsWebView.decodeUrl( url );

		WebData_PageInfo pageInfo = new WebData_PageInfo( title, url );
		if ( m_gbl.m_webData.favorites.add( pageInfo ) )
		{
			m_gbl.m_windowLink.speakText( this, String.format( getText( R.string.added_favorites_param ).toString(), title ) );
		}
		else
		{
			m_gbl.m_windowLink.speakText( this, String.format( getText( R.string.favorites_param_already_registered ).toString(), title ) );
		}
	}

    public void onPageHistoryCommand()
    {
    	m_bmsWebView.pageHistory();
    }

    /**
     * The download-folder screen needs API 24 (N); older devices get a toast instead.
     */
    public void onViewDownloadFolderCommand()
    {
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
		{
			BmsToast.makeText( this, getText( R.string.require_version_24_or_more_message ).toString(), Toast.LENGTH_LONG ).show();
		}
		else
		{
	        Intent intent = new Intent( this, ViewDownloadFolderActivity.class );
	        intent.putExtra("InitialStorage", "UserDownload" );
	        startActivity( intent );
		}

    }

    /**
     * Lists each back/forward entry as title, tab, original URL, preselecting the current one.
     * Choosing entry i moves by i minus the current index, so selecting 1 while at 3 goes back
     * two.
     */
    public void onFileHistoryCommand()
    {
        String title = getText( R.string.webbrowser_history_list_title ).toString();

    	List<String> histList = new ArrayList<String>();
    	WebBackForwardList backForwardList = m_webView.copyBackForwardList();
    	for ( int i = 0; i < backForwardList.getSize(); i++ )
    	{
    		WebHistoryItem item = backForwardList.getItemAtIndex( i );
    		histList.add( item.getTitle() + "\t" + item.getOriginalUrl() );
    	}

    	int selIndex = backForwardList.getCurrentIndex();

    	new BmsListBoxParams( this, title, histList, selIndex )
    	{
    		@Override
    		public void onResult() {
    			if ( result == 1 )
    			{
    				// The list is copied again at result time so the offset is computed against
    				// the history as it is then; an index outside its size is ignored.
    				WebBackForwardList backForwardList = m_webView.copyBackForwardList();
    				if ( 0 <= selection && selection < backForwardList.getSize() )
    				{
    					int curIndex = backForwardList.getCurrentIndex();
    					m_webView.goBackOrForward( selection -  curIndex );
    				}
    			}
    		}
    	}.show();

    }

    /**
     * Each tag-list command below picks the _forNoLink variant when m_noLink is set.
     */
    public void showSectionTagListCommand()
    {
    	if ( m_noLink )
    		m_bmsWebView.showSectionTagList_forNoLink();
    	else
    		m_bmsWebView.showSectionTagList();
    }

    public void showFormTagListCommand()
    {
    	if ( m_noLink )
    		m_bmsWebView.showFormTagList_forNoLink();
    	else
    		m_bmsWebView.showFormTagList();
    }

    public void showListTableTagListCommand()
    {
    	if ( m_noLink )
    		m_bmsWebView.showListTableTagList_forNoLink();
    	else
    		m_bmsWebView.showListTableTagList();
    }

    public void showLinkTagListCommand()
    {
    	if ( m_noLink )
    		m_bmsWebView.showLinkTagList_forNoLink();
    	else
    		m_bmsWebView.showLinkTagList();
    }

    public void showTagIdListCommand()
	{
		if ( m_noLink )
			m_bmsWebView.showTagIdList_forNoLink();
		else
			m_bmsWebView.showTagIdList();
	}

    public void onGoHomepageCommand()
    {
    	m_bmsWebView.onGoHomepage();
    }

    public void onGoBackCommand()
    {
    	m_bmsWebView.onGoBack();
    }

    public void onGoForwardCommand()
    {
    	m_bmsWebView.onGoForward();
    }

    public void rescanDomCommand()
    {
    	m_bmsWebView.scanPageInfo( null );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK replies to REQUEST_SELECT_URL are handled, and data must carry extras;
    	// the returned "url" is re-encoded and nothing loads if encodeUrl returns null.
    	if ( requestCode == REQUEST_SELECT_URL && resultCode == RESULT_OK )
    	{
    		String result = data.getExtras().getString( "url" );
    		result = m_bmsWebView.encodeUrl( result );
    		if ( result != null )
    			m_webView.loadUrl( result );
    	}
    }

	@Override
	public void onBmsSelectedAtPos(View view, int pos) {

		// Selections on other views are ignored.
		if ( view == m_webView )
		{
			m_bmsWebView.onBmsSelectedOnWebView( pos );
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Events that BmKeyEvent.convert maps and processBmKeyEvent consumes stop here; all others
    	// take normal dispatch.
    	BmKeyEvent bmkeyEvent = BmKeyEvent.convert( event );
    	if ( bmkeyEvent != null && processBmKeyEvent( this.getClass(), bmkeyEvent ) )
    	{
    		return true;
    	}
        return super.dispatchKeyEvent( event );
    }

	@Override
	public void onBmsKeyAtPos(View view, int keyCode, int keyFlags, int action) {
		// The helper gets the first chance at keys on the WebView; keys it does not handle, and
		// keys on other views, go to execCmd with this class.
		if ( view == m_webView )
		{
			if ( m_bmsWebView.onBmsKeyOnWebView( keyCode, keyFlags, action ) )
				return;
		}

		execCmd( this.getClass(), keyCode, keyFlags );
	}

	@Override
	public void onBmsCharAtPos(View view, int charCode, int keyFlags, int action) {
		// Unlike keys, characters the helper does not handle are dropped.
		if ( view == m_webView )
		{
			if ( m_bmsWebView.onBmsCharOnWebView( charCode, keyFlags, action ) )
				return;
		}
	}

	@Override
	public void onBmsClickAtPos(View view, int clickType, int pos) {

		// Only click type 0 is acted on.
		if ( clickType == 0 )
			m_bmsWebView.clickAtPos( pos );
	}


	public void syncCurPos( float posXpercent, float posYpercent )
	{
		m_bmsWebView.syncCurPos( posXpercent, posYpercent );
	}

	public void isEditableCheck()
	{
		m_bmsWebView.isEditableCheck();
	}

	public boolean isEditableState() {
		return m_bmsWebView.isEditableState();
	}


}
