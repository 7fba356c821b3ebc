/*
 * String keys for current-context values: the operating status, the logged-in user, the login
 * date, the customer, group, organization and department, and the bill date with its derived
 * parts. The value of each constant is exactly its own name.
 */
package hd.muap.vo.field;

/**
 * Interface fields are implicitly public static final, so any class that implements this interface
 * can use these keys without qualifying them.
 */
public interface IDefaultConstant {

	//当前单据状态
	public static final String OP_STATUS = "OP_STATUS";
	
	//当前登录用户
	public static final String LOGIN_USER_PK = "LOGIN_USER_PK";
	
	//当前登录用户名
	public static final String LOGIN_USER_NAME = "LOGIN_USER_NAME";
	
	//当前日期
	public static final String CUR_LOGINDATE = "CUR_LOGINDATE";
	//当前客户实体
	public static final String CUR_CUSTOMER = "CUR_CUSTOMER";
	//当前集团
	public static final String CUR_GROUP = "CUR_GROUP";
	//当前组织
	public static final String CUR_ORG = "CUR_ORG";
	//当前组织版本
	public static final String CUR_ORG_V = "CUR_ORG_V";
	//当前用户人员组织
	public static final String CUR_PSNORG = "CUR_PSNORG";
	//当前用户人员
	public static final String CUR_PSNDOC = "CUR_PSNDOC";
	//当前用户部门
	public static final String CUR_DEPTDOC = "CUR_DEPTDOC";
	//当前单据日期
	public static final String CUR_DATETIME = "CUR_DATETIME";
	//当前单据日期期间(当前单据日期 yyyy-MM-dd)
	public static final String CUR_TIME = "CUR_TIME";
	//当前单据日期年度(当前单据日期yyyy)
	public static final String CUR_YEAR = "CUR_YEAR";
	//当前单据日期月度(当前单据日期MM)
	public static final String CUR_MONTH = "CUR_MONTH";
	//当前单据日期年月(当前单据日期 yyyy-MM)
	public static final String CUR_YEARMONTH = "CUR_YEARMONTH";
	
}
