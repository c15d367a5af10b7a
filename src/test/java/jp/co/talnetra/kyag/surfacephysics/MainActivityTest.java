/*
 * Starts the app through its launch intent and plays the screen with a proxy SurfaceHolder, which
 * hands each finished Bitmap to the test thread over a SynchronousQueue. Most tests wait on
 * frame() for a picture drawn after their change and check pixel colours. springRule instead calls
 * MainThread.doDraw directly with a recording Canvas.
 */
package jp.co.talnetra.kyag.surfacephysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * MainActivityから各ジョブを確かめる。画面はテストのホルダーが演じる。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * 描き終えた画面を待つテストへ渡す
     */
    private final SynchronousQueue<Bitmap> mPosted = new SynchronousQueue<>();

    /**
     * 描いている画面
     */
    private Bitmap mDrawing;

    /**
     * このスレッドが動く間、描画スレッドは画面を渡さない
     */
    private volatile Thread mStopper;

    /**
     * 画面ごとに新しいBitmapに描かせるホルダー
     */
    private final SurfaceHolder mHolder = (SurfaceHolder) Proxy.newProxyInstance(
            SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                if (method.getName().equals("lockCanvas")) {
                    // A fresh 200x200 bitmap is tall enough for both the 200x100 surface and the
                    // 100x200 one that resizeMovesTarget switches to.
                    mDrawing = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    return new Canvas(mDrawing);
                }
                // While the stopper thread is runnable, posting waits; the loop ends once that
                // thread blocks, as in join or poll.
                while (mStopper != null && mStopper.getState() == Thread.State.RUNNABLE) {
                    Thread.onSpinWait();
                }
                // Every call other than lockCanvas counts as a post. offer succeeds only when a
                // poll is already waiting, so unwatched frames are dropped. For void methods the
                // returned boolean is ignored.
                return mPosted.offer(mDrawing);
            });

    /**
     * 起動したMainActivityのビュー
     */
    private MainSurfaceView mView;

    /**
     * 起動し、200x100のサーフェスを作る。
     */
    @Before
    public void launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.co.talnetra.kyag.surfacephysics");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, and the content view's first
        // child is the view passed to setContentView.
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, start).setup().get().findViewById(android.R.id.content);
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
     * 直前の変更の後に描いた画面を返す。
     * @return 描き終えた画面
     */
    private Bitmap frame() throws Exception {
        // The first frame taken may have been locked before the change. The second was locked
        // after the first was handed over, so it must show the change.
        mPosted.poll(10, TimeUnit.SECONDS);
        return mPosted.poll(10, TimeUnit.SECONDS);
    }

    /**
     * 背景、赤いサークル、中央に緑のターゲットが描かれる。
     */
    @Test
    public void launchDraws() throws Exception {
        Bitmap frame = frame();
        int[] pixels = new int[200 * 100];
        frame.getPixels(pixels, 0, 200, 0, 0, 200, 100);
        assertTrue(Arrays.stream(pixels).anyMatch(c -> c == Color.RED));
        assertEquals(Color.GREEN, frame.getPixel(100, 50));
        // (100,50) is the centre of the 200x100 surface, and the bottom-right corner should show
        // only background.
        assertEquals(Color.rgb(0, 0, 128), frame.getPixel(199, 99));
    }

    /**
     * タッチした位置にターゲットが移る。
     */
    @Test
    public void touchMovesTarget() throws Exception {
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
        assertEquals(Color.GREEN, frame().getPixel(30, 20));
    }

    /**
     * 大きさが変わるとターゲットが新しい中央に移る。
     */
    @Test
    public void resizeMovesTarget() throws Exception {
        mView.surfaceChanged(mHolder, 0, 100, 200);
        assertEquals(Color.GREEN, frame().getPixel(50, 100));
    }

    /**
     * 破棄から戻った後、画面は描かれない。
     */
    @Test
    public void destroyEndsThread() throws Exception {
        frame();
        mStopper = Thread.currentThread();
        // This thread stays runnable inside surfaceDestroyed, so it holds back posting until it
        // waits in join. Any post after that finds no poll and is dropped, so the one-second poll
        // must come back empty.
        mView.surfaceDestroyed(mHolder);
        assertNull(mPosted.poll(1, TimeUnit.SECONDS));
    }

    /**
     * (0,0)から(100,50)へのばねの動き
     */
    @Test
    public void springRule() {
        List<String> circles = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                circles.add(x + "," + y);
            }
        };
        MainThread thread = new MainThread(mHolder, mView.getContext());
        thread.setTarget(100, 50);
        for (int i = 0; i < 11; i++) {
            // doDraw runs on the test thread without start(), so the circles are recorded in
            // order.
            thread.doDraw(canvas);
        }
        // Each entry holds x and y as float strings; the check joins the first, nineteenth and
        // twenty-first recorded circles.
        assertEquals("1.0,1.0 55.0,55.0 65.0,64.0", circles.get(0) + " " + circles.get(18) + " " + circles.get(20));
    }
}
