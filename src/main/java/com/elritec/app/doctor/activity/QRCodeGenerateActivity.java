/*
 * Shows the signed-in user's QR code, which encodes the user id, with the user's name below it.
 * The 400 by 400 matrix from zxing is drawn pixel by pixel into a bitmap, black on white.
 */
package com.elritec.app.doctor.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.UserDAO;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeGenerateActivity extends BaseActivity {

    private static final String tag = QRCodeGenerateActivity.class.getSimpleName();
    /**
     * Requested width and height of the QR matrix in pixels; the bitmap takes whatever size the
     * matrix reports.
     */
    private static final int SIZE = 400;

    private ImageView qrcodeImage;
    private TextView nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();
        assign();
    }

    private void init() {
        qrcodeImage = (ImageView) findViewById(R.id.qrcode);
        nameText = (TextView) findViewById(R.id.name);
    }

    /**
     * A missing user leaves the name text as laid out, but the QR code is still drawn because it
     * needs only the id. If encoding fails, the error is logged and the image view is left
     * unchanged.
     */
    private void assign() {
        User user = new UserDAO(this).findById(userId);
        if (user != null) {
            nameText.setText(user.displayName());
        }
        try {
            // The id is encoded as its decimal text, so an id of 42 becomes the string "42".
            qrcodeImage.setImageBitmap(createQRCode(String.valueOf(userId)));
        } catch (WriterException e) {
            Log.e(tag, "QR code encode failure", e);
        }
    }

    /**
     * Fills the pixel array row by row, with point (x, y) at index y * width + x. For a 400-wide
     * matrix, point (3, 2) lands at 2 * 400 + 3 = 803. Set modules become black and all others
     * white.
     */
    private Bitmap createQRCode(String content) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps each pixel's full colour int. setPixels reads the array with a stride
        // equal to the width, which matches the index layout above.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
