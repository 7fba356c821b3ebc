/*
 * Shows report data in a list built from a bill template, fetched from the server per bill type
 * and cached for the life of the process. queryBillListTemplet fills the cache and, on main-table
 * screens, wraps the template in a shared BillData that createListAdapter hands to the report
 * adapter.
 */
package hd.muap.ui.bill.v4;

import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.adapter.ReportListAdpter;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.HashMap;

public class ReportFragement extends BaseFragement {

  /**
   * Static, so every instance reuses a template once it has been fetched. A null reply is stored
   * but fetched again next time, because the lookup treats null as missing.
   */
  private static HashMap<String, BillTempletVO> billTempletMap = new HashMap<String, BillTempletVO>();
  
  
  /**
   * Static and replaced only on main-table screens, so other screens use whatever was set last,
   * which starts as null.
   */
  protected static BillData billData=null;
  
  public ReportFragement() {
    super();
  }

  public ReportFragement(Serializable aggVO) {
    super(aggVO);
  }
  public ReportFragement(MenuVO menuVO,Serializable aggVO,ConditionAggVO conAggVO) {
    super(menuVO,aggVO,conAggVO);
  }
  
  
  @Override
  protected void queryBillListTemplet() throws Exception{
    
    if (billTempletMap.get(getBillType()) == null) {
      BillTempletVO billTempletVO = queryBillTemplet();

      billTempletMap.put(getBillType(), billTempletVO);
    }
    if ("Y".equals(maintable)) {
      billData = new BillData();
        billData.setBilltempletVO(billTempletMap.get(getBillType()));
    }
    
  }
  
  @Override
  protected BillTempletVO queryBillTemplet() throws Exception{
    ConditionAggVO conAggVO = new ConditionAggVO();
    ConditionVO conVO = new ConditionVO();
    // Builds one equality condition on pk_billtypecode with this fragment's bill type and posts it
    // with the QUERY action to BILLTEMPLET.
    conVO.setField("pk_billtypecode");
    conVO.setOperate("=");
    conVO.setDatatype(0);
    conVO.setValue(getBillType());
    conAggVO.setConditionVOs(new ConditionVO[] { conVO });
    BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO, "BILLTEMPLET", "QUERY");
    return billTempletVO;
    
  }
  
  
  @Override
  protected BillListAdapter createListAdapter() {
    return new ReportListAdpter(billData, getMenuVO(),getContext(), getAdapterListData());
  }
  
  
  /**
   * Left empty, so nothing runs after data loads.
   */
  @Override
  protected void afterInitData() {
  }
  
  @Override
  protected Class getCardActivityClass() {
    return null;
  }
}
