/*
 * Layout that flows its children into a grid instead of a single line. In horizontal mode every
 * visible child gets the same cell width, taken from the first visible child and stretched so
 * whole cells fill the row, and rows wrap when the next cell would pass the width. In vertical
 * mode children stack into columns that wrap when the height limit is reached. onMeasure and
 * onLayout repeat the same arithmetic with 2-pixel gaps, so a change to one must be mirrored in
 * the other or the measured height will not match the placed rows. Orientation is held in this
 * class's own field.
 */
package hd.muap.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hd.merp.muap.R;
import hd.muap.pub.tools.PubTools;

public class LinearRepeatLayout extends LinearLayout{
	public static final int HORIZONTAL = 0;	//水平
	public static final int VERTICAL = 1;	//垂直
	public LinearRepeatLayout(Context context) {
		super(context);
	}
	public LinearRepeatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure measures the children so their measured sizes can be read below; its own
		// result is replaced by setMeasuredDimension at the end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int withSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int heightLimit = heightSize;
		int widthLimit = withSize;
		int top = 0;
		int left = 0;
		int rowdistance = 2;
		int startX = left;
		int startY = top+rowdistance;
		int maxwidth = 0;
		int gap = 2;
		int upRowMaxHeight = rowdistance;
		int sumMaxHeight = rowdistance;
		int sumMaxWith = 0;
		int comCount = getChildCount();
		if(getOrientation()==VERTICAL){
			for(int i=0;i<comCount;i++){
				View view = getChildAt(i);
				// A child that would pass the height limit starts a new column to the right of the
				// widest child so far, at y 0.
				if(view.getMeasuredHeight()+startY>heightLimit){
					startX+=maxwidth+gap;
					startY=0;
					maxwidth=0;
				}
				maxwidth = Math.max(maxwidth, view.getMeasuredWidth());
				startY+=view.getMeasuredHeight()+rowdistance;
				sumMaxHeight = Math.max(sumMaxHeight, startY);
			}
			startX+=maxwidth;
		    if(startX>sumMaxWith){
		    	sumMaxWith = startX;
		    }
		}else if(getOrientation()==HORIZONTAL){
			int measureWidth = 0;
			for(int i=0;i<comCount;i++){
				View view = getChildAt(i);
				if(view.getVisibility()==View.GONE){
					// The row total is normally added at the last child; when that child is GONE,
					// the unfinished row is added here instead.
					if(i==comCount-1 && startX>left){
						sumMaxHeight+=upRowMaxHeight+rowdistance;
					}
					continue;
				}
				// The width of the first visible child, stretched as in onLayout, becomes the cell width for every child.
				if(measureWidth==0){
					measureWidth = view.getMeasuredWidth();
					if(measureWidth==0 || widthLimit/measureWidth<=1){
						measureWidth = widthLimit;
					}else{
						measureWidth = widthLimit/(widthLimit/measureWidth)-((widthLimit/measureWidth-1)*gap)/2;
					}
				}
				if(i==0)
					startX = left;
				// Worked example: width 1000, cell 331 and four children 50 high. Children start
				// at x 0, 333 and 666. The fourth would end at 1330, so the first row closes with
				// sumMaxHeight 2+50+2 = 54 and the fourth goes to y 54. At the last child its row
				// adds 52, giving a measured height of 106.
				if(startX+measureWidth>widthLimit){//换行
					if(startX>left){	//不在最左边
						sumMaxHeight+=upRowMaxHeight+rowdistance;
						upRowMaxHeight=0;
					}
					startX = left;
					startY = top+sumMaxHeight;
					
				}
				if(startX+measureWidth>widthLimit && upRowMaxHeight!=0){
					
				}else{
					upRowMaxHeight = Math.max(upRowMaxHeight, view.getMeasuredHeight());
				}
				if(i==comCount-1){
					sumMaxHeight+=upRowMaxHeight+rowdistance;
				}
				
				maxwidth = Math.max(maxwidth, measureWidth);
				startX+=measureWidth+gap;
			}
			// Horizontal mode always reports the full width from the spec, whatever the spec's
			// mode.
			sumMaxWith = withSize;
		}
		
