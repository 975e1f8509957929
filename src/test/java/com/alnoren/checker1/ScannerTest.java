package com.alnoren.checker1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScannerTest extends AppTest {

    /**
     * An NV21 preview frame of w x h that, turned a quarter as onPreviewFrame turns it,
     * shows the text as a Code 128 barcode across the middle band that it reads.
     */
    private static byte[] frameWithBarcode(String text, int w, int h) {
        // The barcode is h wide and w/4 tall, so after the quarter turn it spans the frame's
        // height and a quarter of its width.
        BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, h, w / 4);
        // NV21 holds w*h luminance bytes followed by w*h/2 chroma bytes. 640x480 gives 460800
        // bytes. Chroma 128 means no colour, so only luminance is drawn.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // row starts at 3w/8 and runs w/4, so the bars cover the band from 3/8 to 5/8 of
                // the width. col counts from the bottom of the frame.
                int row = x - w * 3 / 8, col = h - 1 - y;   // where the pixel lands once turned
                boolean black = row >= 0 && row < code.getHeight() && col < code.getWidth() && code.get(col, row);
                frame[y * w + x] = black ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    private static void scan(ScannerActivity scanner, String text) {
        // The frame size must match the preview size of the scanner's own camera.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameWithBarcode(text, size.width, size.height));
    }

    @Test
    public void scannedImeisEndUpInTheMainField() throws Exception {
        // The device is made to report a camera before any scanner opens.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addAccount("scan", 60, 20, 0);
        MainActivity main = signIn("scan");
        // This number is already in the field. Scanning it again must not add it twice, so the
        // toast below reports only 1 added.
        main.etMainImei.setText("356938035643809");

        main.btnMainScan.performClick();
        assertEquals(MainActivity.REQ_CAMERA_PERM, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The request above is only recorded. The grant is made and the callback is called by
        // hand.
        main.onRequestPermissionsResult(MainActivity.REQ_CAMERA_PERM,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), open.getComponent().getClassName());

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, open).setup().get();
        assertTrue(((FrameLayout) scanner.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
        scan(scanner, "490154203237518");
        waitUntil(() -> text(scanner, R.id.tvCount).equals("تم مسح: 1"));
        assertEquals("1. 490154203237518\n", text(scanner, R.id.tvScannedList));

        Thread.sleep(1600);   // frames are passed over for 1.5 s after a scan
        scan(scanner, "490154203237518");
        waitUntil(() -> "⚠️ مكرر".equals(ShadowToast.getTextOfLatestToast()));
        // A code that is not 15 digits is refused with its length, here 8.
        scan(scanner, "12345678");
        waitUntil(() -> "⚠️ 8 خانة - يجب 15".equals(ShadowToast.getTextOfLatestToast()));
        // Counted even though it is already in the main field. Only the merge on return drops the
        // repeat.
        scan(scanner, "356938035643809");
        waitUntil(() -> text(scanner, R.id.tvCount).equals("تم مسح: 2"));

        find(scanner.getWindow().getDecorView(), Button.class, scanner.getString(R.string.btn_confirm_ok)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // receiveResult passes the scanner's result to MainActivity's onActivityResult.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("356938035643809\n490154203237518", main.etMainImei.getText().toString());
        assertEquals(main.getString(R.string.toast_added_numbers_template, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerOpensTheCameraAgainWhenItComesBackToTheFront() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        // After going to the background and back there must be exactly one preview view, not a
        // second one added.
        controller.pause().stop().restart().start().resume();   // sent to the background and back
        ScannerActivity scanner = controller.get();
        assertEquals(1, ((FrameLayout) scanner.findViewById(R.id.camera_preview)).getChildCount());
        scan(scanner, "490154203237518");
        waitUntil(() -> text(scanner, R.id.tvCount).equals("تم مسح: 1"));
    }

    @Test
    public void scannerWithNothingScannedWarnsAndCancelReturnsNothing() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Confirming with nothing scanned only warns and does not close the scanner.
        find(scanner.getWindow().getDecorView(), Button.class, scanner.getString(R.string.btn_confirm_ok)).performClick();
        assertEquals("لم يتم مسح أي رقم", ShadowToast.getTextOfLatestToast());
        find(scanner.getWindow().getDecorView(), Button.class, scanner.getString(R.string.btn_cancel)).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
    }
}
