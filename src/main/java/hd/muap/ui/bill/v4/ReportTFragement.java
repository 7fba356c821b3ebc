/*
 * Turns the current report row into an Intent for its card screen. The row's head fields are
 * copied onto a fresh MenuVO, which then decides how the menu is passed and whether the card has a
 * main table. The results are kept in intentMenuVO and intentheadbody for the base class to read
 * back.
 */
package hd.muap.ui.bill.v4;

import android.content.Intent;

import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.HashMap;

public class ReportTFragement extends BaseFragement{
	/**
	 * Set only after getCardIntent finds both a menu code and a bill type; stays null until then.
	 */
	private MenuVO intentMenuVO = null;
	private int intentheadbody = 0;
	
	public ReportTFragement(){
		
	}
	
	public ReportTFragement(MenuVO menuVO,Serializable aggVO,ConditionAggVO conAggVO){
		super(menuVO,aggVO,conAggVO);
	}
	
	public ReportTFragement(Serializable aggVO){
		super(aggVO);
	}

	@Override
	public MenuVO getIntentMenuVO() {
		return intentMenuVO;
	}

	@Override
	protected int getIntentHeadBody() {
		return intentheadbody;
	}
	
	@Override
    protected Intent getCardIntent() {
    	Intent intent = null;
    	HashMap<String, Object> headVO;
		// The current VO is either a BillVO, whose head map is used, or already a plain head map.
		if(getCurrentVO() instanceof BillVO){
			headVO = ((BillVO)getCurrentVO()).getHeadVO();
		}else{
			headVO = (HashMap<String, Object>) getCurrentVO();
		}
        MenuVO menuVO = new MenuVO();
        String[] keys = headVO.keySet().toArray(new String[0]);
		try {
	        for (int i = 0; i < keys.length; i++) {
				// A field that fails to copy stops the whole copy: a toast shows the error and
				// null is returned.
				BillTools.setAttributeValue(menuVO, keys[i], headVO.get(keys[i]));
			}
		} catch (Exception e) {
			ToastUtil.showToast(getContext(), PubTools.dealException(e));
			return intent;
		}
		// Rows without a menu code or bill type open nothing, and the previous intentMenuVO is
		// kept.
		if(BillTools.isNull(menuVO.getMenucode())||BillTools.isNull(menuVO.getPk_billtype()))
			return intent;
		intentMenuVO = menuVO;
		Object maintable = headVO.get("maintable");
		// A missing or "N" maintable becomes "N" with intentheadbody 1; any other value gives 0.
		if(BillTools.isNull(maintable) || maintable.equals("N")){
			maintable = "N";
			intentheadbody=1;
		}else{
			intentheadbody=0;
		}
		Object op_status = headVO.get("operatestatus");
		MenuListVO menuListVO = new MenuListVO();
		menuListVO.setMenuVOs(new MenuVO[]{menuVO});
		
		intent = super.getCardIntent();

		if (maintable.equals("Y")&&(menuVO.getUistyle().startsWith("C") || menuVO.getUistyle().startsWith("B-C"))) {
			intent.putExtra("menuVO", menuVO);
			intent.putExtra("pmenuVO", menuVO);
		} else {
			intent.putExtra("menu", menuListVO);
		}
		intent.putExtra("maintable", maintable.toString());
		intent.putExtra("aggVO", getCurrentVO());
		intent.putExtra("title", menuVO.getMenuname());
		// A head operatestatus must parse as an int, or parseInt throws.
		if(op_status!=null)
		   intent.putExtra("operatestatus", Integer.parseInt(op_status.toString()));
		
		return intent;
	}
}
