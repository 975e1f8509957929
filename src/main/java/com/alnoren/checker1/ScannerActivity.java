/*
 * Runs a full-screen camera screen that reads barcodes and collects distinct 15-digit numbers,
 * then returns them to the calling activity. Preview frames arrive in onPreviewFrame, which
 * decodes at most one frame at a time on a background thread and posts the text back to the main
 * thread for filtering and listing. The isDecoding flag, lastScanTime and scannedList are shared
 * between these stages. The camera is opened in onCreate, released in onPause, and reopened in
 * onResume, while the Done or Cancel handlers end the screen with a result.
 */
package com.alnoren.checker1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ScannerActivity extends Activity implements Camera.PreviewCallback {

    private Camera camera;
    private CameraPreview preview;
    private FrameLayout previewLayout;
    private TextView tvScannedList;
    private TextView tvCount;

    private MultiFormatReader reader;
    /**
     * Set when a frame is handed to a worker thread and cleared only after its result is handled,
     * so frames that arrive in between are dropped.
     */
    private boolean isDecoding = false;
    /**
     * Updated only when a new valid number is added, so the 1.5-second pause follows successful
     * scans, not failed ones.
     */
    private long lastScanTime = 0;

    /**
     * Stays 0 if no preview size was chosen, which makes onPreviewFrame ignore every frame.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    // UI Handler - مرة واحدة فقط
    private final Handler handler = new Handler(Looper.getMainLooper());

    // قائمة الأرقام المقروءة
    private ArrayList<String> scannedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_scanner);

        previewLayout = findViewById(R.id.camera_preview);
        tvScannedList = findViewById(R.id.tvScannedList);
        tvCount       = findViewById(R.id.tvCount);

        // إعداد reader مرة واحدة
        reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // decodeWithState reuses these hints on every frame, so they are set once here rather than
        // per decode.
        hints.put(DecodeHintType.TRY_HARDER, true);
        reader.setHints(hints);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "لا توجد كاميرا", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        openCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // الكاميرا تُحرَّر عند onPause فتُفتح من جديد عند العودة
        if (camera == null && preview != null) { previewLayout.removeView(preview); openCamera(); }
    }

    @Override
    protected void onPause() { super.onPause(); releaseCamera(); }

    @Override
    protected void onDestroy() { super.onDestroy(); releaseCamera(); }

    private void openCamera() {
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();

            List<String> focusModes = params.getSupportedFocusModes();
            if      (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            // Picks the supported size closest to 1280x720 by summed width and height difference;
            // ties keep the earlier size. For example, 1280x960 scores 240 and beats 1920x1080,
            // which scores 1000.
            Camera.Size best = null;
            int minD = Integer.MAX_VALUE;
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                int d = Math.abs(s.width - 1280) + Math.abs(s.height - 720);
                if (d < minD) { minD = d; best = s; }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
                previewWidth  = best.width;
                previewHeight = best.height;
            }

            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // This turns only the on-screen image, so the frames still arrive landscape and are
            // turned by rotate90 before decoding.
            camera.setDisplayOrientation(90);

            preview = new CameraPreview(this, camera);
            previewLayout.addView(preview);
            camera.setPreviewCallback(this);

        } catch (Exception e) {
            Toast.makeText(this, "فشل فتح الكاميرا", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Keeps w and h unchanged for the worker even if a later reopen changes the fields.
        if (isDecoding || previewWidth == 0) return;

        // ✅ تجاهل إذا لم تمر 1.5 ثانية منذ آخر مسح ناجح
        if (System.currentTimeMillis() - lastScanTime < 1500) return;

        isDecoding = true;
        final int w = previewWidth;
        final int h = previewHeight;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    // ✅ تدوير الصورة مرة واحدة فقط
                    byte[] rotated = rotate90(data, w, h);

                    // ✅ مسح النطاق الأوسط فقط (نصف الارتفاع)
                    int cropTop    = w / 4;
                    int cropHeight = w / 2;
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                        rotated,
                        h, w,
                        0, cropTop,
                        h, cropHeight,
                        false
                    );

                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    result = reader.decodeWithState(bitmap).getText();
                } catch (NotFoundException e) {
                    // ❌ لا شيء - طبيعي
                } catch (Exception e) {
                    // ❌ لا شيء - طبيعي
                } finally {
                    // Clears the reader's state after every attempt, successful or not, before the
                    // next frame reuses it.
                    reader.reset();
                }

                final String finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleScanResult(finalResult);
                        // Cleared only after the result is handled on the main thread, so a
                        // duplicate cannot be decoded and added twice while the list is still
                        // being checked.
                        isDecoding = false;
                    }
                });
            }
        }).start();
    }

    private void handleScanResult(String result) {
        if (result == null) return;

        // ✅ فلترة الأحرف - أرقام فقط (إزالة الحروف مثل MEI:)
        String digits = result.replaceAll("[^0-9]", "");

        if (digits.length() == 15) {
            // ✅ تحقق من عدم التكرار
            if (!scannedList.contains(digits)) {
                scannedList.add(digits);
                lastScanTime = System.currentTimeMillis();
                updateUI();
                Toast.makeText(this, "✅ " + digits, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "⚠️ مكرر", Toast.LENGTH_SHORT).show();
            }
        } else if (digits.length() > 0) {
            Toast.makeText(this,
                "⚠️ " + digits.length() + " خانة - يجب 15",
                Toast.LENGTH_SHORT).show();
        }
    }

    private void updateUI() {
        tvCount.setText("تم مسح: " + scannedList.size());
        StringBuilder sb = new StringBuilder();
        // Numbers the entries from 1, one per line.
        for (int i = 0; i < scannedList.size(); i++) {
            sb.append(i + 1).append(". ").append(scannedList.get(i)).append("\n");
        }
        tvScannedList.setText(sb.toString());
    }

    // زر تم
    public void onDoneClick(View v) {
        if (scannedList.isEmpty()) {
            Toast.makeText(this, "لم يتم مسح أي رقم", Toast.LENGTH_SHORT).show();
            return;
        }
        // Joins the numbers with newlines and leaves no newline after the last one, then returns
        // them under the SCAN_RESULT key.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < scannedList.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(scannedList.get(i));
        }
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", sb.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Turns only the first w*h bytes, the luminance plane of the NV21 frame, 90 degrees clockwise
     * into an image h wide and w tall. For example, with w=4 and h=2 the top-left pixel (x=0, y=0)
     * moves to index 1, the right end of the first output row.
     */
    private byte[] rotate90(byte[] data, int w, int h) {
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[x * h + (h - y - 1)] = data[y * w + x];
        return out;
    }
}
