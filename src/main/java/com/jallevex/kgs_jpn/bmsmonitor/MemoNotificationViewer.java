/*
 * Activity started from a memo notification's Open or Delete action. The "Action" extra picks the
 * mode. View shows the title and text passed in the intent. Delete removes the memo through
 * MemoUtil, cancels the notification and closes the activity straight away. The on-screen delete
 * button does the same delete for a memo being viewed.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

//テキストメモ表示画面
//	文字列を受け取ったら、TextViewに表示する。
public class MemoNotificationViewer extends BmsActivity {
	/**
	 * Filled from the intent extras in setTextView.
	 */
	protected TextView m_textView;					//テキスト表示ビュー
	//活動開始時
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_memo_notification_viewer);
		m_textView = (TextView) findViewById(R.id.text_view);

		Bundle data = getIntent().getExtras();
		if(data != null) {
			String action = data.getString("Action");
			if (action != null) {
				// An absent or unknown action leaves the layout empty but still wires up the
				// delete button.
				if (action.equals("View")) {
					setTextView();
				} else if (action.equals("Delete")) {
					deleteNotification();
					// Delete shows no screen; the activity closes right after removing the memo.
					finish();
				}
			}
		}
		Button delButton = (Button)findViewById(R.id.button_delete_text_memo);
		if(delButton != null) {
			delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteNotification();
					finish();
				}
			});
		}
	}
	//TextViewへ表示
	protected void setTextView() {
		try {
			//テキストの取得
			Bundle data = getIntent().getExtras();
			if(data != null) {
				String title = data.getString("Title");
				if(title != null) {
					this.setTitle(title);
				}
				String msg = data.getString("TextMessage");
				if(msg != null) {
					m_textView.setText(msg);
				}
				// Read after TextMessage, so an AssetsName extra replaces any message text shown.
				String assetsName = data.getString("AssetsName");
				if(assetsName != null) {
					m_textView.setText(new ReadFromAssets(getApplicationContext()).readText(assetsName));
				}
			}
		} catch(Exception ex) {
		}
	}
	//通知削除
	protected void deleteNotification() {
		try {
			//通知番号の取得
			Bundle data = getIntent().getExtras();
			if(data != null) {
				// Defaults to -1 so that a missing extra falls through to the FileNo branch; 0 is
				// accepted as a number.
				int notificationNo = data.getInt("NotificationNo", -1);
				if(notificationNo >= 0) {
					MemoUtil memoUtil = new MemoUtil(this);
					memoUtil.remove(notificationNo);

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					String tag = "com.jallevex.kgs_jpn.bmsmonitor.TextMemoTag";
					// The tag must match the one used in MemoData.setNotification, or the cancel
					// would not find the posted notification.
					notificationManager.cancel(tag, notificationNo);
				} else {
					int fileNo = data.getInt("FileNo", -1);
					if(fileNo >= 0) {
						MemoUtil memoUtil = new MemoUtil(this);
						memoUtil.removeFile(fileNo);

						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						String tag = "com.jallevex.kgs_jpn.bmsmonitor.TextMemoTag";
						// Here the file number is used as the notification id.
						notificationManager.cancel(tag, fileNo);
					}
				}
			}
		} catch(Exception ex) {
		}
	}

	//活動破棄時
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
