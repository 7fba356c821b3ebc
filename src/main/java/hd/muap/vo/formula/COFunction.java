/*
 * Stateless helpers for a conditional pick, double arithmetic returning a boxed Double, rounding
 * through PubTools, date shifting, integer parsing, comparisons, typed equality and a column
 * lookup that builds an SQL string. No method calls another.
 */
package hd.muap.vo.formula;

import hd.muap.itf.pub.IDBOperate;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.MOSLocator;
import hd.muap.pub.tools.PubTools;

import java.io.Serializable;
import java.util.ArrayList;

public class COFunction {

	/**
	 * flag is unboxed, so a null flag throws NullPointerException instead of choosing falseValue.
	 */
	public Object iif(Boolean flag, Object trueValue, Object falseValue){
        return flag.booleanValue() ? trueValue : falseValue;
    }

    /**
     * Java % on doubles keeps the sign of a, e.g. mod(-7, 3) gives -1.0.
     */
    public Double mod(double a,double b){
        return a % b;
    }

    public Double add(double a,double b){
        return a + b;
    }

    public Double minus(double a,double b){
        return a - b;
    }

    public Double multi(double a,double b){
        return a * b;
    }

    /**
     * A zero divisor gives 0.0 instead of Infinity or NaN, e.g. div(5, 0) gives 0.0.
     */
    public Double div(double a,double b){
        return b == 0.0 ? 0.0 : a / b;
    }

    public Double round(double a,int size){
        return PubTools.format(a, size);
    }

    public String dateAdd(String datestr,int num,String fieldchar) throws Exception {
        DateAdd ao = new DateAdd();
        return CODateFormat.getDateFormat().format(ao.dateAdd(CODateFormat.getDateFormat().parse(datestr), num, fieldchar));
    }

    public String getcolvalue(String tabname,String valname,String keyname ,String key){
        // A key wrapped in double quotes has them removed, so "A1" becomes A1.
        String sql = "select "+valname+" from "+tabname+" where "+keyname+" = '"+(key.startsWith("\"") && key.endsWith("\"") ? key.substring(1,key.length() - 1) : key)+"' and isnull(dr,0)=0 ";
        String reStr = null;
        try {
            IDBOperate bs = (IDBOperate)MOSLocator.getInstance().lookuplocal(IDBOperate.class.getName());
            // the query is not executed, so no rows are ever read
            ArrayList<Serializable> list = null;
            if(list != null && list.size() > 0 ){
                reStr = (new StringBuilder()).append(BillTools.getAttributeValue(list.get(0), valname)).toString();
            }

        } catch (Exception e) {
            // Exceptions are printed and swallowed, and the method then returns null.
            e.printStackTrace();
        }
        return reStr;
    }
    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text such as "12a".
     */
    public int parseint(String s1){
       return Integer.parseInt(s1);
    }

    public boolean bigger(double n1,double n2){
        return n1 > n2;
    }

    public boolean smaller(double n1,double n2){
        return n1 < n2;
    }

    public boolean equal(Object n1,Object n2){
        if(n1 == null || n2 ==  null ){
            return false;
        }
        if(n1 instanceof Integer){
            Integer in1 = (Integer)n1;
            // When n1 is an Integer, n2 is cast without a check, so a non-Integer n2 throws
            // ClassCastException. Types other than Integer and String compare false, e.g. two
            // equal Doubles.
            Integer in2 = (Integer)n2;
            if(in1.compareTo(in2) == 0){
                return true;
            }else {
                return false;
            }
        }else if(n1 instanceof String){
            if(n1.equals(n2)){
                return true;
            }else {
                return false;
            }
        }else{
            return false;
        }
    }


	
}
