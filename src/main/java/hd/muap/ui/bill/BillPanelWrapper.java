/*
 * Builds the head and body item arrays of a BillData from bill template rows and reads the head's
 * current values back into a map. loadUI checks that template rows exist and passes them to
 * loadBillTemplate, which groups them by "pos" ("0" for head, "1" for body), creates the items and
 * then groups them again by tab code. getHeadVO only works after the head items have been loaded.
 */
package hd.muap.ui.bill;

import android.content.Context;

import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.view.UIComboBox;
import hd.muap.ui.view.UIRefPane;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.muap.vo.pub.bill.BillData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class BillPanelWrapper {
	BillData billData =null;
	Context activity =null;

	public BillPanelWrapper(Context activity,BillData billData) {	
		this.activity = activity;
		this.billData = billData;
	}
	public void loadUI() throws Exception{
		BillTempletBVO[] billTemplateBVOs =null;
		if(this.billData != null && this.billData.getBilltempletVO() != null)
			billTemplateBVOs = this.billData.getBilltempletVO().getBillTempletBVOs();					
		// A missing template and an empty template are both reported with the same exception,
		// before any item is built.
		if(billTemplateBVOs==null||billTemplateBVOs.length==0)
			throw new Exception("查询单据模板数据为空！");

		this.loadBillTemplate(billTemplateBVOs);
	}	
	public void initUI()throws Exception{
		this.loadUI();
	}	
	public Serializable getHeadVO(){
		BillItem[] headItems = billData.getHeadItems();
		HashMap<String,Object> map =new HashMap<String,Object>();
		for(int i=0;i<headItems.length;i++){
			map.put(headItems[i].getItemcode(), headItems[i].getValueObject());
			//参照和combobox特殊处理
			if(headItems[i].getDatatype() == 5){
				UIRefPane refpane = (UIRefPane)headItems[i].getComponent();
				if(refpane.getCurrentRefVO() != null){
					map.put(headItems[i].getItemcode()+"_name", refpane.getCurrentRefVO().getName());
					map.put(headItems[i].getItemcode()+"_code", refpane.getCurrentRefVO().getCode());
					map.put(headItems[i].getItemcode()+"_showvalue", refpane.getCurrentRefVO().getShowvalue());
				}
			}else if(headItems[i].getDatatype() == 6){
				map.put(headItems[i].getItemcode()+"_name", BillTools.getString(((UIComboBox)headItems[i].getComponent()).getText()));
			}	
		} 
		return map;		
	}
	@SuppressWarnings("unchecked")
	public void loadBillTemplate(BillTempletBVO[] billtempletBVOs) throws Exception
	{		 
		//表头
		if(billData.getHeadItems()==null){
			HashMap<String,ArrayList<Serializable>> map =PubTools.getGroupByKeys(new String[]{"pos"},billtempletBVOs);
			if(map.get("0")!=null){
				BillItem[] headItems = PubTools.createBillItems(map.get("0").toArray(new BillTempletBVO[0]),activity );
				ArrayList<BillItem> listItem =new ArrayList<BillItem>();
				for(int i=0;i<headItems.length;i++){
					// Every head item is stored, but only those marked for card display go into
					// the card-show list.
					if(headItems[i].getIscardshow()){
						listItem.add(headItems[i]);
					}
				}
				BillItem[] headCardShowItems = listItem.toArray(new BillItem[0]);
				//设置单据表头
				billData.setHeadItems(headItems);
				//设置单据表头是否在卡片界面显示					
				billData.setHeadCardShowItems(headCardShowItems);
				//设置不同页签代码的表头项
				HashMap<String,ArrayList<Serializable>> headItemMap =PubTools.getGroupByKeys(new String[]{"tabcode"},headItems);
				String[] tabCodes = headItemMap.keySet().toArray(new String[0]);
				for(int i=0;i<tabCodes.length;i++){
					billData.setHeadTabItem(tabCodes[i],headItemMap.get(tabCodes[i]).toArray(new BillItem[0]));
				}
			}
			//表体
			if(map.get("1")!=null){			
				BillItem[] bodyItems =PubTools.createBillItems(map.get("1").toArray(new BillTempletBVO[0]),activity);
				// Body items are sorted by orderindex before grouping, so each tab's items keep
				// that order; head items are not sorted.
				PubTools.sortVO(bodyItems,new String[]{"orderindex"});		
				//设置单据表体
				billData.setBodyItems(bodyItems);	
				//设置不同表体代码的表体项
				HashMap<String,ArrayList<Serializable>> bodyItemMap =PubTools.getGroupByKeys(new String[]{"tabcode"},bodyItems);
				String[] tabCodes = bodyItemMap.keySet().toArray(new String[0]);
				for(int i=0;i<tabCodes.length;i++){
					billData.setTabItem(tabCodes[i],bodyItemMap.get(tabCodes[i]).toArray(new BillItem[0]));		
				}				
			}	
		}
		
	}
	public BillData getBillData() {
		return billData;
	}
}
