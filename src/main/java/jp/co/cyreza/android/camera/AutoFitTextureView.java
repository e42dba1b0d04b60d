/*
 * A plain TextureView subclass whose one constructor, used for layout inflation, passes both
 * arguments straight to TextureView.
 */
package jp.co.cyreza.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * カメラプレビュー用のTextureView（Camera2用。CameraActivityでは型としてのみ参照）
 */
public class AutoFitTextureView extends TextureView {

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
