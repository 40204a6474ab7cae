package jp.belmelia.android.katsuuramate.task;

import android.content.Context;

/**
 * 基底タスククラス
 */
public abstract class AbstractTask {
    /* Context */
    protected final Context mContext;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public AbstractTask(Context context) {
        // Holds the context for subclasses; it is set once here and never replaced.
        mContext = context;
    }

    /**
     * コンテキスト取得
     *
     * @return コンテキスト
     */
    protected Context getContext() {
        return mContext;
    }
}
