/*
 * Keeps one process-wide shopping trolley of materials in static collections and keeps a card
 * view's totals and list in step with it. Each trolley line lives in three places under the same
 * getKey key: the insertion-ordered list, map from key to MaterialVO, and mapAssist from key to a
 * MaterialAssistVO holding the selection flag and quantities. add and both remove methods update
 * all three together. Totals and the list view are refreshed only after setCardView has supplied a
 * view, and add(String) finds materials only in the list passed to setAllMaterialList. All state
 * is static, so every caller shares one trolley.
 */
package hd.vo.muap.pub;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.muap.pub.adapter.MaterialListRecyclerAdpator;
import hd.muap.pub.adapter.TrolleyListAdpator;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.PubTools;
import hd.muap.ui.view.LinnearListView;
import hd.muap.vo.pub.bill.BillGroupPJVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TrolleyMan {

    /**
     * Checkbox views handed out by getListSelectView. This class only empties it after selected
     * lines are removed.
     */
    private static ArrayList<CheckBox> listSelectView = new ArrayList<>();

    /**
     * Trolley lines in the order they were first added. map and mapAssist hold the same keys.
     */
    private static ArrayList<MaterialVO> list = new ArrayList<>();
    private static HashMap<String, MaterialVO> map = new HashMap<>();
    private static HashMap<String, MaterialAssistVO> mapAssist = new HashMap<>();
    /**
     * Catalogue searched by add(String). setAllMaterialList replaces it by reference rather than
     * copying it.
     */
    private static ArrayList<MaterialVO> allMaterialList = new ArrayList<>();
    private static View cardView = null;
    /**
     * Per-material maps stored by putBodyVO and returned by getBodyVO. They are separate from the
     * trolley and left untouched by clear.
     */
    private static HashMap<String, HashMap<String, Object>> materialMap = new HashMap<>();

    public static void putBodyVO(String pk_material, HashMap<String, Object> vomap) {
        materialMap.put(pk_material, vomap);
    }

    public static HashMap<String, Object> getBodyVO(String pk_material) {
        return materialMap.get(pk_material);
    }

    public static String getKey(MaterialVO vo) {
        // Returns null for a null record or header. Otherwise it concatenates the org, customer
        // and material ids, for example "O1" + "C1" + "M1" gives "O1C1M1".
        return vo == null || vo.getHeadvo() == null ? null : vo.getHeadvo().getPk_org() + vo.getHeadvo().getPk_customer() + vo.getHeadvo().getPk_material();
    }

    public static String getKey(MaterialAssistVO vo) {
        // Must produce the same text as the MaterialVO version so that a MaterialVO and its assist
        // record share one key.
        return vo.getPk_org() + vo.getPk_customer() + vo.getPk_material();
    }

    /**
     * A new key appends to list and builds quantities from the header via createAssistVO. An
     * existing key replaces only the map entry and the selection flag, keeping the stored
     * quantities and the list entry.
     */
    public static void add(MaterialVO vo, boolean select) {
        String key = getKey(vo);
        if (!(map.containsKey(key))) {
            list.add(vo);
            map.put(key, vo);
            mapAssist.put(key, createAssistVO(vo, select));
        } else {
            map.put(key, vo);
            MaterialAssistVO materialAssistVO = mapAssist.get(key);
            if (materialAssistVO != null) {
                materialAssistVO.setSelected(select);
            }
        }
    }

    /**
     * Returns false both for materials that are not in the trolley and for unselected ones.
     */
    public static boolean isSelected(MaterialVO vo) {
        String key = getKey(vo);
        if (map.containsKey(key)) {
            MaterialAssistVO materialAssistVO = mapAssist.get(key);
            if (materialAssistVO != null) {
                return materialAssistVO.getSelected();
            }
        }
        return false;
    }

    /**
     * Scans the catalogue in order and adds the first material whose header code equals the given
     * code, marked as selected. Returns false when no material matches.
     */
    public static boolean add(String code) {
        for (int i = 0; i < allMaterialList.size(); i++) {
            if (allMaterialList.get(i).getHeadvo().getCode().equals(code)) {
                add(allMaterialList.get(i), true);
                return true;
            }
        }
        return false;
    }

    /**
     * Walks backwards so that removing an index does not shift the entries still to be checked.
     * Every list entry with the key is dropped, then the map and assist entries.
     */
    public static void remove(MaterialVO vo) {
        String key = getKey(vo);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (getKey(list.get(i)).equals(key)) {
                list.remove(i);
            }
        }
        map.remove(key);
        mapAssist.remove(key);
    }

    /**
     * Unlike remove(MaterialVO), this drops only the first list element equal to the object that
     * map holds for the key.
     */
    public static void remove(String key) {
        list.remove(map.get(key));
        map.remove(key);
        mapAssist.remove(key);
    }

    /**
     * Empties the three trolley collections and refreshes the list view. Totals are recalculated
     * only if a matching adapter is attached.
     */
    public static void clear() {
        list.clear();
        map.clear();
        mapAssist.clear();
        updateTrolleyListView();
    }

    /**
     * Walks backwards over list so that removals keep later indices valid. Each selected line is
     * taken out of map, its memo and price are reset, its assist quantities are zeroed and its
     * price map is cleared. The assist record is read before it is removed from mapAssist;
     * otherwise the lookup would return null and the zeroing would be skipped.
     */
    public static void clearSelectedMaterial() {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (getMaterialAssistVO(list.get(i)).getSelected()) {
                MaterialVO materialVO = map.remove(getKey(list.get(i)));
                materialVO.getHeadvo().setVbmemo(null);
                materialVO.getHeadvo().setNprice(null);

                MaterialAssistVO materialAssistVO = getMaterialAssistVO(materialVO);
                if (materialAssistVO != null) {
                    materialAssistVO.setTotalnum(0.0);
                    materialAssistVO.setPakagenum(0.0);
                    materialAssistVO.setTotalassistnum(0.0);
                }

                materialVO.setPriceVO(null);
                mapAssist.remove(getKey(list.get(i)));
                list.remove(i);
            }
        }
        // Totals are recalculated directly here because updateTrolleyListView does so only when a
        // matching adapter is found.
        listSelectView.clear();
        calcTotalMoney(getCardView());
        updateTrolleyListView();
    }

    /**
     * Resets only the lines returned by getAllSelectedMaterial, that is, selected lines with a
     * package count above 0. For each, the package count and assist total become 1.0, the price
     * becomes null and the flag becomes false, while totalnum keeps its value.
     */
    public static void unSelectAllMaterial() {
        ArrayList<MaterialVO> selectMaterialList = getAllSelectedMaterial();
        if (selectMaterialList != null && selectMaterialList.size() > 0) {
            for (int i = 0; i < selectMaterialList.size(); i++) {
                MaterialAssistVO materialAssistVO = getMaterialAssistVO(selectMaterialList.get(i));
                materialAssistVO.setPakagenum(1.0);
                materialAssistVO.setTotalassistnum(1.0);
                materialAssistVO.setSelected(false);

                selectMaterialList.get(i).getHeadvo().setNprice(null);
            }
        }

        calcTotalMoney(getCardView());
        updateTrolleyListView();
    }

    public static ArrayList<MaterialVO> getAllMaterial() {
        return list;
    }


    /**
     * Builds a fresh list on each call, in trolley order, of lines whose assist record is selected
     * and has a package count above 0. A selected line with a count of 0 is left out.
     */
    public static ArrayList<MaterialVO> getAllSelectedMaterial() {
        ArrayList<MaterialVO> selectedList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            MaterialAssistVO materialAssistVO = getMaterialAssistVO(list.get(i));
            if (materialAssistVO != null && materialAssistVO.getSelected() &&
                    getMaterialAssistVO(list.get(i)).getPakagenum() > 0) {
                selectedList.add(list.get(i));
            }
        }
        return selectedList;
    }

    public static MaterialAssistVO createAssistVO(MaterialVO vo, boolean select) {
        MaterialAssistVO mAssistVO = new MaterialAssistVO();
        mAssistVO.setPk_org(vo.getHeadvo().getPk_org());
        mAssistVO.setPk_customer(vo.getHeadvo().getPk_customer());
        mAssistVO.setPk_material(vo.getHeadvo().getPk_material());
        // The package count comes from the header quantity that matches the sale unit: the assist
        // unit name is checked first, then the main unit name, and otherwise the count is 0.
        Double pakagenum = 0.0;
        if (vo.getHeadvo().getCsaleunitid_name().equals(vo.getHeadvo().getCastunitid_name())) {
            if (!BillTools.isNull(vo.getHeadvo().getNastnum())) {
                pakagenum = vo.getHeadvo().getNastnum();
            }
        } else if (vo.getHeadvo().getCsaleunitid_name().equals(vo.getHeadvo().getMeasdoc_name())) {
            if (!BillTools.isNull(vo.getHeadvo().getNnum())) {
                pakagenum = vo.getHeadvo().getNnum();
            }
        }
        mAssistVO.setPakagenum(pakagenum);
        mAssistVO.setSelected(select);

        Double hsl2 = vo.getHeadvo().getHsl2();
        Double hsl = vo.getHeadvo().getHsl();

        if (hsl2 == null) {
            hsl2 = 0.0;
        }
        if (hsl == null) {
            hsl = 0.0;
        }

        // For example, pakagenum 2, hsl2 1.0 and hsl 12 give totalnum 2 and totalassistnum 24. A
        // null factor counts as 0, which makes the products 0.
        Double totalassistnum = pakagenum * hsl2 * hsl;
        Double totalnum = pakagenum * hsl2;

        mAssistVO.setTotalassistnum(totalassistnum);
        mAssistVO.setTotalnum(totalnum);

        return mAssistVO;
    }

    public static MaterialAssistVO getMaterialAssistVO(MaterialVO vo) {
        return mapAssist.get(getKey(vo));
    }

    public static ArrayList<CheckBox> getListSelectView() {
        return listSelectView;
    }

    /**
     * Copies the keys first so that remove(String) can change mapAssist during the loop without a
     * ConcurrentModificationException. Totals and the list view are not refreshed here.
     */
    public static void deleteSelectMaterial() {
        String[] keys = mapAssist.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            if (mapAssist.get(keys[i]).getSelected()) {
                remove(keys[i]);
            }
        }
        listSelectView.clear();
    }

    public static ArrayList<MaterialVO> getAllMaterialList() {
        return allMaterialList;
    }

    public static void setAllMaterialList(ArrayList<MaterialVO> allMaterialList) {
        TrolleyMan.allMaterialList = allMaterialList;
    }

    /**
     * Returns the mapped line only when its assist record is selected. An absent or unselected key
     * gives null.
     */
    public static MaterialVO getSelectMaterialByKey(String key) {
        MaterialVO materialVO = map.get(key);
        if (materialVO != null) {
            if (getMaterialAssistVO(materialVO).getSelected()) {

            } else {
                materialVO = null;
            }
        }
        return materialVO;
    }

    public static void setCardView(View cardView) {
        TrolleyMan.cardView = cardView;
    }

    public static View getCardView() {
        return cardView;
    }

    public static void calcTotalMoney() {
        calcTotalMoney(getCardView());
    }

    /**
     * Sums package counts and line amounts over getAllSelectedMaterial and writes them into the
     * card view's labels.
     */
    public static void calcTotalMoney(View cardView) {
        Double sum = 0.0;
        Double sumMoney = 0.0;
        ArrayList<MaterialVO> selectedMaterial = getAllSelectedMaterial();
        for (int i = 0; i < selectedMaterial.size(); i++) {
            MaterialVO materialVO = selectedMaterial.get(i);

            Double totalassistnum = getMaterialAssistVO(selectedMaterial.get(i)).getTotalassistnum();
            MaterialAssistVO mAssistVO = getMaterialAssistVO(selectedMaterial.get(i));

            Double price = materialVO.getHeadvo().getNprice();
            if (price == null) {
                price = 0.0;
            }
            // Each amount starts as totalnum × price when totalnum is present, otherwise
            // totalassistnum × price. A set cqtunitid then forces the assist total when it equals
            // castunitid, or the main total when it equals pk_measdoc. For example, totalnum 2,
            // totalassistnum 24 and price 3 give 6, or 72 when cqtunitid equals castunitid.
            Double money = totalassistnum * price;

            if (!BillTools.isNull(mAssistVO.getTotalnum())) {
                money = mAssistVO.getTotalnum() * price;
            }

            // 报价单位决定按辅数量还是主数量计价
            if (!BillTools.isNull(materialVO.getHeadvo().getCqtunitid())) {
                if (materialVO.getHeadvo().getCqtunitid().equals(materialVO.getHeadvo().getCastunitid())) {
                    money = totalassistnum * price;
                } else if (materialVO.getHeadvo().getCqtunitid().equals(materialVO.getHeadvo().getPk_measdoc())) {
                    if (!BillTools.isNull(mAssistVO.getTotalnum())) {
                        money = mAssistVO.getTotalnum() * price;
                    }
                }
            }

            sumMoney += money;

            Double vdef8 = mAssistVO.getPakagenum();
            if (vdef8 != null) {
                sum += vdef8;
            }
        }

        // Without a card view the sums are computed and then discarded. Each label is updated only
        // if the view contains it.
        if (cardView != null) {
            TextView totalnum = (TextView) cardView.findViewById(R.id.totalnum);
            if (totalnum != null) {
                totalnum.setText("" + PubTools.format(sum, 0));
            }


            //显示总金额
            TextView tv_total = (TextView) cardView.findViewById(R.id.tv_total);
            if (tv_total != null) {
                // The amount is shown after the U+00A5 currency sign with 2 decimals, while the
                // count above uses 0 decimals.
                tv_total.setText("\u00A5" + PubTools.format(sumMoney, 2));
            }

            TextView tabUnread = (TextView) cardView.findViewById(R.id.tabUnread);
            if (tabUnread != null) {
                // The badge shows the number of selected lines. When there are none it is hidden
                // but keeps its layout space.
                if (selectedMaterial.size() == 0) {
                    tabUnread.setVisibility(View.INVISIBLE);

                } else {
                    tabUnread.setVisibility(View.VISIBLE);
                    tabUnread.setText("" + selectedMaterial.size());
                }
            }
        }
    }

    /**
     * Refreshes whichever list the card view holds under material_list. A LinnearListView with
     * TrolleyListAdpator gets a full copy of the trolley, while a RecyclerView with
     * MaterialListRecyclerAdpator has its own list pruned in place. Totals are recalculated only
     * in these two cases.
     */
    public static void updateTrolleyListView() {
        if (cardView != null) {
            View view = cardView.findViewById(R.id.material_list);
            if (view != null) {
                if (view instanceof LinnearListView) {
                    LinnearListView mListView = (LinnearListView) view;
                    ListAdapter adapter = mListView.getAdapter();
                    if (adapter instanceof TrolleyListAdpator) {
                        ArrayList<Serializable> list = new ArrayList<>();
                        list.addAll(TrolleyMan.getAllMaterial());
                        ((TrolleyListAdpator) adapter).setData(list);
                        TrolleyMan.calcTotalMoney(TrolleyMan.getCardView());
                    }
                } else if (view instanceof RecyclerView) {
                    RecyclerView mListView = (RecyclerView) view;
                    RecyclerView.Adapter adapter = mListView.getAdapter();
                    if (adapter instanceof MaterialListRecyclerAdpator) {
                        ArrayList<Serializable> list = new ArrayList<>();
                        list.addAll(TrolleyMan.getAllMaterial());
                        ArrayList<Serializable> adp_list = ((MaterialListRecyclerAdpator) adapter).getList();
                        // Walks backwards so that after a removal the check of i + 1 sees the
                        // already pruned tail. Rows no longer in the trolley are dropped, and a
                        // group header followed directly by another header, or by nothing while
                        // expanded, is dropped as an empty group.
                        for (int i = adp_list.size() - 1; i >= 0; i--) {
                            if (!list.contains(adp_list.get(i)) && adp_list.get(i) instanceof MaterialVO) {
                                adp_list.remove(i);
                            } else if (adp_list.get(i) instanceof BillGroupPJVO && (i + 1 >= adp_list.size() ? ((BillGroupPJVO) adp_list.get(i)).getExpand() : adp_list.get(i + 1) instanceof BillGroupPJVO)) {
                                adp_list.remove(i);
                            }
                        }
                        // A single row left after pruning, such as a collapsed group header with
                        // nothing after it, is dropped too, so the adapter ends up empty.
                        if (adp_list.size() == 1) {
                            adp_list.clear();
                        }
                        adapter.notifyDataSetChanged();
                        TrolleyMan.calcTotalMoney(TrolleyMan.getCardView());
                    }
                }
            }
        }
    }
}
