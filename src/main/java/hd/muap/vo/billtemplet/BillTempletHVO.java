package hd.muap.vo.billtemplet;

import java.io.Serializable;

/**
 * 单据模板表头
 */
public class BillTempletHVO implements Serializable {
}