		setMeasuredDimension(sumMaxWith, sumMaxHeight);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// r and b become the available width and height, since children are placed relative to
		// this view.
		r -= l;
		b -= t;
		int top = 0;
		int left = 0;
		int rowdistance = 2;
		int startX = left;
		int startY = top+rowdistance;
		int maxwidth = 0;
		int gap = 2;
		int upRowMaxHeight = rowdistance;
		int sumMaxHeight = rowdistance;
		int comCount = getChildCount();
		if(getOrientation()==VERTICAL){
			for(int i=0;i<comCount;i++){
				View view = getChildAt(i);
				if(view.getMeasuredHeight()+startY>b){
					startX+=maxwidth+gap;
					startY=0;
					maxwidth=0;
				}
				view.layout(startX, startY, startX+view.getMeasuredWidth(), startY+view.getMeasuredHeight());
				maxwidth = Math.max(maxwidth, view.getMeasuredWidth());
				startY+=view.getMeasuredHeight()+rowdistance;
			}
			startX+=maxwidth;
		}else if(getOrientation()==HORIZONTAL){
			int measureWidth = 0;	//默认重复组件的宽度、高度等均与第一个组件一致
			for(int i=0;i<comCount;i++){
				View view = getChildAt(i);
				if(view.getVisibility()==View.GONE){
					continue;
				}
				if(measureWidth==0){
					measureWidth = view.getMeasuredWidth();
					// The cell width is stretched so whole cells fill r. For example, with r =
					// 1000 and a child 300 wide, 3 cells fit per row, giving 1000/3 - (2*2)/2 =
					// 333 - 2 = 331. If at most one cell fits, it takes the whole r.
					if(measureWidth==0 || r/measureWidth<=1){
						measureWidth = r;
					}else{
						measureWidth = r/(r/measureWidth)-((r/measureWidth-1)*gap)/2;
					}
				}
				if(i==0)
					startX = left;
				if(startX+measureWidth>r){//换行
					if(startX>left){	//不在最左边
						sumMaxHeight+=upRowMaxHeight+rowdistance;
						upRowMaxHeight=0;
					}
					startX = left;
					startY = top+sumMaxHeight;
				}
				if(startX+measureWidth>r && upRowMaxHeight!=0){
					
				}else{
					upRowMaxHeight = Math.max(upRowMaxHeight, view.getMeasuredHeight());
				}
				if(i==comCount-1){
					sumMaxHeight+=upRowMaxHeight+rowdistance;
				}
				// For a row holding item_component but no opertate view, the component's width is
				// set to the cell width minus the label width and 10dp when its parent is a
				// LinearLayout. labelView is read without a null check, so such a child must also
				// hold item_label.
				View componentView = view.findViewById(R.id.item_component);
				View labelView = view.findViewById(R.id.item_label);
				View opertateView = view.findViewById(R.id.opertate);
				if(componentView!=null && opertateView==null){
					if(componentView.getParent() instanceof LinearLayout){
						LayoutParams vlayoutparams = new LinearLayout.LayoutParams(measureWidth-labelView.getMeasuredWidth()-PubTools.dip2px(getContext(), 10.0F), LayoutParams.WRAP_CONTENT);
						componentView.setLayoutParams(vlayoutparams);
					}else if(componentView.getParent() instanceof RelativeLayout){
					}
				}
				// Every child is given the cell width regardless of its own measured width, but
				// keeps its measured height.
				view.layout(startX, startY, startX+measureWidth, startY+view.getMeasuredHeight());
				maxwidth = Math.max(maxwidth, measureWidth);
				startX+=measureWidth+gap;
			}
		}
	}
	/**
	 * Defaults to 0, HORIZONTAL. setOrientation and getOrientation use only this field, so the
	 * measure and layout branches here follow it; a change triggers requestLayout only when the
	 * value differs.
	 */
	int mOrientation;
	@Override
	public void setOrientation(int orientation) {
		if(mOrientation!=orientation){
			mOrientation = orientation;
			requestLayout();
		}
	}
	@Override
	public int getOrientation() {
		return mOrientation;
	}
}
