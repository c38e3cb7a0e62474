package com.veltanex.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/** Records video with sound from the camera (the front one if any) while the script scrolls over the preview. */
public class RecorderActivity extends Activity implements SurfaceHolder.Callback {

    private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    private SurfaceView preview;
    private ScrollView scroller;
    private Button button;
    private Camera camera;
    private boolean surfaceReady;
    private Runnable scrolling;
    MediaRecorder recorder;
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        LinearLayout front = OverlayService.panel(this, getIntent().getStringExtra("title"),
            getIntent().getStringExtra("text"), getIntent().getIntExtra("size", 20));
        scroller = (ScrollView) front.getChildAt(1);
        button = new Button(this);
        button.setText("Record");
        button.setOnClickListener(v -> toggle());
        front.addView(button);
        FrameLayout root = new FrameLayout(this);
        root.addView(preview);
        root.addView(front);
        setContentView(root);
        if (!granted()) ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    private boolean granted() {
        for (String p : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Also where the activity comes back to once the permission dialog closes. */
    @Override
    protected void onResume() {
        super.onResume();
        if (granted()) openCamera();
    }

    @Override
    protected void onPause() {
        if (recorder != null) toggle();
        if (camera != null) camera.release();
        camera = null;
        super.onPause();
    }

    private void openCamera() {
        if (camera != null) return;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) id = i;
        }
        camera = Camera.open(id);
        if (surfaceReady) surfaceCreated(preview.getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "No preview: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /** The one button: starts a recording into the app's movies folder, or stops it and says where it is. */
    private void toggle() {
        if (recorder != null) {
            scroller.removeCallbacks(scrolling);
            recorder.stop();
            recorder.release();
            recorder = null;
            camera.lock();
            button.setText("Record");
            Toast.makeText(this, "Saved to " + file, Toast.LENGTH_LONG).show();
            return;
        }
        if (!granted()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            return;
        }
        openCamera();
        file = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "veltanex-" + System.currentTimeMillis() + ".mp4");
        camera.unlock();
        recorder = new MediaRecorder();
        try {
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            camera.lock();
            Toast.makeText(this, "Cannot record: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        scroller.scrollTo(0, 0);
        scrolling = OverlayService.scroll(scroller, getIntent().getStringExtra("text"), getIntent().getIntExtra("wpm", 150));
        button.setText("Stop");
    }
}
