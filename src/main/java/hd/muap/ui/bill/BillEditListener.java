package hd.muap.ui.bill;

/**
 * 单据项目编辑监听
 */
public interface BillEditListener {

	/**
	 * 编辑后，返回false表示编辑不通过
	 */
	public boolean afterEdit(BillEditEvent e);

	/**
	 * 编辑前，返回false表示不可编辑
	 */
	public boolean beforeEdit(BillEditEvent e);

	/**
	 * 值设置后
	 */
	public boolean valueSet(BillEditEvent e);

	/**
	 * 表体行切换
	 */
	public void bodyRowChange(BillEditEvent e);
}
