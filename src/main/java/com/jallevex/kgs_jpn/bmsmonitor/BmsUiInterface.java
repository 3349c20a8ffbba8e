package com.jallevex.kgs_jpn.bmsmonitor;

import android.app.Activity;

// ユーザ問い合わせInterface
public interface BmsUiInterface {
    // 呼び出し元
    Activity getOwner();

    // キーリクエスト(必要がなければ空リストを返す)
    BmsKeyReq[] getKeyRequest();

    // 送信結果処理
    void onResult();

}
