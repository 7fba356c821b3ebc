/*
 * Shared string names for VO attributes. They cover the primary and parent key markers, the
 * timestamp and delete flag, and the corp and org keys. They also cover source and upstream bill
 * references, quantities, common bill header fields, the current tab code and a select marker.
 */
package hd.muap.vo.field;

public interface IVOField {

	/**
	 * Unlike the other values here, these two are uppercase, and String.equals is case-sensitive,
	 * so "pk" would not match PK.
	 */
	public static final String PK = "PK";
	public static final String PPK = "PPK";
	public static final String TS = "ts";
	/**
	 * COFunction.getcolvalue filters on this column with isnull(dr,0)=0, which treats a null dr as
	 * 0.
	 */
	public static final String DR = "dr";
	
    public static final String LOGINCORP = "pk_corp";
    public static final String PKORG = "pk_org";
    public static final String VOSTATUS = "vostatus";

    /**
     * The source-bill reference uses five names: type, id, number, row id and row number.
     */
    public static final String SOURCEBILLTYPE = "vsourcebilltype";
    public static final String SOURCEBILLID = "csourcebillid";
    public static final String SOURCEBILLNO = "vsourcebillno";
    public static final String SOURCEBILLROWID = "csourcebillrowid";
    public static final String SOURCEBILLROWNO = "vsourcebillrowno";
    
    /**
     * These mirror the five source-bill names one for one, each with an "up" prefix after the
     * first letter.
     */
    public static final String UPSOURCEBILLTYPE = "vupsourcebilltype";
    public static final String UPSOURCEBILLID = "cupsourcebillid";
    public static final String UPSOURCEBILLNO = "vupsourcebillno";
    public static final String UPSOURCEBILLROWID = "cupsourcebillrowid";
    public static final String UPSOURCEBILLROWNO = "vupsourcebillrowno";
    
    public static final String EXTENDSTATUS = "iextendstatus";
    
    /**
     * nnum and nastnum start with an n, but inputnum and inputassnum do not, so copy the exact
     * strings.
     */
    public static final String NUM = "nnum";
    public static final String ASTNUM = "nastnum";
    public static final String INPUTNUM = "inputnum";
    public static final String INPUTASSNUM = "inputassnum";

    
    /** 单据日期 */
    public static final String BILLDATE = "dbilldate";

    /** 单据状态 */
    public static final String BILLSTATUS = "ibillstatus";

    /** 制单日期 */
    public static final String MAKEDATE = "dmakedate";

    /** 操作人 */
    public static final String OPERATOR = "coperatorid";

    /** 审批日期 */
    public static final String APPROVEDATE = "dapprovedate";

    /** 审批人 */
    public static final String APPROVEID = "capproveid";

    /** 业务类型 */
    public static final String BUSITYPE = "pk_busitype";

    /** 交易类型 */
    public static final String BILLTYPE = "pk_billtype";

    /** 单据号 */
    public static final String BILLNO = "vbillno";
    
    
    /** 当前页签编码 */
    public static final String CUR_TABCODE = "currenttabcode";
    
    public static final String SELECT = "select";
}
