/*
 * Renders each list row by filling an HTML template with the row's values into a web view, and
 * makes the row's text view a tap target. A tap stores the row in currentVO and posts it to the
 * server with the action "OPERATE" on a background task. The reply is a success marker, an error
 * text, or a DefEventVO that either opens a menu or drives a single- or multi-choice dialog.
 * Confirming a dialog posts the chosen entries (selectedVOs) and currentVO under sourceAction plus
 * "OK", and that reply can start another dialog. Both background tasks share the vPD progress
 * dialog field.
 */
package com.haibin.calendarviewproject;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import hd.merp.muap.R;
import hd.muap.itf.pub.IScheduleConfirm;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.data.VOTableCache;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BillItem;
import hd.muap.ui.view.MyWebView;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.DefEventVO;
import hd.vo.muap.pub.MDefDocVO;
import hd.vo.muap.pub.MenuVO;
import hd.vo.muap.pub.RetDefDocVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleListAdapter extends BillListAdapter implements View.OnClickListener
{

  /**
   * Progress dialog of the running background task; each onPostExecute dismisses whatever dialog
   * this field holds at that moment.
   */
  protected Dialog vPD = null;
  /**
   * Row record set by onClick and read later by the confirm task to build its request.
   */
  protected Serializable currentVO = null;
  protected MDefDocVO selectedVO = null;
  /**
   * Primary keys checked so far in the multi-choice dialog; it is cleared on confirm, on the
   * cancel button and on a back-key cancel.
   */
  protected ArrayList<String> multiSelectPKList = new ArrayList<String>();
  /**
   * Entries sent by onBoDialogConfirm; both dialogs preset it to the first option, and the multi
   * dialog rebuilds it on confirm.
   */
  protected MDefDocVO[] selectedVOs = null;
  /**
   * Option list of the multi-choice dialog, kept in a field so its listeners can index it by
   * position.
   */
  protected MDefDocVO[] defDocVOs = null;

  public ScheduleListAdapter(MenuVO mvo, Context context, ArrayList<Serializable> list)
  {
    super(mvo, context, list);
  }

  @Override
  public View getView(final int bPosition, View convertView, final ViewGroup parent)
  {
    ViewHolder holder;
    // Views are looked up only when a row is first inflated; recycled rows take the cached holder
    // from the tag.
    if (convertView == null)
    {
      convertView = View.inflate(context, R.layout.frg_list_item, null);
      holder = new ViewHolder();
      holder.show = (TextView) convertView.findViewById(R.id.show);
      holder.show.setVisibility(View.VISIBLE);
      holder.webview = (MyWebView) convertView.findViewById(R.id.webview);
      holder.webview.setFocusable(false);
      holder.webview.setClickable(false);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    // The position is rewritten on every bind because a recycled view may now show a different
    // row; onClick reads it back to find the item.
    holder.show.setTag(Integer.valueOf(bPosition));

    holder.show.setOnClickListener(this);

    // Only a BillVO (its head) or a HashMap row supplies values; any other row type leaves vo
    // null.
    Serializable vo = null;
    Serializable svo = list.get(bPosition);
    if (svo instanceof BillVO)
    {
      vo = ((BillVO) svo).getHeadVO();
    }
    else
    {
      if (svo instanceof HashMap)
      {
        vo = svo;
      }
    }
    String str = "";
    try
    {
      // The template marks field names as @field@; replace each with the row's value
      str = VOTableCache.getListHtmlTemplet(menuVO, false);
      String[] split = str.split("@");
      // Odd indices of the split are field names: "<b>@name@</b>@code@" splits into ["<b>",
      // "name", "</b>", "code"], so i visits 1 and 3 and each marker is replaced by the
      // HTML-escaped value.
      for (int i = 1; i < split.length; i = i + 2)
      {
        String value = TextUtils.htmlEncode(BillTools.getString(BillTools.getAttributeValue(vo, split[i])));
        str = str.replace("@" + split[i] + "@", value);
      }
    }
    catch (Exception e)
    {
      // On failure the string is loaded as far as it got, so the row may show raw markers or stay
      // empty.
      ToastUtil.showToast(context, PubTools.dealException(e));
    }
    holder.webview.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
    return convertView;
  }

  @Override
  public void onClick(View v)
  {
    Object tag = v.getTag();
    // The tag is the position stored by getView.
    Object obj = getItem(Integer.parseInt(tag.toString()));
    currentVO = (Serializable) obj;

    new AsyncTask<Void, Void, Serializable>()
    {
      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        vPD = PubTools.show(context, "", "正在操作单据", true, false);
      }

      @Override
      protected Serializable doInBackground(Void... params)
      {
        Serializable result;
        try
        {
          // Any reply that is not a DefEventVO, including null, is reported as success through the
          // "S" marker.
          result = (Serializable) HttpClientUtil.post(getCurrentVO(), getBillType(), "OPERATE");
          if (result != null && result instanceof DefEventVO)
          {
            return result;
          }
          else
          {
            result = "S";
          }
        }
        catch (Exception e)
        {
          Log.e("co", e.toString());
          // The error text becomes the result, and onPostExecute shows it in a toast.
          result = PubTools.dealException(e);
        }
        return result;
      }

      @Override
      protected void onPostExecute(Serializable result)
      {
        super.onPostExecute(result);
        vPD.dismiss();
        // A DefEventVO opens its menu when it carries one; otherwise its action picks a dialog.
        if (result instanceof DefEventVO)
        {
          DefEventVO defEventVO = (DefEventVO) result;
          try
          {
            if (defEventVO.getMenuVO() != null)
            {
              PubTools.openMenu(getContext(), defEventVO);
            }
            else
            {
              dealItemDefEvent(null, defEventVO, "OPERATE");
            }
          }
          catch (Exception e)
          {
            ToastUtil.showToast(getContext(), PubTools.dealException(e));
          }
        }
        else if (result.equals("S"))
        {
          Toast.makeText(getContext(), "操作成功", Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(getContext(), BillTools.getString(result), Toast.LENGTH_LONG).show();
        }
      }
    }.execute();
  }

  /**
   * Caches the two views of a row so getView need not look them up again.
   */
  static class ViewHolder
  {
    TextView show;
    MyWebView webview;

  }

  protected Serializable getCurrentVO()
  {
    return currentVO;
  }

  /**
   * Without a menu, the action text chooses the step; "ADDLINE" does nothing, and any unlisted
   * action is ignored without a message.
   */
  protected void dealItemDefEvent(BillItem item, DefEventVO defEventVO, String sourceAction) throws Exception
  {
    if (defEventVO.getMenuVO() == null)
    {
      if (BillTools.isNull(defEventVO.getAction()))
      {
        throw new Exception("自定义事件，返回action 不能为空!");
      }
      String tabcode = null;
      String action = null;
      // The action may be given as "tabcode.action"
      if (defEventVO.getAction().contains("."))
      {
        // For example, "bill.DIALOG" gives tabcode "bill" and action "DIALOG".
        String[] split = defEventVO.getAction().split("\\.");
        tabcode = split[0];
        action = split[1];
      }
      else
      {
        action = defEventVO.getAction();
      }
      if ("ADDLINE".equals(action))
      {

      }
      else if ("DIALOG".equals(action))
      {
        dealItemDefEventDialog(tabcode, item, defEventVO, sourceAction);
      }
      else if ("MULTIDIALOG".equals(action))
      {
        dealItemDefEventMultiDialog(tabcode, item, defEventVO, sourceAction);
      }
    }
    else
    {
      PubTools.openMenu(getContext(), defEventVO);
    }
  }

  protected void dealItemDefEventDialog(final String tabcode, BillItem item, final DefEventVO defEventVO, final String sourceAction) throws Exception
  {
    RetDefDocVO retDefDocVO = defEventVO.getRetDefDocVO();
    final MDefDocVO[] defdocVOs = retDefDocVO.getDefdocvos();
    // Labels come from each entry's show value, in the same order as defdocVOs so the tapped index
    // maps back to its entry.
    String[] items = new String[defdocVOs.length];
    int index = 0;
    for (int i = 0; i < items.length; i++)
    {
      items[i] = defdocVOs[i].getShowvalue();
    }

    String title = defEventVO.getDialogtitle();
    if (BillTools.isNull(title))
    {
      title = "选择";
    }

    // Matches index 0 checked in the list, so confirming without a tap sends the first entry; an
    // empty list fails here with an index exception.
    selectedVO = defdocVOs[0];
    selectedVOs = new MDefDocVO[] { selectedVO };

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialog2);
    final AlertDialog d = builder.setTitle(title).setSingleChoiceItems(items, index, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Each tap replaces the selection with a one-element array.
        selectedVO = defdocVOs[which];
        selectedVOs = new MDefDocVO[] { selectedVO };
      }
    }).setPositiveButton("确定", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        try
        {
          onBoDialogConfirm(defEventVO, sourceAction);
        }
        catch (Exception e)
        {
          ToastUtil.showToast(getContext(), PubTools.dealException(e));
        }
      }

    }).setNegativeButton("取消", new DialogInterface.OnClickListener()
    {
      // Cancel leaves selectedVO and selectedVOs as they were.
      public void onClick(DialogInterface dialog, int whichButton)
      {

      }
    }).create();

    d.show();
  }

  protected void dealItemDefEventMultiDialog(final String tabcode, BillItem item, final DefEventVO defEventVO, final String sourceAction) throws Exception
  {
    RetDefDocVO retDefDocVO = defEventVO.getRetDefDocVO();
    defDocVOs = retDefDocVO.getDefdocvos();
    String[] items = new String[defDocVOs.length];
    boolean[] bitems = new boolean[items.length];
    for (int i = 0; i < items.length; i++)
    {
      items[i] = defDocVOs[i].getShowvalue();
      // Every option starts unchecked.
      bitems[i] = false;
    }

    String title = defEventVO.getDialogtitle();
    if (BillTools.isNull(title))
    {
      title = "选择";
    }

    selectedVO = defDocVOs[0];
    selectedVOs = new MDefDocVO[] { selectedVO };

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialog2);
    AlertDialog d = builder.setTitle(title).setMultiChoiceItems(items, bitems, new DialogInterface.OnMultiChoiceClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked)
      {
        if (isChecked)
        {
          // Unchecking removes one occurrence of the key, so a check followed by an uncheck leaves
          // the list as it was.
          multiSelectPKList.add(defDocVOs[which].getPk());
        }
        else
        {
          multiSelectPKList.remove(defDocVOs[which].getPk());
        }
      }
    }).setPositiveButton("确定", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        try
        {
          // Confirming with nothing checked raises this message, which the catch shows as a toast.
          if (multiSelectPKList.size() == 0)
          {
            throw new Exception("未选择数据");
          }
          int count = 0;
          // The array follows option order, not click order: with options A, B, C and C then A
          // checked, it becomes [A, C].
          selectedVOs = new MDefDocVO[multiSelectPKList.size()];
          for (int i = 0; i < defDocVOs.length; i++)
          {
            if (multiSelectPKList.contains(defDocVOs[i].getPk()))
            {
              selectedVOs[count] = defDocVOs[i];
              count++;
            }
          }
          // Cleared before the request so the next dialog starts empty.
          multiSelectPKList.clear();

          onBoDialogConfirm(defEventVO, sourceAction);
        }
        catch (Exception e)
        {
          ToastUtil.showToast(getContext(), PubTools.dealException(e));
        }
      }

    }).setNegativeButton("取消", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        multiSelectPKList.clear();
      }
    }).create();
    // Outside touches do not dismiss the dialog; the back key still cancels it, and the cancel
    // listener clears the keys.
    d.setCanceledOnTouchOutside(false);
    d.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        multiSelectPKList.clear();
      }
    });
    d.show();
  }

  /**
   * Sends selectedVOs and currentVO; a HashMap row is wrapped as the head of a new BillVO, and any
   * other row type is sent without a bill.
   */
  protected void onBoDialogConfirm(final DefEventVO defEventVO, final String sourceAction) throws Exception
  {
    new AsyncTask<Void, Void, Serializable>()
    {
      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        vPD = PubTools.show(getContext(), "", "正在确认", true, false);
      }

      @Override
      protected Serializable doInBackground(Void... params)
      {
        Serializable result;
        try
        {
          DefEventVO eventVO = new DefEventVO();
          eventVO.setSelectDocVOs(selectedVOs);
          Serializable vo = getCurrentVO();
          if (vo instanceof BillVO)
          {
            eventVO.setVo((BillVO) vo);
          }
          else if (vo instanceof HashMap)
          {
            BillVO billVO = new BillVO();
            billVO.setHeadVO((HashMap) vo);
            eventVO.setVo(billVO);
          }
          // The action name is the source action plus "OK", for example "OPERATE" becomes
          // "OPERATEOK"; a null reply counts as success.
          result = (Serializable) HttpClientUtil.post(eventVO, getBillType(), sourceAction + "OK");
          if (result == null)
          {
            result = "S";
          }
        }
        catch (Exception e)
        {
          Log.e("co", e.toString());
          result = PubTools.dealException(e);
        }
        return result;
      }

      @Override
      protected void onPostExecute(Serializable result)
      {
        super.onPostExecute(result);
        vPD.dismiss();
        if (result != null && result instanceof String)
        {
          if (result.equals("S"))
          {
            ToastUtil.showToastLong(getContext(), "确认成功");
            try
            {
              // Only a context implementing IScheduleConfirm is told of the success, for example
              // so it can refresh.
              if (getContext() instanceof IScheduleConfirm)
              {
                ((IScheduleConfirm) getContext()).onBoConfirmBack();
              }
            }
            catch (Exception e)
            {
              ToastUtil.showToastLong(getContext(), PubTools.dealException(e));
            }
          }
          else
          {
            ToastUtil.showToastLong(getContext(), result.toString());
          }
        }
        else if (result != null && result instanceof DefEventVO)
        {
          try
          {
            // A further event keeps the same sourceAction, so its confirm posts to the same "OK"
            // action again.
            dealItemDefEvent(null, (DefEventVO) result, sourceAction);
          }
          catch (Exception e)
          {
            ToastUtil.showToastLong(getContext(), PubTools.dealException(e));
          }
        }
        else if (result == null)
        {
          ToastUtil.showToast(getContext(), "空异常");
        }
      }
    }.execute();
  }

  /**
   * Bill type sent with both the OPERATE and the confirm requests.
   */
  protected String getBillType()
  {
    return menuVO.getPk_billtype();
  }

}
