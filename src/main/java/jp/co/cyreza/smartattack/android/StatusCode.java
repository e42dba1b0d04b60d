/*
 * Status result contract: numeric id, localized message and success flag.
 */
package jp.co.cyreza.smartattack.android;

import android.content.Context;

/**
 * ステータスコードインターフェース
 */
public interface StatusCode {

  public int getId();

  public String getMessage(Context context);

  public boolean isOK();
}
