/*
 * Shows a company picker and, under it, the department list for the chosen company. The init
 * method inflates the layout, registers the client's org list as reference data for corpRefPane
 * and selects the current org. When the pane reports a value, valueSet queries that company's
 * departments on a background AsyncTask and fills deptListView. Tapping a department opens
 * PsnViewActivity with it. The down button opens a dialog over the same org list, and confirming
 * it writes the chosen pk into corpRefPane.
 */
package hd.merp.mobileapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import hd.merp.mobileapp.adaptor.DeptRefListAdaptor;
import hd.merp.muap.R;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillEditEvent;
import hd.muap.ui.bill.BillEditListener;
import hd.muap.ui.pub.ClientEnvironment;
import hd.muap.ui.view.UIRefPane;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MOrgVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.RetDefDocVO;

public class LinkManView extends LinearLayout implements BillEditListener , AdapterView.OnItemClickListener , View.OnClickListener{

	MenuVO productVO = null;
	ListView deptListView = null;
	MOrgVO selectedCorpVO = null;
	
	UIRefPane corpRefPane = null;
	
	/**
	 * Unlike the MenuVO constructor, this one skips init, so no layout is inflated and the view
	 * fields stay null.
	 */
	public LinkManView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LinkManView(Context context) {
		super(context);
	}
	
	public LinkManView(Context context, MenuVO productVO)
	{
		super(context);
		this.productVO = productVO ; 
		init();
	}
    
