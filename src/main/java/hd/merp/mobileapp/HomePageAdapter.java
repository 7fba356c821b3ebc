package hd.merp.mobileapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.MenuListVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.core.AsyncTask;

/**
 * 工作台界面模块子项项目适配器
 */
public class HomePageAdapter extends BaseAdapter {

	MenuListVO funcVOs = null;
	private Context mContext;
	private List<Integer> imageList;

	public HomePageAdapter(MenuListVO menuVOs2, Context mContext) {
		this.funcVOs = menuVOs2;
		this.mContext = mContext;
		imageList = new ArrayList<Integer>();
		// Each menu gets a background resource by position. From the tenth menu on, baifang
		// repeats: with 12 menus, positions 9 to 11 use baifang.
		Integer[] bg = { R.drawable.baifang, R.drawable.baobiao, R.drawable.chanpin,
				R.drawable.kaoqin, R.drawable.mendian, R.drawable.renwu, R.drawable.shenpi,R.drawable.xiaoxi,R.drawable.zhibiao };
		for(int i = 0 ; i < menuVOs2.getMenuVOs().length; i++){
			if(i >=bg.length)
				imageList.add(R.drawable.baifang);
			else
				imageList.add(bg[i]);
		}
	}

	@Override
	public int getCount() {
		return funcVOs.getMenuVOs().length;
	}

	@Override
	public Object getItem(int position) {
		return funcVOs.getMenuVOs()[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new holder is created only for a fresh row; recycled rows reuse the holder stored in
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.homepage_gridview_item, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.homepage_gridview_image);
			holder.text = (TextView) convertView
					.findViewById(R.id.homepage_gridview_text);
			holder.unread = (TextView) convertView
					.findViewById(R.id.tabUnread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int i = imageList.get(position);
		String filename = funcVOs.getMenuVOs()[position].getMenucode()+".png";
		String urlString = ClientEnvironment.getInstance().getUrl()+"/appimg/"+filename;
		// The icon is fetched from <url>/appimg/<menucode>.png without disk caching. On failure
		// imagebill is shown.
		Glide.with(mContext).load(urlString).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.imagebill).into(holder.image);
		holder.text.setText(funcVOs.getMenuVOs()[position].getMenuname());
		Boolean isOffline = ClientEnvironment.getInstance().isOffline();
		if (isOffline) {
			holder.text.setTextColor(Color.GRAY);
		}
		//获取消息数量并显示
		int count = PubTools.getMsgCount(funcVOs.getMenuVOs()[position]
				.getMenucode());
		if (count > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			// Counts above 99 show as "99+".
			if (count > 99) {
				holder.unread.setText("99+");
			} else {
				holder.unread.setText("" + count);
			}
		} else {
			// INVISIBLE keeps the badge's space, so the row layout does not shift.
			holder.unread.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public class ViewHolder {
		private ImageView image;
		private TextView text;
		private TextView unread;
	}

	/**
	 * Returns false when a task for the same URL is already bound to the view. A task for a
	 * different URL is cancelled, and true is returned.
	 */
	private boolean cancelPotentialLoad(String url, ImageView imageview) {
		AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
		if (loadImageTask != null) {
			String bitmapUrl = loadImageTask.url;
			if (bitmapUrl == null || (!bitmapUrl.equals(url))) {
				loadImageTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();
			if (drawable instanceof LoadedDrawable) {
				LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}

	/**
	 * 自定义Drawable
	 * */
	public static class LoadedDrawable extends ColorDrawable {
		/**
		 * Held weakly so the drawable does not keep a finished task alive.
		 */
		private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

		public LoadedDrawable(AsyncLoadImageTask loadImageTask) {
			super(Color.TRANSPARENT);
			loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(
					loadImageTask);
		}

		public AsyncLoadImageTask getLoadImageTask() {
			return loadImageTaskReference.get();
		}
	}

	/**
	 * 异步加载图片的AsyncTask
	 * */
	private class AsyncLoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
		private String url = null;
		private final WeakReference<ImageView> imageViewReference;

		public AsyncLoadImageTask(ImageView imageview, String url) {
			this.url = url;
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// The cached file is looked up by the last URL segment: ".../appimg/A01.png" gives
			// "A01.png".
			String[] name=url.split("/");
			String filename=name[name.length-1];
			Bitmap bitmap = null;
			try {
				PubTools.downLoadFile(mContext, url, true);
				bitmap = PubTools.getBitMap(mContext,filename);
			} catch (Exception e) {
				PubTools.dealException(e);
				// A failed download yields null, which onPostExecute turns into the imagebill
				// placeholder.
				return bitmap;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap resultBitmap) {
			if (isCancelled()) {
				// A cancelled task still bound to the view shows the placeholder instead of its
				// bitmap.
				resultBitmap = null;
			}
			if (imageViewReference != null) {
				ImageView imageview = imageViewReference.get();
				AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
				// Change bitmap only if this process is still associated with
				// it
				if (this == loadImageTask) {
					if (resultBitmap != null) {
						imageview.setImageBitmap(resultBitmap);
					} else {
						imageview.setImageResource(R.drawable.imagebill);
					}
					imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}
			super.onPostExecute(resultBitmap);
		}
	}
}
