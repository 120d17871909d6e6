// Stand-in for the player's missing GL ES renderer (AMPGLRender). It keeps the perspective, the
// fisheye angles and zoom, the matrices and the last frames, bitmap and snapshots its callers
// hand over, and computes the projected view matrix from the angles and zoom; it draws nothing.
package com.obtetra.libampplayer.AMPPlayerView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.obtetra.libampplayer.AMPCameraPerspective;
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds state that its callers set and that tests read back; the getters for frames, streams and
 * snapshots return copies made under the lock. setupZDistances puts the zoom back to the maximum
 * distance, 10 in portrait and 7 otherwise. getMProjectedViewMatrix places the eye at that zoom on
 * the z axis and turns it by the Y angle about x, then the X angle about y, then the Z angle about
 * z. It uses a 60-degree perspective whose aspect comes from the last surface size, and the aspect
 * stays 1 until a nonzero height is seen.
 */
public class AMPGLRender implements GLSurfaceView.Renderer {

    private AMPCameraPerspective perspective;
    private float mXAngle;
    private float mYAngle;
    private float mZAngle;
    private float mZoom;
    private float maxZDistance = 10f;
    private float aspect = 1f;

    private float scaleX = 1f;
    private float scaleY = 1f;
    private float scale = 1f;
    private RectF contentRect = new RectF();
    private PointF contentOffset = new PointF();
    private float containerWidth;
    private float containerHeight;

    private final Map<String, AMPVideoFrame> frames = new HashMap<>();
    private final Map<String, AMPVideoStream> streams = new HashMap<>();
    private final List<String> drawOrders = new ArrayList<>();
    private final Map<String, AMPVideoFrame> snapshots = new HashMap<>();
    private Bitmap bitmap;

    public AMPGLRender(Context context, AMPCameraPerspective perspective) {
        this.perspective = perspective;
        this.mZoom = maxZDistance;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        aspect = height == 0 ? 1f : (float) width / height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    public synchronized void clearData() {
        frames.clear();
        streams.clear();
        drawOrders.clear();
        snapshots.clear();
        bitmap = null;
    }

    public synchronized void reloadView(Map<String, AMPVideoFrame> frames, Map<String, AMPVideoStream> streams,
                                        List<String> drawOrders, boolean replaceCurrent) {
        if (replaceCurrent) {
            this.frames.clear();
            this.streams.clear();
        }
        this.frames.putAll(frames);
        this.streams.putAll(streams);
        this.drawOrders.clear();
        this.drawOrders.addAll(drawOrders);
    }

    public synchronized void reloadView(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
    }

    public synchronized void addSnapshot(String key, AMPVideoFrame frame) {
        snapshots.put(key, frame);
    }

    public synchronized void removeSnapshots() {
        snapshots.clear();
    }

    public void setPerspective(AMPCameraPerspective perspective) {
        this.perspective = perspective;
    }

    public void updatePerspective(AMPCameraPerspective perspective) {
        this.perspective = perspective;
    }

    public void setupZDistances(int orientation, boolean isLive) {
        maxZDistance = orientation == Configuration.ORIENTATION_PORTRAIT ? 10f : 7f;
        mZoom = maxZDistance;
    }

    public void setupMatrix(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void updateMatrix(float scale, RectF rect, PointF offset, float containerWidth, float containerHeight) {
        this.scale = scale;
        this.contentRect = rect;
        this.contentOffset = offset;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
    }

    public boolean isFisheye() {
        return perspective != AMPCameraPerspective.DEFAULT;
    }

    /** Projection times view: camera on the z axis at the zoom distance, turned by the angles. */
    public float[] getMProjectedViewMatrix() {
        float[] projection = new float[16];
        float[] view = new float[16];
        float[] result = new float[16];
        Matrix.perspectiveM(projection, 0, 60f, aspect, 0.1f, 100f);
        Matrix.setLookAtM(view, 0, 0f, 0f, mZoom, 0f, 0f, -1f, 0f, 1f, 0f);
        Matrix.rotateM(view, 0, mYAngle, 1f, 0f, 0f);
        Matrix.rotateM(view, 0, mXAngle, 0f, 1f, 0f);
        Matrix.rotateM(view, 0, mZAngle, 0f, 0f, 1f);
        Matrix.multiplyMM(result, 0, projection, 0, view, 0);
        return result;
    }

    public float getMXAngle() { return mXAngle; }
    public void setMXAngle(float angle) { mXAngle = angle; }
    public float getMYAngle() { return mYAngle; }
    public void setMYAngle(float angle) { mYAngle = angle; }
    public float getMZAngle() { return mZAngle; }
    public void setMZAngle(float angle) { mZAngle = angle; }
    public float getMZoom() { return mZoom; }
    public void setMZoom(float zoom) { mZoom = zoom; }
    public float getMaxZDistance() { return maxZDistance; }

    // What a reader (a test) sees of the kept state.
    public AMPCameraPerspective getPerspective() { return perspective; }
    public synchronized Map<String, AMPVideoFrame> getFrames() { return new HashMap<>(frames); }
    public synchronized Map<String, AMPVideoStream> getStreams() { return new HashMap<>(streams); }
    public synchronized Map<String, AMPVideoFrame> getSnapshots() { return new HashMap<>(snapshots); }
    public synchronized Bitmap getBitmap() { return bitmap; }
    public float getScale() { return scale; }
}
