/*
 * Shows a MainSurfaceView as the activity's whole screen; that view then starts its own drawing
 * thread for each surface.
 */
package jp.co.talnetra.kyag.surfacephysics;

import android.app.Activity;
import android.os.Bundle;

/**
 * MainSurfaceViewを表示するアクティビティ
 */
public class MainActivity extends Activity {
    /**
     * MainSurfaceViewを画面に設定する。
     * @param savedInstanceState 保存された状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MainSurfaceView(this));
    }
}
