/*
 * Serializable holder for one bill template: a header VO, an array of body VOs, the header's own
 * list template and a map of body list templates looked up by key. Every field is public and
 * starts as null. The getters and setters read and write the fields directly, with no checks or
 * copies.
 */
package hd.muap.vo.billtemplet;

import java.io.Serializable;
import java.util.HashMap;

public class BillTempletVO implements Serializable {

	public BillTempletHVO billTempletHVO = null;
	
	public BillTempletBVO[] billTempletBVOs = null;
	
	/**
	 * 表头本身的模板
	 */
	public BillListTempletVO headListTempletVO = null;
	/**
	 * 可能表头有多张子表的多张列表，
	 * 每种列表都有一个关键字，根据关键字取列表
	 */ 
	public HashMap<String,BillListTempletVO> bodyListTempletMap = null;

	public BillTempletHVO getBillTempletHVO() {
		return billTempletHVO;
	}

	public void setBillTempletHVO(BillTempletHVO billTempletHVO) {
		this.billTempletHVO = billTempletHVO;
	}

	public BillTempletBVO[] getBillTempletBVOs() {
		return billTempletBVOs;
	}

	public void setBillTempletBVOs(BillTempletBVO[] billTempletBVOs) {
		this.billTempletBVOs = billTempletBVOs;
	}

	public BillListTempletVO getHeadListTempletVO() {
		return headListTempletVO;
	}

	public void setHeadListTempletVO(BillListTempletVO headListTempletVO) {
		this.headListTempletVO = headListTempletVO;
	}

	public HashMap<String, BillListTempletVO> getBodyListTempletMap() {
		return bodyListTempletMap;
	}

	/**
	 * Stores the map reference itself, so later changes the caller makes to the map show through
	 * the getter.
	 */
	public void setBodyListTempletMap(
			HashMap<String, BillListTempletVO> bodyListTempletMap) {
		this.bodyListTempletMap = bodyListTempletMap;
	}
	
}
