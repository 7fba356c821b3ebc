/*
 * Bundles what a portal login returns into one serializable object: the user, organisations,
 * product, module, menu and management-function groups, and message counts. The fields are public,
 * and the accessors pass values through as given.
 */
package hd.vo.muap.pub;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 门户登录必要信息
 */
public class MLoginInfoVO implements Serializable {

	// （用户，所在公司集团，当前登陆产品信息，模块，各模块的公共信息(菜单，动作，按钮)）
	// 用户信息
	public MUserVO userVO;
	// 公司集团
	public MOrgVO[] orgVOs;
	// 产品信息
	public MenuListVO productVO;
	// 模块信息
	public HashMap<String, MenuListVO> moduleVOMap;
	// 菜单信息
	public HashMap<String, MenuListVO> menuVOMap;
	//消息提醒
	public MsgCountVO msgCountVO;
	//管理功能
	public HashMap<String, MenuListVO> funcVOMap;
	public MUserVO getUserVO() {
		return userVO;
	}
	public void setUserVO(MUserVO userVO) {
		this.userVO = userVO;
	}
	public MOrgVO[] getOrgVOs() {
		return orgVOs;
	}
	public void setOrgVOs(MOrgVO[] orgVOs) {
		this.orgVOs = orgVOs;
	}
	public MenuListVO getProductVO() {
		return productVO;
	}
	public void setProductVO(MenuListVO productVO) {
		this.productVO = productVO;
	}
	/**
	 * This getter returns the live HashMap, as the menu and function map getters do. Changes a
	 * caller makes to the map are seen by every holder of this object. The setters need the
	 * concrete HashMap class, and this class gives the string keys no meaning of its own.
	 */
	public HashMap<String, MenuListVO> getModuleVOMap() {
		return moduleVOMap;
	}
	public void setModuleVOMap(HashMap<String, MenuListVO> moduleVOMap) {
		this.moduleVOMap = moduleVOMap;
	}
	public HashMap<String, MenuListVO> getMenuVOMap() {
		return menuVOMap;
	}
	public void setMenuVOMap(HashMap<String, MenuListVO> menuVOMap) {
		this.menuVOMap = menuVOMap;
	}
	public MsgCountVO getMsgCountVO() {
		return msgCountVO;
	}
	public void setMsgCountVO(MsgCountVO msgCountVO) {
		this.msgCountVO = msgCountVO;
	}
	public HashMap<String, MenuListVO> getFuncVOMap() {
		return funcVOMap;
	}
	public void setFuncVOMap(HashMap<String, MenuListVO> funcVOMap) {
		this.funcVOMap = funcVOMap;
	}
	

}
