package com.valsatro.VenueKiosk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import timber.log.Timber;

/**
 * Sub-class of a RelativeLayout accepting Camera instances as view data.
 */
public class CameraView
        extends RelativeLayout
        implements
            SurfaceHolder.Callback,
            CameraViewListener,
            Camera.AutoFocusCallback {
    private static final String TAG = "CameraView";

    /**
     * The main layout, which consists only of the SurfaceView, is stored in this attribute.
     */
    private RelativeLayout mMainLayout;

    /**
     * Current Surface holder.
     */
    private SurfaceHolder mHolder;

    /**
     * Current SurfaceView object.
     */
    private SurfaceView mSurfaceView;

    /**
     * Holder of the shared Camera, kept as private property.
     */
    private CameraHolder mCameraHolder;

    /**
     * Stores the preview state of the current Camera instance.
     */
    private boolean mIsPreviewing;

    /**
     * Stores the CameraListener: an event listener that signalizes various events of interest
     * to parent Activity or Fragment.
     */
    private CameraViewListener mCameraViewListener;

    /**
     * Stores whether the view is in a "ready" state, i.e. is OK to run the Camera preview onto
     * @see #onCameraViewReady()
     */
    private boolean mIsReady;

    /**
     * Callback for adding user callback onto the camera preview frames.
     */
    private Camera.PreviewCallback mPreviewCallback;

    /**
     * Constructor for CameraView when the class is instantiated from code.
     */
    public CameraView(Context context) {
        this(context, null);
    }

    /**
     * Constructor for CameraView when the class is instantiated from a layout file.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor for CameraView for Android API level >= 11. All parameters as above, the
     * defStyle parameter is passed on to the parent layout.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from each constructor with an purpose to infalte the children views (at the
     * moment there's only one, the SurfaceView), and acquire links to those children views.
     */
    private void init() {
        // inflate the respective layout file, add it to the parent layout, then acquire the
        // links. An alternative approach is to declare the surface as public.
        mMainLayout = (RelativeLayout) inflate(getContext(), R.layout.layout_cameraview, null);
        // The inflated layout is added to this view first; findViewById below searches only this
        // view's children.
        addView(mMainLayout);
        mSurfaceView = this.findViewById(R.id.cameraSurface);
        // Surface callbacks drive mHolder and the ready state, so they must be registered before
        // the surface is created.
        mSurfaceView.getHolder().addCallback(this);

        // additionally, set the surface type to push buffers
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * This callback retrieves the new Surface dimensions.
     */
    @Override
    synchronized
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.d("Surface changed! Surface dimensions: "
                + Integer.toString(width) + " x " + Integer.toString(height));
        // A resized surface restarts a running preview so the camera picks up the new holder. An
        // idle camera is left idle.
        mHolder = holder;
        if (mIsPreviewing) {
            Timber.d("Surface has changed during preview. Restarting camera preview");
            stopPreview();
            startPreview();
        }
    }

    /**
     * This callback retrieves and stores the newly created SurfaceHolder.
     */
    @Override
    synchronized
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.d("Surface created!");
        // store the current SurfaceHolder instance as private property, and update the
        // "ready" status of the view.
        mHolder = holder;
        // The view is ready only once both the surface and the camera exist, whichever arrives
        // first.
        updateCameraViewReadyStatus();
    }

    /**
     *  Story short: when we navigate away from the
     *  CameraView's Activity/Fragment, the surface must be deallocated.
     */
    @Override
    synchronized
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.d("surfaceDestroyed() callback called!");
        // A running preview stops with its surface; a new surface makes the view ready again.
        if (mIsPreviewing)
            stopPreview();
        // Clearing the holder drops the ready flag, so later start or stop calls are ignored until
        // a new surface is created.
        mHolder = null;
        updateCameraViewReadyStatus();
        Timber.d("Surface destroyed");
    }

    /**
     * Helper method that stops the current Camera preview.
     */
    synchronized
    public void stopPreview() {
        try {
            // Locks the shared holder as well as this view. This throws if setCamera has not been
            // called yet, because mCameraHolder is still null.
            synchronized (mCameraHolder) {
                // If the camera was released elsewhere, stopping is skipped and mIsPreviewing
                // stays as it was.
                if(isReady() && mCameraHolder.getCamera() != null) {
                    mCameraHolder.getCamera().cancelAutoFocus();
                    mCameraHolder.getCamera().stopPreview();
                    mIsPreviewing = false;
                    Timber.d("Camera preview stopped");
                }
            }
        } catch (RuntimeException e) {
            Timber.e(e, "Cannot stop camera preview");
        }
    }

    /**
     * Sets the current Camera single instance and updates the "ready" status of the view.
     *
     * @param c Current Camera instance.
     */
    synchronized
    public void setCamera(CameraHolder c) {
        Timber.d("Setting up camera for CameraView");
        // Passing null makes the view not ready.
        mCameraHolder = c;

        updateCameraViewReadyStatus();
    }

    synchronized
    public void startPreview() {
        try {
            // Same double lock as stopPreview, so a camera release cannot happen halfway through
            // the start sequence.
            synchronized (mCameraHolder) {
                if (isReady()) {
                    _startPreview();
                } else {
                    Timber.e("Camera preview requested, but CameraView is not in ready state.");
                }
            }
        } catch (IOException e) {
            Timber.e("Cannot start camera preview", e);
        }
    }

    /**
     * Marks the view as ready to be showing the camera preview.
     *
     * At the moment, the CameraView class is ready when both the surface has been created,
     * and the camera is set by the activity. C'est tout.
     */
    synchronized
    private void updateCameraViewReadyStatus() {
        // Each time both parts are present, the listener is notified again, not just the first
        // time.
        if (mCameraHolder != null && mHolder != null) {
            mIsReady = true;
            onCameraViewReady();
        } else {
            mIsReady = false;
        }
    }

    /**
     * Attaches the camera to the surface and starts the preview (and autofocus, if the
     * camera is in auto focus mode).
     */
    private void _startPreview() throws IOException {
        // Does nothing, and leaves mIsPreviewing false, when the holder's camera has been
        // released.
        if (mCameraHolder.getCamera() != null) {
            // on Nexus 10, use the fifth supported preview size
            if (Build.MODEL.equals("Nexus 10")) {
                Camera.Parameters parameters = mCameraHolder.getCamera().getParameters();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                // Index 4 is the fifth entry of the supported preview size list.
                parameters.setPreviewSize(sizes.get(4).width, sizes.get(4).height);
                mCameraHolder.getCamera().setParameters(parameters);
            }

            if (Build.MODEL.equals("P028")) {
                mCameraHolder.getCamera().setDisplayOrientation(0);
            }

            // The preview display must be attached before startPreview, or no frames reach the
            // surface.
            mCameraHolder.getCamera().setPreviewDisplay(mHolder);

            // if the user has set up a preview callback (who knows what the user wants to do),
            // then set it
            if (mPreviewCallback != null)
                mCameraHolder.getCamera().setPreviewCallback(mPreviewCallback);

            mCameraHolder.getCamera().startPreview();

            // autofocus is only started when the camera is in auto focus mode
            if (mCameraHolder.getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                Timber.d("Camera set in autofocus mode, starting it.");
                mCameraHolder.getCamera().autoFocus(this);
            }

            mIsPreviewing = true;
            Timber.d("Camera preview started!");
        }
    }

    /**
     * Returns the current preview state (true <=> preview is running)
     */
    public boolean isPreviewing() {
        return mIsPreviewing;
    }

    /**
     * Obligatory override of the onMeasure() method, to be called when the Camera view must
     * be resized.
     *
     * The view is measured again with dimensions matching the aspect ratio of the camera
     * picture size, preventing it from stretching/squeezing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Timber.d("wMeasureSpec: " + MeasureSpec.toString(widthMeasureSpec)
                + "; hMeasureSpec: " + MeasureSpec.toString(heightMeasureSpec));
        // The first pass fills getMeasuredHeight, which the aspect calculation below depends on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If either we're on Nexus 10, or we're in design mode, or there is no camera, do not
        // recalculate view dimensions.
        if (   Build.MODEL.equals("Nexus 10")
            || this.isInEditMode()
            || mCameraHolder == null
            || mCameraHolder.getCamera() == null)
            return;

        // dynamically set the View dimensions from the aspect ratio of the camera picture size.
        Camera.Size s = mCameraHolder.getCamera().getParameters().getPictureSize();
        // Reduces the picture size to its ratio. Example: 4000x3000 gives gcd 1000, so the ratio
        // is 4:3. A measured height of 600 gives w = 800. If the width limit is 720, w becomes 720
        // and h becomes 540, in integer division.
        int gcd = BigInteger.valueOf(s.height).gcd(BigInteger.valueOf(s.width)).intValue();
        int wGcd = s.width / gcd;
        int hGcd = s.height / gcd;
        int w = getMeasuredHeight() * wGcd / hGcd;
        int h;
        if (w > MeasureSpec.getSize(widthMeasureSpec)) {
            w = MeasureSpec.getSize(widthMeasureSpec);
            h = w * hGcd / wGcd;
        } else {
            h = getMeasuredHeight();
        }

        Timber.d("Setting CameraView to " + Integer.toString(w) + " x " + Integer.toString(h));
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        // Width is fixed exactly to the computed value; height may shrink further but not grow.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    synchronized
    public void onCameraViewReady() {
        Timber.d("CameraView is ready!");

        // followed by the callback to the parent activity
        if (mCameraViewListener != null)
            mCameraViewListener.onCameraViewReady();
    }

    public boolean isReady() {
        return mIsReady;
    }

    synchronized
    public void setCameraViewListener(CameraViewListener listener) {
        mCameraViewListener = listener;
    }

    synchronized
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
    }

    private Camera.AutoFocusCallback mUserAutofocusCallback;

    @Override
    synchronized
    public void onAutoFocus(boolean success, Camera camera) {
        // A failed focus is retried at once, and each result is still passed to the user callback,
        // when one is set.
        if (!success) {
            mCameraHolder.getCamera().autoFocus(this);
        }
        if (mUserAutofocusCallback != null)
            mUserAutofocusCallback.onAutoFocus(success, camera);
    }

    synchronized
    public void autoFocus() {
        // Checks the holder and whether its camera has been released.
        if (mCameraHolder != null && mCameraHolder.getCamera() != null) {
            mCameraHolder.getCamera().autoFocus(this);
        }
    }

    synchronized
    public void setAutofocusCallback(Camera.AutoFocusCallback autoFocusCallback) {
        mUserAutofocusCallback = autoFocusCallback;
    }

    /**
     * Implemented in order to be notified about the CameraView being ready to show the
     * Camera preview.
     * */
    public static interface OnCameraViewReady {
        /**
         * Called when CameraView is ready to show the Camera preview.
         * */
        public void onCameraViewReady();
    }
}
