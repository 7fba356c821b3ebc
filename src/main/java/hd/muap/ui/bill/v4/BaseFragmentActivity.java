/*
 * Chooses and caches the fragment that shows a menu, picking its class from the menu's UI style
 * prefix.
 */
package hd.muap.ui.bill.v4;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import hd.muap.pub.tools.BillTools;

public class BaseFragmentActivity extends AbstractFragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  }

  @Override
  protected Fragment getFragment(String menucode) {
    // Fragments are created once per menu code and reused from fragmentMap after that. Style R-M
    // and R-T are tested before plain R because both also start with R. For example, R-TX gives
    // ReportTFragement, RX gives ReportFragement, and a null or empty style gives BaseFragement.
    // WEB styles get the parent menu instead of the bill data.
    Fragment f = fragmentMap.get(menucode);
    if (f == null) {
      if (!BillTools.isNull(curmenuVO.getUistyle()) && curmenuVO.getUistyle().startsWith("R-M")) {
        f = new ReportMapFragement(curmenuVO, aggVO, conAggVO);
      }
      else if (!BillTools.isNull(curmenuVO.getUistyle()) && curmenuVO.getUistyle().startsWith("R-T")) {
        f = new ReportTFragement(curmenuVO, aggVO, conAggVO);
      }
      else if (!BillTools.isNull(curmenuVO.getUistyle()) && curmenuVO.getUistyle().startsWith("R")) {
        f = new ReportFragement(curmenuVO, aggVO, conAggVO);
      }
      else if (!BillTools.isNull(curmenuVO.getUistyle()) && curmenuVO.getUistyle().startsWith("WEB")){
      	f=new WebFragement(curmenuVO,pmenuVO);
      }
      else {
        f = new BaseFragement(curmenuVO, aggVO, aggVOs, conAggVO);
      }
      fragmentMap.put(menucode, f);
    }
    return f;
  }

}
