// Stand-in for afinal's FinalBitmap: loads images through Glide.
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class FinalBitmap {

	private Context context;
	private int loadingImage;

	private FinalBitmap(Context context) {
		this.context = context;
	}

	/**
	 * New instance each call, unlike afinal's shared singleton.
	 */
	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public void configLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void display(ImageView imageView, String uri) {
		Glide.with(context).load(uri).placeholder(loadingImage).into(imageView);
	}
}
