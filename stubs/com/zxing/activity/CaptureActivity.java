// Stand-in for the zxing camera scanner screen: the user picks a picture, the QR or bar code in it is
// decoded with zxing core, and its text is returned under the extra "result".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.Collections;

public class CaptureActivity extends Activity implements View.OnClickListener {

	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		TextView hint = new TextView(this);
		hint.setText("请选择含二维码或条形码的图片");
		Button pick = new Button(this);
		pick.setText("选择图片");
		pick.setOnClickListener(this);
		layout.addView(hint);
		layout.addView(pick);
		setContentView(layout);
		if (savedInstanceState == null)
			onClick(pick);
	}

	@Override
	public void onClick(View v) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		try {
			setResult(RESULT_OK, new Intent().putExtra("result", decode(data)));
			finish();
		} catch (Exception e) {
			Toast.makeText(this, "未识别到二维码或条形码", Toast.LENGTH_SHORT).show();
		}
	}

	/** Large pictures are scaled down to about 2048 pixels on their longer side. */
	private String decode(Intent data) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(data.getData());
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048)
			options.inSampleSize *= 2;
		in = getContentResolver().openInputStream(data.getData());
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		return new MultiFormatReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}
}
