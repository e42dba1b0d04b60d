package jp.co.cyreza.smartattack.android;

/**
 * SmartAttack用Intent定数クラスです。
 * 
 * 
 */
public final class SAIntent {

    /**
     * 画面遷移用Intentアクションを取得する
     * 
     */
    public static final String ACTION_TRANSTION =
            "jp.co.cyreza.smartattack.android.intent.action.TRANSTION";

    /**
     * ログイン付き画面遷移用Intentアクションを取得する
     * 
     */
    public static final String ACTION_TRANSTION_LOGIN =
            "jp.co.cyreza.smartattack.android.intent.action.TRANSTION_LOGIN";

    /**
     * ログイン用Intentアクションを取得する
     * 
     */
    public static final String ACTION_LOGIN =
            "jp.co.cyreza.smartattack.android.intent.action.LOGIN";


    /**
     * 初期設定用Intentアクションを取得する
     *
     */
    public static final String ACTION_INIT_SETTINGS =
            "jp.co.cyreza.smartattack.android.intent.action.INIT_SETTINGS";

    /**
     * エラー画面表示用Intentアクションを取得する
     * 
     */
    public static final String ACTION_VIEW_ERROR =
            "jp.co.cyreza.smartattack.android.intent.action.VIEW_ERROR";

    /**
     * データ更新用Intentアクションを取得する
     * 
     */
    public static final String ACTION_UPDATE =
            "jp.co.cyreza.smartattack.android.intent.action.UPDATE";

}
