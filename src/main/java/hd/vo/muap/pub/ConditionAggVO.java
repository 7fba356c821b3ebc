/*
 * Serializable wrapper around an array of query conditions; the array is stored and returned as
 * given, not copied.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

/**
 * 查询条件集合
 */
public class ConditionAggVO implements Serializable {

	private ConditionVO[] conditionVOs;

	public ConditionVO[] getConditionVOs() {
		return conditionVOs;
	}
	public void setConditionVOs(ConditionVO[] conditionVOs) {
		this.conditionVOs = conditionVOs;
	}
}