    private void init()
    {
		View view = inflate(getContext(), R.layout.deptview , null);
		this.addView(view , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		initLogo();
		
		corpRefPane = (UIRefPane)findViewById(R.id.corpinfo);
		
		deptListView = (ListView)findViewById(R.id.deptlistview);
		deptListView.setOnItemClickListener(this);
		
		
		findViewById(R.id.downbutton).setOnClickListener(this);
		
		
		MOrgVO[] orgVOs = ClientEnvironment.getInstance().getOrgVOs();
		// Builds one MDefDocVO per org, in the same order, with pk_org as the pk and the name as
		// both name and shown value.
		MDefDocVO[] docVOs = new MDefDocVO[orgVOs.length];
		for(int i = 0 ; i < docVOs.length; i++)
		{
			docVOs[i] = new MDefDocVO();
			docVOs[i].setCode(orgVOs[i].getCode());
			docVOs[i].setName(orgVOs[i].getName());
			docVOs[i].setPk(orgVOs[i].getPk_org());
			docVOs[i].setShowvalue(orgVOs[i].getName());
		}
		RefCacheData.getInstance(getContext()).initRefData(null, "公司目录" , docVOs);
		// The listener is registered before the pane is set to the client's current org.
		corpRefPane.addBillEditListener(this, null);
		corpRefPane.setRefPk(ClientEnvironment.getInstance().getPk_org());
    }
    
    
    

	 protected void initLogo()  {	
		try{
		 ImageView logoView = (ImageView)findViewById(R.id.imagelogo);
		 String filename = "logo.png";
		 // Any exception while loading is passed to dealException, so a missing logo never stops
		 // init; a null bitmap clears the image.
		 Bitmap bitmap = PubTools.getBitMap("download" , filename);
		 if(bitmap != null)
		 {
			 logoView.setImageBitmap(bitmap);
		 }
		 else
		 {
			 logoView.setImageBitmap(null);
		 }
		}catch(Exception ex){
			PubTools.dealException(ex);
		}
	}




	@Override
	public void bodyRowChange(BillEditEvent e) {
		
	}

	@Override
	public boolean afterEdit(BillEditEvent e) {
		return false;
	}

	@Override
	public boolean beforeEdit(BillEditEvent e) {
		// Opens the drop-down itself and returns true so the edit goes ahead.
		UIRefPane refpane =(UIRefPane)e.getSource();
		refpane.showDropDown();
		return true;
	}
	

	@Override
	public boolean valueSet(BillEditEvent e) {
		
		boolean res = false ;
	    // The final local lets the anonymous task capture the org pk; a null or empty pk (per
	    // BillTools.isNull) returns false without any query.
	    final String pk_org = (String)e.getValue();
	    if(corpRefPane.getCurrentRefVO() != null) corpRefPane.getCurrentRefVO().getCode();
	    if(BillTools.isNull(pk_org))
	    {
	    	return res ; 
	    }
	    
	    AsyncTask<Void, Void, RetDefDocVO> asyntask = new AsyncTask<Void, Void,RetDefDocVO>()
		{

			@Override
			protected RetDefDocVO doInBackground(Void[] params) {

				ConditionAggVO aggVO  = new ConditionAggVO();
				
				// Two equality conditions, one on the document type and one on pk_org, are sent
				// together to the BDOC QUERY service.
				ConditionVO con1 = new ConditionVO();
				con1.setField("doctype");
				con1.setOperate("=");
				con1.setValue("部门档案");
				
				ConditionVO con2 = new ConditionVO();
				con2.setField("pk_org");
				con2.setOperate("=");
				con2.setValue(pk_org);
				
				aggVO.setConditionVOs(new ConditionVO[]{con1,con2});
				RetDefDocVO vo = null;
				try {
					vo = (RetDefDocVO)HttpClientUtil.post(aggVO, "BDOC", "QUERY");
				} catch (Exception e) {
					
				}
				return vo;
			}

			@Override
			protected void onPostExecute(RetDefDocVO defListVO) {
				// Runs on the UI thread once the query finishes and sets the adaptor there.
				try{
					// The pane's current ref VO is read when the query finishes, not when it
					// started; any exception here is shown as a toast.
					DeptRefListAdaptor listadapter = new DeptRefListAdaptor(getContext(), defListVO, corpRefPane.getCurrentRefVO());
					deptListView.setAdapter(listadapter);
					listadapter.notifyDataSetChanged();
				}catch(Exception ex){
					ToastUtil.showToast(getContext(),PubTools.dealException(ex));
				}
			}
		};
		
	
		asyntask.execute();
	    // The query runs in the background and the result is true once it has been started.
	    res = true ;
		return res;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The clicked row's item is cast to MDefDocVO and passed under the key deptVO.
		MDefDocVO defdocVO = (MDefDocVO)parent.getItemAtPosition(position);
		
		Intent intent = new Intent();
		intent.setClass(getContext(), PsnViewActivity.class);
		intent.putExtra("deptVO", defdocVO);
		getContext().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.downbutton)
		{
			int index = -1 ; 
			
			MOrgVO [] corpVOs = ClientEnvironment.getInstance().getOrgVOs();
			// The dialog is only built when the client has at least one org.
			if(corpVOs!=null&&corpVOs.length!=0)
			{
				// On the first open nothing is chosen yet, so the first org becomes the default.
				if(selectedCorpVO==null)
				{
					selectedCorpVO = corpVOs[0];
				}
				
				String [] items = new String[corpVOs.length];
				for(int i=0;i<items.length;i++)
				{
					items[i]=corpVOs[i].getCode()+" "+corpVOs[i].getName();
					// Rows read as code, a space, then name; index stays -1 if no org matches the
					// stored pk_org, and then no row is checked.
					if(corpVOs[i].getPk_org().equals(selectedCorpVO.getPk_org()))
					{
						index = i ;
					}
				}
				
				AlertDialog d = new AlertDialog.Builder(getContext() ,R.style.MyDialog2)
					.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// which is the row position, and the rows were built from getOrgVOs()
							// in the same order. The choice is stored at once, so after cancelling
							// it is still checked on the next open.
							LinkManView.this.selectedCorpVO = ClientEnvironment.getInstance().getOrgVOs()[which];
							
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//当选择公司 刷新部门
							if(LinkManView.this.selectedCorpVO!=null)
							{
								// Pressing OK with a chosen company moves the ref pane to that
								// company's pk.
								corpRefPane.setRefPk(LinkManView.this.selectedCorpVO.getPk_org());
							}
							
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.create();
					d.show();
			}
		}
		
	}
}
