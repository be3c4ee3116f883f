/*
 * Creates a 128×128 ARGB bitmap and a configured paint when the screen is created, then writes the
 * bitmap as a PNG to the external storage root. Failures are only printed, and clicks are ignored.
 */
package cn.vellelor.edu.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import cn.vellelor.edu.paint.R;
import cn.welrara.baselib.base.AppBaseActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.xutils.x;

public class TestDrawActivity extends AppBaseActivity implements View.OnClickListener {
    private void saveStrokeIcon() {
        // ARGB_8888 keeps an alpha channel, which the PNG output preserves.
        Bitmap backgroundBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(backgroundBitmap);
        Paint brushPaint = new Paint();

        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setColor(Color.parseColor("#2c2c2c"));
        brushPaint.setAlpha(0xff);
        brushPaint.setStrokeWidth(1);

        try {
            // The file goes directly in the external storage root; FileOutputStream truncates any
            // existing file with that name.
            File tempFile = new File(Environment.getExternalStorageDirectory(), "ic_saobi_pen.png");
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value 80 has no effect on the output.
            backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
            outputStream.flush();
            outputStream.close();

            Log.i("TestDrawActivity", "扫把笔保存成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        x.view().inject(this);

        // Runs on the main thread during onCreate, after view injection.
        saveStrokeIcon();
    }

    @Override
    public void onClick(View v) {

    }

}
