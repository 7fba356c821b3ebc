/*
 * Fragment that forwards each constructor's arguments unchanged to the matching BaseFragement
 * constructor, covering menu, parent, children, condition, batch and button-list combinations. Its
 * view is the invoice_frg_list layout, with the base class's views and listeners set up on it.
 */
package hd.muap.ui.bill;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hd.merp.muap.R;
import hd.vo.muap.pub.ButtonListVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;

public class InvoiceFragement extends BaseFragement{
	public InvoiceFragement(){
		super();
	}

	public InvoiceFragement(MenuVO menuVO){
		super(menuVO);
	}

	public InvoiceFragement(Serializable childVO){
		super(childVO);
	}
	
	public InvoiceFragement(MenuVO menuvo,Serializable parentVO,Serializable[] chidrenVO,ConditionAggVO convo){
		super(menuvo,parentVO,chidrenVO,convo);
	}
	
	public InvoiceFragement(MenuVO menuvo,Serializable parentVO,Serializable[] chidrenVO,ConditionAggVO convo,boolean isbatch){
		super(menuvo,parentVO,chidrenVO,convo,isbatch);
	}
	public InvoiceFragement(MenuVO menuvo,ButtonListVO buttonListVO,Serializable parentVO,Serializable[] chidrenVO,ConditionAggVO convo,boolean isbatch){
		super(menuvo,buttonListVO,parentVO,chidrenVO,convo,isbatch);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Unlike the cart fragment, this onCreateView does not call initBillTemplet; it only sets
		// up views and listeners before returning.
		view = inflater.inflate(R.layout.invoice_frg_list, null);
		initViews();
		initEventListener();
		return view;
	}

}
