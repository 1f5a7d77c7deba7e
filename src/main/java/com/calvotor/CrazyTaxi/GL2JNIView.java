package com.calvotor.CrazyTaxi;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GLES 2 surface: its renderer drives the native engine, and its touches, focus and
 * pause/resume are passed on to it. Touch state is kept while touch events are disabled, but no
 * touch reaches the engine then.
 */
public class GL2JNIView extends GLSurfaceView {
	public static boolean isExit = false;
	private static boolean mTouchEnabled = true;
	private boolean mOnTouch = false;

	public GL2JNIView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	public static void disableTouchEvent() {
		mTouchEnabled = false;
	}

	public static void enableTouchEvent() {
		mTouchEnabled = true;
	}

	/** True while at least one pointer is down. */
	public boolean isOnTouch() {
		return mOnTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		mOnTouch = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		if (mTouchEnabled) {
			int count = event.getPointerCount();
			int[] ids = new int[count];
			float[] xs = new float[count];
			float[] ys = new float[count];
			for (int i = 0; i < count; i++) {
				ids[i] = event.getPointerId(i);
				xs[i] = event.getX(i);
				ys[i] = event.getY(i);
			}
			GL2JNILib.onTouchEvent(event.getAction(), count, ids, xs, ys);
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		GL2JNILib.onFocusChanged(hasWindowFocus);
	}

	@Override
	public void onPause() {
		super.onPause();
		GL2JNILib.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		GL2JNILib.resume();
	}

	private static class Renderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GL2JNILib.init(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			if (!isExit)
				GL2JNILib.step();
		}
	}
}
