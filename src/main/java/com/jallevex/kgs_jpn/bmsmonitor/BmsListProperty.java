/*
 * Builds the column headers for a list view and scales each header width so that together they
 * fill a target width in density-independent units.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

// ListView情報クラス
public class BmsListProperty {
    // ListView種別
    public String type = "List";

    // ヘッダー情報
    public List<BmsLVHdr> lvHdrList;

    public BmsListProperty(Context context, String ty, int width, BmsLVHdr[] hdra) {
        type = ty;
        lvHdrList = new ArrayList<BmsLVHdr>();

        // A negative width means use the screen width, converted from pixels to dp by dividing by
        // density; for example, 1080 px at density 3.0 gives 360.
        if(width < 0) {
            // 画面幅を取得
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            width = (int) (metrics.widthPixels / metrics.density);
        }

        // チェック用合計値
        int mw = 0;
        for(BmsLVHdr lvh : hdra) {
            mw += lvh.width;
        }

        // Scaling is skipped when the widths sum to zero, which avoids a division by zero.
        if(mw > 0) {
            // 画面幅へ合わせ込み
            for (int ix = 0; ix < hdra.length; ix++) {
                // Each width is scaled in proportion, multiplying before dividing to keep integer
                // precision, and the BmsLVHdr objects in hdra are changed in place; widths 1 and 3
                // with width 360 give 90 and 270. Truncation can leave the total slightly under
                // width.
                hdra[ix].width = hdra[ix].width * width / mw;
            }
        }

        // ListViewヘッダー情報へ追加
        for(BmsLVHdr lvh : hdra) {
            lvHdrList.add(lvh);
        }
    }
}
