/*
 * Lists the launcher activities installed on the device and shows them in a GridView, most
 * recently launched first, with each app's assigned shortcut name. The constructor loads the
 * launch history and the shortcut settings before listing apps, because the listing copies launch
 * times and shortcut names from both into each AppInfo. Every user action works on the shared
 * appsList by grid position: launching, opening the settings screen, binding a key or alias, and
 * selecting by key or by screen rectangle. appNameList is rebuilt from appsList after each change
 * so that the adapter's item count stays equal to appsList. The static helpers query the package
 * manager afresh and do not touch instance state.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyAppListUI {
    private GridView gridView;
    private Context m_context;
    private List<AppInfo> appsList;
    private List<String> appNameList;
    private AppHistoryList m_appHistoryData;
    private AppShortcutList m_appShortcutList;
    /**
     * Created last in the constructor, so setAppNameList can run earlier while this is still null
     * and skip the adapter notification.
     */
    AppListAdapter appListAdapter;

    public MyAppListUI(Context context, GridView view) {
        gridView = view;
        m_context = context;

        appsList = new ArrayList<AppInfo>();
        appNameList = new ArrayList<String>();
        // Both stores must be loaded before ListupApps, which reads launch times and shortcut
        // names from them; the sort then depends on those launch times.
        loadHistoryData();
        loadShortcutData();
        ListupApps();
        sortByUsage();

        setAppNameList();
        appListAdapter = new AppListAdapter(context, appNameList, gridView);
    }

    // 選択中のアプリの起動
    public void execApp(int index) {
        // The index is a grid position, valid only because appsList and the grid share one order.
        AppInfo info = appsList.get(index);
        PackageClassInfo apk = new PackageClassInfo(info.packageName, info.className);
        if (apk.start(m_context)) {
            // Only a successful start updates the launch time, and the grid is not re-sorted here,
            // so positions stay stable until the next sortByUsage.
            info.lastLaunched = System.currentTimeMillis();
            m_appHistoryData.setLastLaunched(apk.packageName, apk.className, info.lastLaunched);
            Toast.makeText(m_context, info.label.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // 選択中のアプリ詳細画面を開く
    public void openAppDetailSettings(int index) {
        final AppInfo info = appsList.get(index);

        Intent intent = new Intent();
        // Opens the system's per-app settings screen, addressed by a URI of the form
        // "package:<name>".
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.parse("package:" + info.packageName.toString());
        intent.setData(uri);
        m_context.startActivity(intent);
    }

    // インストールされているアプリをリストアップする
    public void ListupApps() {
        ListupApps(m_context, appsList);

        for (AppInfo info : appsList) {
            // Overwrites each entry's launch time and shortcut name from the stores; entries with
            // no history keep whatever value getLastLaunched returns for an unknown pair.
            info.lastLaunched = m_appHistoryData.getLastLaunched(info.packageName, info.className);
            info.shortcutName = m_appShortcutList.getShortcutName(info.packageName, info.className);
        }
    }

    /**
     * Collects every activity that answers MAIN with the LAUNCHER category, the set a home screen
     * would show, and appends it to the given list without clearing it first.
     */
    static void ListupApps(Context context, List<AppInfo> appsList) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : apps) {
            if (ri.activityInfo == null) continue;
            AppInfo info = new AppInfo();
            info.label = ri.loadLabel(pm);
            info.packageName = ri.activityInfo.packageName;
            // className is left null for non-exported activities; the shortcut matching in
            // processShortcutKey and setShortcutKey treats that null as "package only".
            if (ri.activityInfo.exported) {
                info.className = ri.activityInfo.name;
            }
            info.icon = ri.activityInfo.loadIcon(pm);
            info.isSystem = isSystemPackage(ri);
            appsList.add(info);
        }
    }

    private static boolean isSystemPackage(ResolveInfo ri) {
        if (ri.activityInfo == null) {
            return false;
        }
        // System apps are those whose ApplicationInfo has the FLAG_SYSTEM bit set.
        return ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                ? true : false;
    }

    protected void sortByUsage() {
        // Orders by last launch time descending, then system apps before user apps, then label
        // ascending. For example, launch times 100 and 200 give l = -100, so the method returns 1
        // and the app launched at 200 goes first. Equal times with one system app put the system
        // app first. Entries with a null label compare as equal at the last step.
        Comparator<AppInfo> comparator = new Comparator<AppInfo>(){
            @Override
            public int compare(AppInfo a, AppInfo b) {
                long l = a.lastLaunched - b.lastLaunched;
                if (l < 0) return 1;
                else if (l > 0) return -1;

                if (a.isSystem != b.isSystem) {
                    return a.isSystem ? -2 : 2; // システムアプリを優先
                }
                if (a.label == null || b.label == null) {
                    return 0;
                }
                String s = a.label.toString();
                String t = b.label.toString();
                int r = s.compareTo(t);
                if (r < 0) return -3;
                else if (r > 0) return 3;
                return 0;
            }
        };

        Collections.sort(appsList, comparator);
    }

    /**
     * Refreshes only the shortcut names, after a key or alias changes; launch times and order are
     * left as they are.
     */
    protected void updateShortcutView() {
        for (AppInfo info : appsList) {
            info.shortcutName = m_appShortcutList.getShortcutName(info.packageName, info.className);
        }
    }

    // 名前リストを更新する
    protected void setAppNameList() {
        // getView reads appsList by position, so this list mainly supplies the adapter's item
        // count and must be rebuilt whenever appsList changes.
        appNameList.clear();
        for (AppInfo info : appsList) {
            appNameList.add(info.label.toString());
        }
        if (appListAdapter != null) appListAdapter.notifyDataSetChanged();
    }

    // ShiftやCtrlキーと組み合わせたアルファベットキーを処理する
    public boolean processShortcutKey(int keyCode, int metaState) {
        // 定義されたショートカットを取得する
        AppShortcutInfo shortcut = m_appShortcutList.getAssignedShortcutInfo(keyCode, metaState);
        if (shortcut == null) {
            // The key code is cast straight to a char for display, so the message shows the
            // character with that numeric value.
            String str_undefined = String.format(m_context.getText(R.string.access_shortcut_undefined_param).toString(), new String(new char[]{(char) keyCode}));
            Toast.makeText(m_context, str_undefined, Toast.LENGTH_SHORT).show();
            return false;
        }

        // アプリのリストを探索してスクロールする
        for (int n = 0; n < appsList.size(); n++) {
            AppInfo info = appsList.get(n);
            // An entry matches when the package names are equal and either both class names are
            // null or both are set and equal.
            if (info.packageName.equals(shortcut.packageName)) {
                if (info.className != null) {
                    if (shortcut.className == null) continue;
                    if (!info.className.equals(shortcut.className)) continue;
                } else if (shortcut.className != null) {
                    continue;
                }
                // Moves the grid selection to the bound app; it does not launch it.
                gridView.setSelection(n);
                return true;
            }
        }
        return false;
    }

    // 選択中アプリのAppInfoを取得する
    public AppInfo getSelectedAppInfo() {
        int n = gridView.getSelectedItemPosition();
        if (n < 0) return null;

        return appsList.get(n);
    }

    // キーを使って設定する
    public boolean setShortcutKey(int keyCode, int metaState) {
        // Works on the currently selected grid item; a negative position means nothing is
        // selected, and the key is then left unchanged.
        int n = gridView.getSelectedItemPosition();
        if (n < 0) return false;
        AppInfo info = appsList.get(n);

        // 同じ組み合わせが同じアプリに設定済みなら解除する（トグル動作）
        AppShortcutInfo shortcut = m_appShortcutList.getAssignedShortcutInfo(keyCode, metaState);
        // The toggle compares only the package name, so a key bound to any activity of the
        // selected app's package is cleared rather than rebound.
        if (shortcut != null && shortcut.packageName.equals(info.packageName.toString())) {
            m_appShortcutList.deleteShortcutKey(keyCode, metaState);
            m_appShortcutList.save(m_context);
            updateShortcutView();
            setAppNameList();

            String str_unset = String.format(m_context.getText(R.string.access_unset_shortcut_param).toString(), new String(new char[]{(char) keyCode}),shortcut.label);
            Toast.makeText(m_context, str_unset, Toast.LENGTH_SHORT).show();
        } else {
            // 定義する
            String clazz = (info.className != null) ? info.className.toString() : null;
            // Each branch saves right away and then refreshes the shortcut names and the adapter,
            // so the grid shows the new binding straight after the toast.
            m_appShortcutList.addShortcut(m_context, info.packageName.toString(), clazz, keyCode, metaState);
            m_appShortcutList.save(m_context);
            updateShortcutView();
            setAppNameList();

            String str_set = String.format(m_context.getText(R.string.access_set_shortcut_param).toString(), new String(new char[]{(char) keyCode}),info.label);
            Toast.makeText(m_context, str_set, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    // 選択中のアプリ名にエイリアスを設定する
    public boolean setShortcutAlias(String alias) {
        int n = gridView.getSelectedItemPosition();
        if (n < 0) return false;
        AppInfo info = appsList.get(n);

        // 上書きして更新（保存）する
        String clazz = (info.className != null) ? info.className.toString() : null;
        // Uses the alias form of addShortcut with the same package and class pair, so an existing
        // entry for that activity is overwritten.
        m_appShortcutList.addShortcut(m_context, info.packageName.toString(), clazz, alias);
        m_appShortcutList.save(m_context);
        updateShortcutView();
        setAppNameList();

        String str_alias = String.format(m_context.getText(R.string.access_set_alias_param).toString(), info.label, alias);
        Toast.makeText(m_context, str_alias, Toast.LENGTH_SHORT).show();

        return true;
    }

    // 座標を指定してアプリを選択する
    protected boolean selectListItem(Rect rect) {
        // Uses the centre of the rectangle as the hit point. For example, left 100, right 300, top
        // 200 and bottom 400 give the point (200, 300).
        int x = (rect.left + rect.right) / 2;
        int y = (rect.top + rect.bottom) / 2;

        GridView listView = gridView;
        int iStart = listView.getFirstVisiblePosition();
        // Only the visible child views are checked; child index i corresponds to adapter position
        // iStart + i.
        int iEnd = listView.getChildCount();

        for (int i = 0; i < iEnd; i++) {
            View listItem = listView.getChildAt(i);
            if (listItem == null) continue;

            int[] xy = new int[]{0, 0};
            listItem.getLocationOnScreen(xy);   // Statusbar高さとpaddingを含む

            int w = listItem.getWidth();
            int h = listItem.getHeight();

            // Both the point and the child's location are screen coordinates, so the test is
            // independent of the grid's own offset.
            if (xy[0] <= x && x < (xy[0] + w) && xy[1] <= y && y < (xy[1] + h)) {
                listView.setSelection(iStart + i);
                return true;
            }
        }

        return false;
    }

    // アプリの起動履歴を読み込む
    protected void loadHistoryData() {
        // A null result from load is replaced with an empty history, so later calls can use
        // m_appHistoryData without a null check.
        m_appHistoryData = AppHistoryList.load(m_context);
        if (m_appHistoryData == null) {
            m_appHistoryData = new AppHistoryList();
        }
    }

    // アプリの起動履歴を保存する
    public void saveHistoryData() {
        if (m_appHistoryData != null) {
            m_appHistoryData.save(m_context);
        }
    }

    // ショートカットの設定を読み込む
    protected void loadShortcutData() {
        // A failed or empty load likewise yields an empty shortcut list rather than null.
        m_appShortcutList = AppShortcutList.load(m_context);
        if (m_appShortcutList == null) {
            m_appShortcutList = new AppShortcutList();
        }
    }

    // ショートカットの設定を保存する
    public void saveShortcutData() {
        if (m_appShortcutList != null) {
            m_appShortcutList.save(m_context);
        }
    }

    // アプリ名でアプリ情報を取得する
    public static List<AppInfo> getAppListByLabel(Context context, String label) {
        List<AppInfo> base = new ArrayList<AppInfo>();
        // Builds a fresh listing on each call. Labels are compared exactly, and the result may be
        // empty or may hold several activities that share a label.
        ListupApps(context, base);

        List<AppInfo> list = new ArrayList<AppInfo>();
        for (AppInfo info : base) {
            if (info.label.toString().equals(label)) {
                list.add(info);
            }
        }
        return list;
    }

    // パッケージ名でアプリ情報を取得する
    public static List<AppInfo> getAppListByPackageName(Context context, String packageName) {
        List<AppInfo> base = new ArrayList<AppInfo>();
        // The package name is matched exactly, so a package with several launcher activities
        // returns one entry for each.
        ListupApps(context, base);

        List<AppInfo> list = new ArrayList<AppInfo>();
        for (AppInfo info : base) {
            if (info.packageName.toString().equals(packageName)) {
                list.add(info);
            }
        }
        return list;
    }

    // アプリの一覧表示用
    public class AppListAdapter extends ArrayAdapter<String> {
        Context context;

        public AppListAdapter(Context context, List<String> appnameList, GridView view) {
            // Passes 0 as the layout resource because getView inflates its own item layout; the
            // constructor also attaches itself to the grid.
            super(context, 0, appnameList);
            this.context = context;

            view.setAdapter(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflator.inflate(R.layout.layout_app_list_item, null);
            }

            //現在参照しているappを取得
            AppInfo info = appsList.get(position);

            //layoutからIDで対象のView参照
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(info.label);   //名前表示
            ImageView imageView = (ImageView) view.findViewById(R.id.img);
            imageView.setImageDrawable(info.icon);  //アイコン表示
            TextView shortcutName = (TextView) view.findViewById(R.id.shortcutName);    //ShortcutKey名
            // A recycled view may still show a previous item's shortcut text, so the text is
            // cleared when this app has none.
            if (info.shortcutName != null) {
                shortcutName.setText(info.shortcutName);
            }
            else {
                shortcutName.setText("");
            }
            return view;
        }
    }
}; // end of class
