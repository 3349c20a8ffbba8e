/*
 * Keeps the list of memos, newest first, and the counters for notification and file numbers, and
 * it is saved and loaded as XML by the Simple XML Persister. Items are added at index 0 and
 * removed by position. Items can also be found by title or by notification number. Changes set
 * memoModified so that the owner knows a save is needed. setNotification turns a memo into a
 * status-bar notification whose Open and Delete actions start MemoNotificationViewer with the
 * memo's notification number.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

//メモデータ
@Root
public class MemoData {
	/**
	 * Serialized as an element list; index 0 always holds the memo added last, because both insert
	 * methods add at the front.
	 */
	@ElementList
	public List<MemoItem> memoList = new ArrayList<MemoItem>();
	/**
	 * Last notification number handed out; it is pre-incremented before use, so the first memo
	 * notified gets 1, and 0 on an item means it has not been notified yet.
	 */
	@Element(required = false)
	public int nextNotificationNo;
	/**
	 * Last file number handed out, pre-incremented like nextNotificationNo, so fileNo 0 on an item
	 * means its text has no file.
	 */
	@Element(required = false)
	public int nextFileNo;

	/**
	 * Not annotated, so it is not stored in the XML; MemoUtil.save checks it and clears it.
	 */
	public boolean memoModified = false;
	//メモ数
	public int size() { return memoList.size(); }
	//メモ取得
	public MemoItem get(int position) {
		// Out-of-range positions, including negative ones, give null rather than throwing.
		if((position < 0) || (memoList.size() <= position)) {
			return null;
		} else {
			return memoList.get(position);
		}
	}
	//メモ検索
	public int searchByTitle(String title) {
		for(int i = 0; i < memoList.size(); i++) {
			// Compares with the stored title (the first line for file memos) and returns the first
			// match only; a duplicate title further down is never found.
			if(memoList.get(i).text.equals(title)) {
				return i;
			}
		}
		return -1;
	}
	//メモ検索
	public int searchByNotificationNo(int notificationNo) {
		for(int i = 0; i < memoList.size(); i++) {
			if(memoList.get(i).notificationNo == notificationNo) {
				return i;
			}
		}
		return -1;
	}
	//メモ追加
	public int insertMemo(String text) {
		memoModified = true;
		Calendar cal = Calendar.getInstance();
		// Inserting at 0 keeps the list newest first; the return value is therefore always 0.
		memoList.add(0, new MemoItem(text, cal.getTimeInMillis()));
		return 0;
	}
	//メモ削除
	public boolean removeMemo(Context context, int position) {
		if(position < 0) {
			return false;
		}
		// Deletes the backing file before dropping the item, so no Memo file is left behind for a
		// position that exists.
		if(position < memoList.size()) {
			memoModified = true;
			memoList.get(position).deleteFile(context);
			memoList.remove(position);
			return true;
		}
		return false;
	}
	//メモ削除
	public boolean removeMemoBefore(Context context, int position) {
		if(position < 0) {
			return false;
		}
		if(position >= memoList.size()) {
			return false;
		}
		memoModified = true;
		// Walks from the end down to position so that each remove leaves the lower indices
		// unchanged; with 5 items and position 2 it removes indices 4, 3, 2.
		for(int i = memoList.size() - 1; i >= position; i--) {
			memoList.get(i).deleteFile(context);
			memoList.remove(i);
		}
		return true;
	}
	//全メモ削除
	public void removeAllMemo(Context context) {
		memoModified = true;
		memoList.clear();
		// Deletes the item files in the data directory and resets nextFileNo, so the next file
		// memo starts again at Memo1.txt.
		DataIOUtil dataIo = new DataIOUtil(context, false);
		String dirName = "Data";
		dataIo.deleteData("VoiceMemo", dirName);
		nextFileNo = 0;
	}

	//新しいメモファイル作成
	public int insertMemoFile(Context context, String text, boolean notification) {
		memoModified = true;
		Calendar cal = Calendar.getInstance();
		// The constructor writes the text to MemoN.txt with the new file number and sets the title
		// from its first line.
		MemoItem memo = new MemoItem(context, ++nextFileNo, text, cal.getTimeInMillis());
		memoList.add(0, memo);
		if(notification) {
			// Gets a fresh number before posting, because setNotification uses notificationNo as
			// both the notification id and the request-code base.
			memo.notificationNo = ++nextNotificationNo;
			setNotification(context, memo);
		}
		return 0;
	}

	//メモ削除
	public boolean removeMemoFile(Context context, int fileNo) {
		for(int i = 0; i < memoList.size(); i++) {
			if(memoList.get(i).fileNo == fileNo) {
				removeMemo(context, i);
				return true;
			}
		}
		return false;
	}

	//メモの通知
	public void notify(Context context, MemoItem memo) {
		// 通知ID初期化
		if (memo.notificationNo == 0) {
			// Gives a number only on first use; later calls keep it, so the system replaces the
			// existing notification that has the same tag and id instead of adding a new one.
			memo.notificationNo = ++nextNotificationNo;
			// 通知セット
			setNotification(context, memo);
		} else {
			// 通知セット
			setNotification(context, memo);
		}
	}

	//通知セット
	public void setNotification(Context context, MemoItem memo) {
		String notificationTicker = context.getText(R.string.memo_notification_ticker).toString();
		String title = String.format("%s %s", memo.text, memo.getDateTimeString(context));
		String wholeText = memo.wholeText;
		int id = memo.notificationNo;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26 and above a notification needs a channel; creating a channel that already
		// exists does not create another one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8以上
			//チャンネル作成
			String channelId = "com.jallevex.kgs_jpn.bmsmonitor.TextMemo";
			String channelName = "ChannelName";
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, "com.jallevex.kgs_jpn.bmsmonitor.TextMemo") : new Notification.Builder(context);
		builder.setTicker(notificationTicker);

		builder.setContentTitle(title);

		//本文は最大5行のうちの2行以降
		String msgText = null;
		// Limit 5 keeps at most four line breaks as separators, and any further lines stay inside
		// the fifth piece; for example, "Title\nA\nB" gives ["Title","A","B"], and the body
		// becomes "A B ".
		String[] list = wholeText.split("\n", 5);
		StringBuilder sb = new StringBuilder();
		// A one-line memo has no body lines, so the whole line is shown as the text.
		if(list.length == 1) {
			sb.append(list[0]);
		} else {
			for(int i = 1; i < list.length; i++) {
				sb.append(list[i]);
				sb.append(" ");
				if(i < list.length - 1) {//さらに本文がある場合
					// The check runs only when more pieces follow, so a long last line is never
					// cut off; once the text reaches 50 characters, "..." is appended and the loop
					// stops.
					if(sb.length() >= 50) {//本文の1文字目から50文字超えてたら終了
						sb.append("...");
						break;
					}
				}
			}
		}
		msgText = sb.toString();
		builder.setContentText(msgText);

		builder.setSmallIcon(android.R.drawable.btn_dialog);

		//タップしても自動で消さない
		builder.setAutoCancel(false);
		//優先度を上げる
		if(Build.VERSION.SDK_INT < 26) {//Android 7以下
			builder.setPriority(Notification.PRIORITY_HIGH);
		}
		if(Build.VERSION.SDK_INT >= 24) {//Android 7以上
			//Android 7以上のみ
			builder.setGroup("com.jallevex.kgs_jpn.bmsmonitor.TextMemoGroup");
		}

		//通知タップ時の動作
		Intent intent = new Intent(context, MemoNotificationViewer.class);
		intent.putExtra("Action", "View");
		intent.putExtra("Title", title);
		intent.putExtra("TextMessage", wholeText);
		intent.putExtra("NotificationNo", id);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP									//起動するActivityより上のActivityを消す
			| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS									//履歴に残さない
			| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED									//必要ならタスクをリセットする
		);
		// Request codes id*10+1 and id*10+2 keep the Open and Delete intents distinct for each
		// memo; with FLAG_UPDATE_CURRENT a shared code would overwrite the other intent's extras.
		// For id 3 the codes are 31 and 32.
		PendingIntent contentIntent0 = PendingIntent.getActivity(context, id * 10 + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, context.getString(R.string.memo_notification_action_open), contentIntent0);
		builder.setContentIntent(contentIntent0);

		//削除アクション
		Intent intent2 = new Intent(context, MemoNotificationViewer.class);
		intent2.putExtra("Action", "Delete");
		intent2.putExtra("NotificationNo", id);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP									//起動するActivityより上のActivityを消す
			| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS									//履歴に残さない
			| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED									//必要ならタスクをリセットする
		);
		PendingIntent contentIntent2 = PendingIntent.getActivity(context, id * 10 + 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, context.getString(R.string.memo_notification_action_delete), contentIntent2);

		String tag = "com.jallevex.kgs_jpn.bmsmonitor.TextMemoTag";
		// The same tag and id are used by MemoNotificationViewer to cancel this notification.
		notificationManager.notify(tag, id, builder.build());
	}

	@Override
	public String toString() {
		Serializer serializer = new Persister();
		StringWriter xmlStrWriter = new StringWriter();
		String xml = null;
		try {
			// Any serialization error is swallowed and null is returned, and MemoUtil.save then
			// skips the write.
			serializer.write(this, xmlStrWriter);
			xml = xmlStrWriter.toString();
		} catch (Exception e) {
		}
		return xml;
	}
	//Xml文字列解析
	public static MemoData parseString(String xml) {
		MemoData setting = null;
		try {
			StringReader xmlStrReader = new StringReader(xml);
			Serializer serializer = new Persister();
			// Returns null when the XML cannot be read or parsed; MemoUtil.open then starts with
			// an empty MemoData.
			setting = serializer.read(MemoData.class, xmlStrReader);
		} catch (Exception e) {
		}
		return setting;
	}
}
