/*
 * Holds the parsed form of a bill template for the UI: the template itself, header and body item
 * arrays, and per-tab item arrays for header and body. The tab-code lists and code-to-name maps
 * are never set from outside. Each of their getters builds its collection lazily by scanning the
 * template's child rows. A row is picked when its pos is 0 (header) or 1 (body) and it is shown on
 * the card or in the list. The template must therefore be set before any of those four getters is
 * called.
 */
package hd.muap.vo.pub.bill;

import hd.muap.ui.bill.BillItem;
import hd.muap.ui.bill.itf.IBillUIData;
import hd.muap.vo.billtemplet.BillTempletBVO;
import hd.muap.vo.billtemplet.BillTempletVO;

import java.util.ArrayList;
import java.util.HashMap;

public class BillData {

	BillTempletVO billtempletVO = null;
	BillItem[] headItems = null;
	BillItem[] bodyItems = null;
	BillItem[] headCardShowItems = null;
	/**
	 * Header per-tab item arrays keyed by tab code; a second put for the same code replaces the
	 * earlier array.
	 */
	HashMap<String,BillItem[]> headitemMap = new HashMap<String,BillItem[]>();
	/**
	 * Body-side counterpart of headitemMap, filled through setTabItem.
	 */
	HashMap<String,BillItem[]> itemMap = new HashMap<String,BillItem[]>();
	/**
	 * Filled lazily by getBodyTabCodeList; holds each body tab code once, in template row order.
	 */
	ArrayList<String> bodyTabCodeList = new ArrayList<String>();
	HashMap<String,String> bodyTabCodeNameMap = new HashMap<String,String>();
	ArrayList<String> headTabCodeList = new ArrayList<String>();
	HashMap<String,String> headTabCodeNameMap = new HashMap<String,String>();
	IBillUIData billUIData = null;

	public BillItem[] getHeadItems() {
		return headItems;
	}
	public void setHeadItems(BillItem[] headItems) {
		this.headItems = headItems;
	}
	/**
	 * Returns null for a tab code never stored through setTabItem.
	 */
	public BillItem[] getTabItem(String tabcode) {
		return itemMap.get(tabcode);
	}
	public void setTabItem(String tabcode,BillItem[] items) {
		this.itemMap.put(tabcode,items);
	}
	public BillItem[] getHeadTabItem(String tabcode) {
		return headitemMap.get(tabcode);
	}
	public void setHeadTabItem(String tabcode,BillItem[] items) {
		this.headitemMap.put(tabcode,items);
	}
	public BillItem[] getHeadCardShowItems() {
		return headCardShowItems;
	}
	public void setHeadCardShowItems(BillItem[] headCardShowItems) {
		this.headCardShowItems = headCardShowItems;
	}
	public BillItem[] getBodyItems() {
		return bodyItems;
	}
	public void setBodyItems(BillItem[] bodyItems) {
		this.bodyItems = bodyItems;
	}
	public BillTempletVO getBilltempletVO() {
		return billtempletVO;
	}
	public void setBilltempletVO(BillTempletVO billtempletVO) {
		this.billtempletVO = billtempletVO;
	}
	public ArrayList<String> getBodyTabCodeList(){
		// Rebuilt only while empty, so once it has entries later calls return it unchanged; if no
		// row qualifies, every call scans the template again.
		if(bodyTabCodeList == null || bodyTabCodeList.size() == 0){
			BillTempletBVO[] bodyVOs  = this.getBilltempletVO().getBillTempletBVOs();
			for(int i=0;i<bodyVOs.length;i++){
				// A row counts when its tab code is new, pos is 1, and iscardshow or islistshow is
				// true, with a null flag counting as false. Example: rows (tabA,1,card),
				// (tabA,1,list), (tabB,0,card) give [tabA].
				if(!bodyTabCodeList.contains(bodyVOs[i].getTabcode())
						&& bodyVOs[i].getPos().intValue()==1 && ( (bodyVOs[i].getIscardshow()!=null && bodyVOs[i].getIscardshow()) ||
								(bodyVOs[i].getIslistshow()!=null && bodyVOs[i].getIslistshow()))) {//表体数据
					bodyTabCodeList.add(bodyVOs[i].getTabcode());
				 
				}
			}
		} 
		return bodyTabCodeList;
	}
	public HashMap<String,String> getBodyTabCodeNameMap() {
		if(bodyTabCodeNameMap == null || bodyTabCodeNameMap.size() == 0){
			BillTempletBVO[] bodyVOs  = this.getBilltempletVO().getBillTempletBVOs();
			for(int i=0;i<bodyVOs.length;i++){
				if(!bodyTabCodeNameMap.containsKey(bodyVOs[i].getTabcode())
						&& bodyVOs[i].getPos().intValue()==1 && ( (bodyVOs[i].getIscardshow()!=null && bodyVOs[i].getIscardshow()) ||
								(bodyVOs[i].getIslistshow()!=null && bodyVOs[i].getIslistshow()))) {//表体数据
					// The name comes from the first qualifying row of each code and may be null,
					// unlike in the header map.
					bodyTabCodeNameMap.put(bodyVOs[i].getTabcode(), bodyVOs[i].getTabname()); 
				}
			}
		} 
		return bodyTabCodeNameMap;
	}
	public ArrayList<String> getHeadTabCodeList() {
		if (headTabCodeList == null || headTabCodeList.size() == 0) {
			BillTempletBVO[] bodyVOs = this.getBilltempletVO()
					.getBillTempletBVOs();
			for (int i = 0; i < bodyVOs.length; i++) {
				// Same test as the body list but with pos 0, collecting header tab groups.
				if (!headTabCodeList.contains(bodyVOs[i].getTabcode())
						&& bodyVOs[i].getPos().intValue() == 0
						&& ((bodyVOs[i].getIscardshow() != null && bodyVOs[i]
								.getIscardshow()) || (bodyVOs[i]
								.getIslistshow() != null && bodyVOs[i]
								.getIslistshow()))) {//表头组页签集合
					headTabCodeList.add(bodyVOs[i].getTabcode());
				}
			}
		}
		return headTabCodeList;
	}
	public HashMap<String,String> getHeadTabCodeNameMap() {
		if(headTabCodeNameMap==null || headTabCodeNameMap.size()==0){
			BillTempletBVO[] bodyVOs  = this.getBilltempletVO().getBillTempletBVOs();
			for(int i=0;i<bodyVOs.length;i++){
				if(!headTabCodeNameMap.containsKey(bodyVOs[i].getTabcode())
						&& bodyVOs[i].getPos().intValue()==0 && ( (bodyVOs[i].getIscardshow()!=null && bodyVOs[i].getIscardshow()) ||
								(bodyVOs[i].getIslistshow()!=null && bodyVOs[i].getIslistshow()))) {//表头组页签
					// A null tab name falls back to the code, so a row (g1, pos 0, card, no name)
					// maps g1 to g1.
					headTabCodeNameMap.put(bodyVOs[i].getTabcode(), bodyVOs[i].getTabname()==null ? bodyVOs[i].getTabcode() : bodyVOs[i].getTabname());
				}
			}
		}
		return headTabCodeNameMap;
	}
	public IBillUIData getBillUIData() {
		return billUIData;
	}
	public void setBillUIData(IBillUIData billUIData) {
		this.billUIData = billUIData;
	}
}
