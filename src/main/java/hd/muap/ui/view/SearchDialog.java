/*
 * Shows a filterable pick list inside an alert dialog and tracks the entries the user has chosen.
 * initSearchView must run first, because reInitData, getSearchText and clear all use the adapter
 * and views it builds, and it reads backsearchListener only at that moment. Typing filters the
 * list through the adapter. Tapping a row turns its displayed values into a new MDefDocVO and a
 * checked chip. The pk-keyed map, selectDocVOs and the chip row are kept in step by the click
 * handler, onCheckedChanged and clear.
 */
package hd.muap.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hd.merp.muap.R;
import hd.vo.muap.pub.MDefDocVO;

import java.util.HashMap;
import java.util.List;

public class SearchDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener{
	
	EditText searchText = null;
	ListView searchList = null;
	LinearLayout selectTextLinear = null;
	
	COSimpleAdapter adapter = null;
	
	View searchlistview = null;
	
	/**
	 * In multi-select mode this is rebuilt from selectDocVoMap's values after each change, so its
	 * order follows the HashMap rather than the order of clicks.
	 */
	MDefDocVO[] selectDocVOs = null;
	MDefDocVO selectDocVO = null;
	
	OnItemClicklistener itemclicklistener = null;
	
	Boolean multiSelect = false;
	/**
	 * Keyed by pk, so in multi-select mode tapping a row whose pk is already present adds nothing.
	 */
	HashMap<String,MDefDocVO> selectDocVoMap = new HashMap<String, MDefDocVO>();
	
	View.OnClickListener backsearchListener = null;
	
	public SearchDialog(Context context,int themeResId) {
		super(context,themeResId);
	}
	public SearchDialog(Context context) {
		super(context);
	}
	
