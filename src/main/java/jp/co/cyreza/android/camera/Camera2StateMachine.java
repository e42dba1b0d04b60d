package jp.co.cyreza.android.camera;

/**
 * Camera2の状態管理（CameraActivityでは型としてのみ参照。撮影はSimpleCameraが行う）
 */
public class Camera2StateMachine {
}
