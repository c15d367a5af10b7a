package jp.co.talnetra.kyag.surfacephysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * MainActivityから各ジョブを確かめるテスト。
 * Robolectricのホルダーはキャンバスを返さないので、ビットマップに描かせるホルダーで画面を演じる。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * 描き終えた画面の数
     */
    private final Semaphore mFrames = new Semaphore(0);

    /**
     * 描いている画面
     */
    private Bitmap mDrawing;

    /**
     * 最後に描き終えた画面
     */
    private volatile Bitmap mLast;

    /**
     * 描画したスレッド
     */
    private volatile Thread mDrawer;

    /**
     * 設定されると、描画スレッドはこのスレッドが待ちに入るまで画面を渡さない
     */
    private volatile Thread mStopper;

    /**
     * 画面を演じるホルダー: lockCanvasは新しいビットマップのキャンバスを返し、unlockCanvasAndPostはそれを最後の画面にする。
     */
    private final SurfaceHolder mHolder = (SurfaceHolder) Proxy.newProxyInstance(
            SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                if (method.getName().equals("lockCanvas")) {
                    mDrawer = Thread.currentThread();
                    mDrawing = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    return new Canvas(mDrawing);
                }
                while (mStopper != null && mStopper.getState() != Thread.State.WAITING) {
                    Thread.onSpinWait();
                }
                mLast = mDrawing;
                mFrames.release();
                return null;
            });

    /**
     * 起動したMainActivityのビュー
     */
    private MainSurfaceView mView;

    /**
     * MainActivityを起動し、200x100のサーフェスを作る。
     */
    @Before
    public void launch() {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        mView = (MainSurfaceView) content.getChildAt(0);
        mView.surfaceCreated(mHolder);
        mView.surfaceChanged(mHolder, 0, 200, 100);
    }

    /**
     * サーフェスを破棄する。
     */
    @After
    public void destroy() {
        mView.surfaceDestroyed(mHolder);
    }

    /**
     * 直前の変更の後に描き始めた画面を待って返す。
     * @return 描き終えた画面
     */
    private Bitmap frame() throws InterruptedException {
        mFrames.drainPermits();
        assertTrue(mFrames.tryAcquire(2, 1, TimeUnit.MINUTES));
        return mLast;
    }

    /**
     * 起動すると背景が画面を満たし、赤いサークルと中央の緑のターゲットが描かれる。
     */
    @Test
    public void launchDrawsBackgroundCircleAndTarget() throws InterruptedException {
        Bitmap frame = frame();
        int[] pixels = new int[200 * 100];
        frame.getPixels(pixels, 0, 200, 0, 0, 200, 100);
        assertTrue(Arrays.stream(pixels).filter(c -> c == Color.rgb(0, 0, 128)).count() > 18000);
        assertTrue(Arrays.stream(pixels).anyMatch(c -> c == Color.RED));
        assertEquals(Color.GREEN, frame.getPixel(100, 50));
    }

    /**
     * タッチした位置にターゲットが移る。
     */
    @Test
    public void touchMovesTarget() throws InterruptedException {
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
        assertEquals(Color.GREEN, frame().getPixel(30, 20));
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 170, 80, 0));
        Bitmap frame = frame();
        assertEquals(Color.GREEN, frame.getPixel(170, 80));
        assertNotEquals(Color.GREEN, frame.getPixel(30, 20));
    }

    /**
     * 大きさが変わるとターゲットが新しい中央に移る。
     */
    @Test
    public void resizeMovesTargetToNewCentre() throws InterruptedException {
        mView.surfaceChanged(mHolder, 0, 100, 200);
        Bitmap frame = frame();
        assertEquals(Color.GREEN, frame.getPixel(50, 100));
        assertNotEquals(Color.GREEN, frame.getPixel(100, 50));
    }

    /**
     * サーフェスの破棄は描画中の画面を待ち、戻ったとき描画スレッドは終わっている。
     */
    @Test
    public void destroyEndsThread() throws InterruptedException {
        frame();
        mStopper = Thread.currentThread();
        mView.surfaceDestroyed(mHolder);
        assertFalse(mDrawer.isAlive());
    }

    /**
     * 静止した(0,0)から(100,50)へ、速さは1ずつ変わり10で止まる。
     */
    @Test
    public void springRule() {
        List<String> circles = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                if (radius == 20) {
                    circles.add(x + "," + y);
                }
            }
        };
        MainThread thread = new MainThread(null, mView.getContext());
        thread.setTarget(100, 50);
        for (int i = 0; i < 11; i++) {
            thread.doDraw(canvas);
        }
        assertEquals("1.0,1.0", circles.get(0));
        assertEquals("55.0,55.0", circles.get(9));
        assertEquals("65.0,64.0", circles.get(10));
    }
}