	/**
	 * Replaces the rows of the adapter created in initSearchView, so it only works after that
	 * method has run.
	 */
	public void reInitData(List<HashMap<String, String>> listmap){

		adapter.setData(listmap);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 初始化列表视图
	 * 
	 * @param listmap
	 * @param selectedDocVOs
	 */
	public void initSearchView(List<HashMap<String, String>> listmap,MDefDocVO selectedDocVOs[]) {

		// The first element of a preset array becomes the current single selection, so a non-null
		// array needs at least one entry.
		if(selectedDocVOs!=null){
			this.selectDocVOs = selectedDocVOs;
			selectDocVO = selectedDocVOs[0];
		}
		
		// These keys fill each row's four TextViews. The click handler later reads the chosen
		// record back from these views, not from the list data.
		String[] from = { "pk", "showvalue", "code", "name" };
		int[] to = { R.id.spinner_listitem_id, R.id.spinner_listitem_name,
				R.id.spinner_listitem_extra1, R.id.spinner_listitem_extra2 };

		adapter = new COSimpleAdapter(getContext(), listmap,
				R.layout.spinner_list_item, from, to);

		
		searchlistview = getLayoutInflater().inflate(R.layout.searchlistview, null);
		
		selectTextLinear = (LinearLayout) searchlistview.findViewById(R.id.selectTextLinear);
		
		this.setView(searchlistview);
		searchList = (ListView) searchlistview.findViewById(R.id.searchList);
		searchList.setAdapter(adapter);
		
		if(backsearchListener!=null){
			Button searchbtn = (Button)searchlistview.findViewById(R.id.searchbtn);
			searchbtn.setVisibility(View.VISIBLE);
			searchbtn.setOnClickListener(backsearchListener);
		}
		
		searchText = (EditText) searchlistview.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}
		});

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String itemid = ((TextView) view
						.findViewById(R.id.spinner_listitem_id)).getText()
						.toString();
				String showvalue = ((TextView) view
						.findViewById(R.id.spinner_listitem_name)).getText()
						.toString();
				String code = ((TextView) view
						.findViewById(R.id.spinner_listitem_extra1)).getText()
						.toString();
				String name = ((TextView) view
						.findViewById(R.id.spinner_listitem_extra2)).getText()
						.toString();

				MDefDocVO sDocVO = new MDefDocVO();
				sDocVO.setPk(itemid);
				sDocVO.setShowvalue(showvalue);
				sDocVO.setCode(code);
				sDocVO.setName(name);
				
				// Each pick becomes a checked chip tagged with its MDefDocVO, which is how
				// onCheckedChanged later finds the record to drop.
				CheckBox selectText = (CheckBox)getLayoutInflater().inflate(R.layout.selecttextview, null);
				selectText.setText(sDocVO.getName());
				
				selectText.setChecked(true);
				selectText.setTag(sDocVO);
				
				selectText.setOnCheckedChangeListener(SearchDialog.this);
				// Single-select replaces the only chip and the current record. Multi-select
				// inserts the chip at index 0, so the newest pick shows first.
				if(!multiSelect){
					selectDocVO = sDocVO;
					
					selectTextLinear.removeAllViews();
					selectTextLinear.addView(selectText,0);
				}else{
					if(!selectDocVoMap.containsKey(itemid)){
						selectDocVoMap.put(itemid, sDocVO);
						
						selectTextLinear.addView(selectText,0);
						
						selectDocVO = sDocVO;
						selectDocVOs = selectDocVoMap.values().toArray(new MDefDocVO[0]);
					}
				}
				selectTextLinear.requestLayout();
				
				InputMethodManager imm = (InputMethodManager)(getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(searchlistview.getWindowToken(), 0);
				
				// With a listener set, every click reports selectDocVO and closes the dialog, even
				// in multi-select mode. For a duplicate pk in multi-select, that is the previously
				// picked record.
				if(itemclicklistener!=null){
					itemclicklistener.onClick(selectDocVO);
					cancel();
				}
			}
		});
		
		// Seeds the map and the chips from the preset array, so a later click on a preset pk
		// counts as a duplicate. Inserting at index 0 reverses the order: presets [A, B] show as
		// B, A.
		selectTextLinear.removeAllViews();
		if(selectedDocVOs!=null){
			for(int i=0;i<selectedDocVOs.length;i++){
				
				selectDocVoMap.put(selectedDocVOs[i].getPk(), selectedDocVOs[i]);
				
				CheckBox selectText = (CheckBox)getLayoutInflater().inflate(R.layout.selecttextview, null);
				selectText.setText(selectedDocVOs[i].getName());
				
				selectText.setChecked(true);
				selectText.setTag(selectedDocVOs[i]);
				
				selectText.setOnCheckedChangeListener(SearchDialog.this);
				selectTextLinear.addView(selectText,0);
			}
		}
		
		selectTextLinear.requestLayout();
	}
	
	public MDefDocVO getSelectDocVO(){
		return selectDocVO;
	}
	
	public MDefDocVO[] getSelectDocVOs(){
		return selectDocVOs;
	}
	
	public void setOnItemClicklistener(OnItemClicklistener itemclicklistener){
		this.itemclicklistener = itemclicklistener;
	}
	
	public void setMultiSelect(Boolean multiSelect){
		this.multiSelect = multiSelect;
	}
	
	public void setBacksearchListener(View.OnClickListener backsearchListener){
		this.backsearchListener = backsearchListener;
	}
	
	public String getSearchText(){
		return searchText.getText().toString();
	}
	
	public void clear(){
		selectDocVO = null;
		selectDocVOs = null;
		selectDocVoMap.clear();
		selectTextLinear.removeAllViews();
	}
	public interface OnItemClicklistener{
		public void onClick(MDefDocVO selectDocVO);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only an uncheck in multi-select mode removes anything: the chip leaves the row, its pk
		// leaves the map, and the array is rebuilt. selectDocVO still points at the last pick, and
		// in single-select mode an unchecked chip stays visible.
		if(!isChecked && multiSelect){
			selectTextLinear.removeView(buttonView);
			MDefDocVO docVO = (MDefDocVO)buttonView.getTag();
			selectDocVoMap.remove(docVO.getPk());
			selectDocVOs = selectDocVoMap.values().toArray(new MDefDocVO[0]);
		}
	}
}
