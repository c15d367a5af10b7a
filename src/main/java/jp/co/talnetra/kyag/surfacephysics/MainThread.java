package jp.co.talnetra.kyag.surfacephysics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * SurfaceViewに対して描画を行うためのスレッド
 */
public class MainThread extends Thread {
    /**
     * サーフェスのハンドル
     */
    private SurfaceHolder surfaceHolder = null;

    /**
     * 終了要求
     */
    private volatile boolean mEnd = false;

    /**
     * 赤の色指定
     */
    private Paint red;

    /**
     * 黒の色指定
     */
    private Paint black;

    /**
     * 緑の色指定
     */
    private Paint green;

    /**
     * ターゲットのX座標
     */
    private float mTargetX;

    /**
     * ターゲットのY座標
     */
    private float mTargetY;

    /**
     * サークルのX座標
     */
    private float mCircleX = 0;

    /**
     * サークルのY座標
     */
    private float mCircleY = 0;

    /**
     * サークルのdX
     */
    private float mDx = 0;

    /**
     * サークルのdY
     */
    private float mDy = 0;

    /**
     * 背景イメージデータ
     */
    private Bitmap mBackgroundImage;

    /**
     * 元の背景イメージデータ
     */
    private Bitmap mOriginalImage;

    /**
     * Canvas高さ
     */
    private int mCanvasHeight;

    /**
     * Canvas幅
     */
    private int mCanvasWidth;

    /**
     * コンストラクタ
     * @param surfaceHolder サーフェスホルダー
     * @param context コンテキスト
     */
    public MainThread(SurfaceHolder surfaceHolder, Context context) {
        this.surfaceHolder = surfaceHolder;
        this.red = new Paint();
        this.red.setColor(Color.RED);
        this.black = new Paint();
        this.black.setColor(Color.BLACK);
        this.green = new Paint();
        this.green.setColor(Color.GREEN);
        mBackgroundImage = mOriginalImage = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.space);
    }

    /* (非 Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Each pass draws one frame. The loop ends only after endReq sets mEnd, once the frame in
        // progress is finished.
        while (!mEnd) {
            Canvas c = null;
            try {
                c = surfaceHolder.lockCanvas(null);
                // Holding the surfaceHolder lock while drawing keeps setSurfaceSize from changing
                // the size, target or bitmap mid-frame.
                synchronized (surfaceHolder) {
                    doDraw(c);
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    /**
     * スレッド終了指示
     */
    public void endReq() {
        mEnd = true;
    }

    /**
     * 描画ルーチン本体
     * @param canvas キャンバス
     */
    public void doDraw(Canvas canvas) {
        synchronized (canvas) {
            // 画面を黒く塗りつぶす。
            canvas.drawRect(0, 0, mCanvasWidth, mCanvasHeight, black);
            // Drawn after the black fill, so the fill shows only where the bitmap does not reach,
            // such as before setSurfaceSize scales it.
            canvas.drawBitmap(mBackgroundImage, 0f, 0f, null);

            // 終点に対する、サークルの移動向きに関する判定。
            if (mTargetX > mCircleX) {
                // Velocity, not position, steps by 1 per frame toward the target, so the circle
                // overshoots and swings back like a spring. Each axis is handled on its own.
                mDx += 1.0;
            } else if (mTargetX < mCircleX) {
                mDx -= 1.0;
            }

            if (mTargetY > mCircleY) {
                mDy += 1.0;
            } else if (mTargetY < mCircleY) {
                mDy -= 1.0;
            }

            // サークルの移動速度が、速くなりすぎないような上下限値チェック
            if (mDx < -10) {
                // Caps speed at 10 pixels per frame. Starting at rest, mDx reaches 10 after ten
                // frames and stays there while the target is still ahead.
                mDx = -10;
            } else if (mDx > 10) {
                mDx = 10;
            }

            if (mDy < -10) {
                mDy = -10;
            } else if (mDy > 10) {
                mDy = 10;
            }

            //サークルの位置、移動。
            mCircleX += mDx;
            mCircleY += mDy;

            // サークルを描画する。
            canvas.drawCircle(mCircleX, mCircleY, 20, red);

            // 終点を描画する。
            canvas.drawCircle(mTargetX, mTargetY, 5, green);
        }
    }

    /**
     * Canvasの大きさを設定する。
     * @param width 幅
     * @param height 高さ
     */
    public void setSurfaceSize(int width, int height) {
        // synchronized to make sure these all change atomically
        synchronized (surfaceHolder) {
            // The same lock as the draw loop, so a frame never sees a half-updated size, target or
            // bitmap. The background is scaled from the decoded image each time.
            mCanvasWidth = width;
            mCanvasHeight = height;

            // 終点を画面中央に。
            mTargetX = width / 2;
            // Integer division, so a height of 481 puts the target at 240.
            mTargetY = height / 2;

            // 背景画像をCanvasサイズにあわせる。
            mBackgroundImage = Bitmap.createScaledBitmap(mOriginalImage, width, height, true);
        }
    }

    /**
     * ターゲットの位置を設定する。
     * @param x x座標
     * @param y y座標
     */
    public void setTarget(float x, float y) {
        synchronized (surfaceHolder) {
            mTargetX = x;
            mTargetY = y;
        }
    }
}
