/*
 * Ties the surface lifecycle and touches to a MainThread kept in mThread. surfaceCreated builds
 * and starts one thread per surface, surfaceChanged and onTouchEvent pass the size and the touch
 * point to it, and surfaceDestroyed asks it to end and then waits. mThread is set only in
 * surfaceCreated, so that call must come first.
 */
package jp.co.talnetra.kyag.surfacephysics;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * MainThreadに描画させるSurfaceView
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * 描画スレッド
     */
    private MainThread mThread;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public MainSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * サーフェスごとに描画スレッドを作って開始する。
     * @param holder サーフェスホルダー
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is needed each time, because a Thread that has already run can't be started
        // again.
        mThread = new MainThread(holder, getContext());
        mThread.start();
    }

    /**
     * サーフェスの大きさを描画スレッドに伝える。
     * @param holder サーフェスホルダー
     * @param format ピクセル形式
     * @param width 幅
     * @param height 高さ
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mThread.setSurfaceSize(width, height);
    }

    /**
     * 描画スレッドに終了を指示し、終わるまで待つ。
     * @param holder サーフェスホルダー
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mThread.endReq();
        try {
            // Waiting here keeps the thread off the surface once this method returns, unless the
            // wait is interrupted.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * タッチした位置をターゲットにする。
     * @param event タッチイベント
     * @return 常にtrue
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mThread.setTarget(event.getX(), event.getY());
        // Returning true consumes every event, so moves as well as downs reach setTarget.
        return true;
    }
}
