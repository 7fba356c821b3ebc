/*
 * Two shared, changeable pixel spacings for the bill head card, both 10.
 */
package hd.muap.ui.view;

/**
 * 卡片表头布局的间距(像素): 控件之间的距离和留白.
 */
public class BillHeadCardLayout {

	public static int distance = 10;
	public static int space = 10;
}
