/*
 * Order card whose body rows come from a shopping cart. initSelfData adds a MallFragement for the
 * first body menu. The cart calls onBoSelectMaterial and onBoNumChange to build or rebuild one
 * body row per material, stored in TrolleyMan and keyed by material pk. onBoSave gathers those
 * rows into the first body table before the usual save, and afterSave clears the cart selection.
 */
package hd.muap.ui.bill;

import hd.merp.muap.R;
import hd.muap.pub.data.RefCacheData;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MaterialVO;
import hd.vo.muap.pub.TrolleyMan;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订货卡片：表头为单据卡片，表体为购物车(MallFragement)，所选商品各生成一行表体
 */
public class CardMallActivity extends CardActivity {

	@Override
	protected int getContentViewID() {
		return R.layout.cardmallview;
	}

	@Override
	protected void initSelfData() throws Exception {
		super.initSelfData();
		constructBodyMenuListVO();
		MallFragement f = new MallFragement(aggVO);
		f.setMenuVO(menuListVO.getMenuVOs()[0]);
		f.setPmenucode(pmenucode);
		f.setOperatestatus(getOperatestatus());
		f.setMaintable("F");
		getFragmentManager().beginTransaction().add(R.id.frg_tabview, f).commit();
	}

	/**
	 * Item templates of the first body tab; each material's values are written into them and read
	 * back by getVO.
	 */
	private BillItem[] getBodyItems() {
		return getBillData().getTabItem(getTabCode(menuListVO.getMenuVOs()[0].getMenucode()));
	}

	/**
	 * 购物车确定
	 */
	public void onBoConfirm() throws Exception {
		onBoSave();
	}

	/**
	 * 所选商品的表体行归集到单据后保存
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onBoSave() throws Exception {
		ArrayList<MaterialVO> list = TrolleyMan.getAllSelectedMaterial();
		if (list.size() == 0) {
			throw new Exception("未选择产品");
		}
		// One row per selected material, in cart order; a material with no cached row gets one
		// built on the spot. onBoSelectMaterial reports errors as a toast instead of throwing, so
		// the null check below is what stops the save.
		HashMap<String, Object>[] rows = new HashMap[list.size()];
		for (int i = 0; i < rows.length; i++) {
			String pk = list.get(i).getHeadvo().getPk_material();
			if (TrolleyMan.getBodyVO(pk) == null) {
				onBoSelectMaterial(list.get(i));
			}
			rows[i] = TrolleyMan.getBodyVO(pk);
			if (rows[i] == null) {
				throw new Exception("产品表体生成失败");
			}
		}
		((BillVO) aggVO).setTableVO(getTabCode(menuListVO.getMenuVOs()[0].getMenucode()), rows);
		super.onBoSave();
	}

	@Override
	protected void afterSave() throws Exception {
		// The selection is cleared before the base afterSave runs.
		TrolleyMan.clearSelectedMaterial();
		super.afterSave();
	}

	/**
	 * 选择商品：第一个可编辑的参照项设为该商品，数量按包装数重算，生成表体行
	 */
	public void onBoSelectMaterial(MaterialVO materialVO) {
		try {
			// setDefaultData resets the items first, so the new row starts from defaults and not
			// from the previous material's values. The material goes only into the first item that
			// is shown on the card, editable, of datatype 5 and has a refdata. Its pk, code and
			// name are cached under that refdata, and the item holds the pk.
			BillItem[] items = getBodyItems();
			setDefaultData(items);
			for (int i = 0; i < items.length; i++) {
				if (items[i].getIscardshow() && items[i].getIsedit() && items[i].getDatatype() == 5 && !BillTools.isNull(items[i].getRefdata())) {
					MDefDocVO docVO = new MDefDocVO();
					docVO.setPk(materialVO.getHeadvo().getPk_material());
					docVO.setCode(materialVO.getHeadvo().getCode());
					docVO.setName(materialVO.getHeadvo().getName());
					RefCacheData.getInstance(this).setRefVO(items[i].getRefdata(), docVO);
					items[i].setValue(docVO.getPk());
					break;
				}
			}
			putBodyVO(items, materialVO);
		} catch (Exception e) {
			ToastUtil.showToast(this, PubTools.dealException(e));
		}
	}

	/**
	 * 数量变化：已生成的表体行按新包装数重算
	 */
	public void onBoNumChange(MaterialVO materialVO) {
		// Rows not yet built are left alone; selection or save builds them.
		HashMap<String, Object> row = TrolleyMan.getBodyVO(materialVO.getHeadvo().getPk_material());
		if (row != null) {
			try {
				BillItem[] items = getBodyItems();
				// Loads the stored row back into the items so putBodyVO recalculates from this
				// material's values, not from whatever the items last held.
				for (int i = 0; i < items.length; i++) {
					items[i].setValue(row.get(items[i].getItemcode()));
				}
				putBodyVO(items, materialVO);
			} catch (Exception e) {
				ToastUtil.showToast(this, PubTools.dealException(e));
			}
		}
	}

	/**
	 * Writes the cart's packaging number into the nnum item and fires afterEdit as a body edit so
	 * values depending on quantity are recalculated. It then snapshots the items with vostatus 2
	 * and stores the row under the material pk.
	 */
	private void putBodyVO(BillItem[] items, MaterialVO materialVO) throws Exception {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getItemcode().equals("nnum")) {
				items[i].setValue(TrolleyMan.getMaterialAssistVO(materialVO).getPakagenum());
				BillEditEvent e = new BillEditEvent(items[i].getComponent());
				e.setItem(items[i]);
				e.setKey(items[i].getItemcode());
				e.setValue(items[i].getValueObject());
				e.setPos(BillItem.BODY);
				afterEdit(e);
			}
		}
		HashMap<String, Object> row = getVO(items);
		row.put("vostatus", 2);
		TrolleyMan.putBodyVO(materialVO.getHeadvo().getPk_material(), row);
	}
}
