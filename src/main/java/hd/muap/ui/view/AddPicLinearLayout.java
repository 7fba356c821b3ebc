/*
 * Composite view for picking, viewing and exchanging up to six images as file paths. Tapping the
 * add button opens a reused SwitchImageDialog. The camera or gallery result reaches imgLists only
 * when a caller forwards it to setActivityResult, and each change to the list is followed by
 * notifyDataSetChanged so the Gallery redraws. Tapping a thumbnail shows it full-screen, with a
 * delete button while the view is enabled. getValue reads every listed file into a Base64 String
 * array, and setValue turns Base64 data back into files under "download" and appends their paths.
 */
package hd.muap.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.adapter.GalleryImageAdapter;
import hd.muap.ui.bill.BillItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AddPicLinearLayout  extends LinearLayout {
	private Gallery gallery=null;
	private TextView gallery_add_pic;
	private GalleryImageAdapter adapter=null;
	private List<String> imgLists=new ArrayList<String>();
	private SwitchImageDialog imgDialog;
	private BillItem billItem=null;
	public AddPicLinearLayout(Context context) {
		super(context);
		init();
	}
	public AddPicLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public GalleryImageAdapter getAdapter() {
		return adapter;
	}

	public List<String> getImgLists() {
		return imgLists;
	}
	private void init(){
		LayoutInflater li=  LayoutInflater.from(getContext());
		
		this.addView(li.inflate(R.layout.add_pic_layout, null),new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		gallery=(Gallery)findViewById(R.id.gallery);
		gallery_add_pic=(TextView)findViewById(R.id.gallery_add_pic);
		gallery_add_pic.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit counts images already in the list, so the dialog is not shown once six
				// are present.
				if(imgLists!=null && imgLists.size()>=6){	//最多6张图片
					Toast.makeText(getContext(),"最多能上传六张图片" , Toast.LENGTH_SHORT).show();
				}else{
					// The dialog is built once with the billItem set at the first click and is
					// reused afterwards, so a later setBillItem does not reach it.
					if(imgDialog==null){
						imgDialog=new SwitchImageDialog(getContext(),billItem,R.style.MyDialog2);
					}
					imgDialog.show();
				}
			}
		});
		adapter=new GalleryImageAdapter(imgLists,getContext());
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder alert=new AlertDialog.Builder(getContext());
				View v=View.inflate(getContext(), R.layout.photo_dialog, null);
				// Deletion is offered only while the view is enabled; setEnabled also hides the
				// add button.
				if(AddPicLinearLayout.this.isEnabled()){
					v.findViewById(R.id.detel).setVisibility(View.VISIBLE);
				}else{
					v.findViewById(R.id.detel).setVisibility(View.GONE);
				}
				alert.setView(v);
				final AlertDialog alertDialog=alert.create();
				ImageView imgView=(ImageView)v.findViewById(R.id.imageView1);
				// The context must be an Activity for this cast; the image is scaled to the screen
				// size.
				Display display=((Activity)getContext()).getWindowManager().getDefaultDisplay();
				imgView.setImageBitmap(PubTools.setImgSize(getContext(), imgLists.get(position), display.getWidth(), display.getHeight()));
				v.findViewById(R.id.detel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is the index captured when the thumbnail was tapped; removing
						// it shifts later images down one place.
						imgLists.remove(position);
						adapter.notifyDataSetChanged();
						alertDialog.dismiss();
					}
				});
				v.findViewById(R.id.img_title_back).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
	}
	public void setActivityResult(int requestCode, Intent data) {
		// Nothing happens if the dialog was never opened. Code 95 takes the photo path the dialog
		// prepared, and 96 resolves the returned gallery intent. A null path or one already in the
		// list is ignored, so the same file cannot be added twice.
		if(imgDialog!=null){
			if(requestCode==95){	//点击拍照
				String imgPath=imgDialog.getImgPath();
				if(imgPath!=null && !imgLists.contains(imgPath)){
					imgLists.add(imgPath);
					adapter.notifyDataSetChanged();
				}
			}else if(requestCode==96){	//图库选中照片
				if(data!=null){
					String imgPath=imgDialog.getUriPath(data,(Activity)getContext());
					if(imgPath!=null && !imgLists.contains(imgPath)){
						imgLists.add(imgPath);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	public BillItem getBillItem() {
		return billItem;
	}
	public void setBillItem(BillItem billItem) {
		this.billItem = billItem;
	}
	/**
	 * Returns a String[] with one Base64 string per listed file, in list order, or null when the
	 * list is empty. If any file cannot be read, the error is shown as a toast and null is
	 * returned, even when earlier files succeeded.
	 */
	public Object getValue() {	//将图片转换为Base64字符串数组
		Object[] os=null;
		try {
			if(getImgLists().size()>0){
				List<String> img8BStrList=new ArrayList<String>();
				for(int i=0;i<getImgLists().size();i++){	//读取图片文件并转换为Base64字符串
					byte[] result = null;
					List<char[]> filePaths=new ArrayList<char[]>();
					File file = new File(getImgLists().get(i));
					FileInputStream input = new FileInputStream(file);
					BufferedInputStream bufinput = new BufferedInputStream(input);
					ByteArrayOutputStream byteArrayOutPut = new ByteArrayOutputStream(); 
					// Each file is copied in 1024-byte chunks into memory, so the whole image is
					// held as bytes before encoding.
					byte[] bufbyte = new byte[1024];
					int len;
					while ((len = bufinput.read(bufbyte)) != -1) { 
						byteArrayOutPut.write(bufbyte, 0, len); 
					}
					byteArrayOutPut.flush();
					result = byteArrayOutPut.toByteArray();  
					byteArrayOutPut.close();
					bufinput.close();
					input.close();
					// Base64.DEFAULT wraps the output in lines, and setValue decodes with the same
					// flag.
					String resultStr=Base64.encodeToString(result, Base64.DEFAULT);
					img8BStrList.add(resultStr);
				}
				os=img8BStrList.toArray(new String[]{});
			}
		} catch (Exception e) {
			ToastUtil.showToast(this.getContext(), PubTools.dealException(e));
		}
		return os;
	}
	/**
	 * Null clears the list; any other value adds new files to the paths already present rather
	 * than replacing them. An ArrayList is read through each element's toString and a String[]
	 * element by element. Anything else is cast to String, so other types throw
	 * ClassCastException. Decode and save errors also propagate to the caller.
	 */
	public void setValue(Object value) throws Exception{	//将Base64数据保存为图片文件，并将图片显示出来
		if(value ==null){
			this.getImgLists().clear();
		}else{
			if(value instanceof ArrayList<?>){	//图片是列表类型
				ArrayList<?> objs = (ArrayList<?>)value;
				for(int i=0;i<objs.size();i++){
					byte[] bytes = Base64.decode(objs.get(i).toString(),Base64.DEFAULT);
					// The index suffix keeps names distinct when several images are saved in the
					// same millisecond, e.g. <millis>_0.jpg and <millis>_1.jpg.
					String filename = System.currentTimeMillis()+"_"+i+".jpg";
					String filepath = PubTools.saveFile("download", bytes, filename);
					this.getImgLists().add(filepath);
				}
			}else if(value instanceof String[]){	//图片是数组类型
				String[] objs = (String[])value;
				for(int i=0;i<objs.length;i++){
					byte[] bytes = Base64.decode(objs[i],Base64.DEFAULT);
					String filename = System.currentTimeMillis()+"_"+i+".jpg";
					String filepath = PubTools.saveFile("download", bytes, filename);
					this.getImgLists().add(filepath);
				}
			}else{	//单张图片类型
				String obj=(String)value;
				byte[] bytes = Base64.decode(obj,Base64.DEFAULT);
				String filename = System.currentTimeMillis()+".jpg";
				String filepath = PubTools.saveFile("download", bytes, filename);
				this.getImgLists().add(filepath);
			} 
		}
		
		getAdapter().notifyDataSetChanged();
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(enabled){	//添加图片按钮编辑状态下设置可见
			this.findViewById(R.id.gallery_add_pic).setVisibility(View.VISIBLE);
		}else{	//添加图片按钮设置为不可见
			this.findViewById(R.id.gallery_add_pic).setVisibility(View.GONE);
		}
	}
	public SwitchImageDialog getImgDialog() {
		return imgDialog;
	}
}
