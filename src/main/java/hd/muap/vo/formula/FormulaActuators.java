/*
 * Recursive-descent parser that evaluates as it reads. expr handles + and -, term handles * and /,
 * and factor handles unary minus, brackets, quoted text, numbers, constants, calls and variables,
 * so * and / bind tighter and equal ranks group left to right. parseFormulas runs it with run
 * false, which collects variable names while op and calls yield null; excuteFormula runs it with
 * run true to compute the value. text, pos and run are shared instance state, so one instance
 * cannot evaluate two formulas at once, and variable values persist between calls.
 */
package hd.muap.vo.formula;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 公式执行器. 公式由数字, "字符串", 变量, 函数(参数,...), + - * / 和括号组成.
 * 变量是字母开头的词(可含 _ $ .), parseFormulas 后由 getAllVariables 列出, 用 setVariableValue 赋值,
 * 未赋值的为 null. 数字开头又不是数字的词(如 20 位主键)是常量. 函数为 COFunction 的方法(名称不分大小写)
 * 和 timer(毫秒,"动作"). 运算时空值按 0 计, 整数间的 + - * 得整数, 其余得 Double, + 有一方不是数字时连接字符串.
 */
public class FormulaActuators {

	private HashMap<String, Object> values = new HashMap<String, Object>();
	private ArrayList<String> vars = new ArrayList<String>();
	private COFunction fn = new COFunction();
	private String text;
	private int pos;
	private boolean run;

	public void parseFormulas(String formula) throws Exception {
		vars.clear();
		eval(formula, false);
	}

	public String[] getAllVariables() {
		return vars.toArray(new String[0]);
	}

	public void setVariableValue(String name, Object value) {
		values.put(name, value);
	}

	public Object excuteFormula(String formula) throws Exception {
		return eval(formula, true);
	}

	private Object eval(String formula, boolean run) throws Exception {
		text = formula;
		pos = 0;
		this.run = run;
		Object o = expr();
		// Leftover text after a complete expression, such as the ")" in "1)", is an error.
		if (peek() != 0)
			throw error();
		return o;
	}

	private Exception error() {
		return new Exception("公式错误：" + text);
	}

	private char peek() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private Object expr() throws Exception {
		Object a = term();
		// Left-associative: 10 - 2 - 3 loops twice and computes (10 - 2) - 3.
		for (char c = peek(); c == '+' || c == '-'; c = peek()) {
			pos++;
			a = op(c, a, term());
		}
		return a;
	}

	private Object term() throws Exception {
		Object a = factor();
		for (char c = peek(); c == '*' || c == '/'; c = peek()) {
			pos++;
			a = op(c, a, factor());
		}
		return a;
	}

	private Object factor() throws Exception {
		char c = peek();
		if (c == '-') {
			pos++;
			// Unary minus is 0 minus the next factor, so -2*3 is (-2)*3, and a repeated minus such
			// as --2 is accepted.
			return op(c, 0, factor());
		}
		if (c == '(') {
			pos++;
			Object o = expr();
			if (peek() != ')')
				throw error();
			pos++;
			return o;
		}
		if (c == '"') {
			// Literals have no escapes: the next quote ends the literal, so the text cannot
			// contain a quote.
			int end = text.indexOf('"', pos + 1);
			if (end < 0)
				throw error();
			String s = text.substring(pos + 1, end);
			pos = end + 1;
			return s;
		}
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_$.".indexOf(text.charAt(pos)) >= 0))
			pos++;
		String word = text.substring(start, pos);
		if (word.length() == 0)
			throw error();
		// Nine digits always fit an int; a longer digit run without a dot, such as 1234567890,
		// falls through and comes back as a String constant, as does 12ab.
		if (word.matches("\\d{1,9}"))
			return Integer.valueOf(word);
		if (word.matches("\\d*\\.\\d+|\\d+\\."))
			return Double.valueOf(word);
		if (Character.isDigit(word.charAt(0)))
			return word;
		// When not running, the arguments are still read, so variables inside calls are collected,
		// but the call yields null.
		if (peek() == '(') {
			pos++;
			ArrayList<Object> args = new ArrayList<Object>();
			if (peek() == ')') {
				pos++;
			} else {
				for (;;) {
					args.add(expr());
					c = peek();
					// Consumes the separator; at end of text the 0 is neither ")" nor ",", so an
					// unclosed call throws.
					pos++;
					if (c == ')')
						break;
					if (c != ',')
						throw error();
				}
			}
			return run ? call(word, args) : null;
		}
		// Names are recorded once, in first-seen order; an unset name reads as null.
		if (!run && !vars.contains(word))
			vars.add(word);
		return values.get(word);
	}

	private Object call(String name, ArrayList<Object> a) throws Exception {
		if ("timer".equalsIgnoreCase(name) && a.size() == 2)
			return new Timer((long) num(a.get(0)), String.valueOf(a.get(1)));
		// Takes the first declared method that matches the name case-insensitively and has the
		// same argument count; getDeclaredMethods has no fixed order, so same-name methods with
		// equal counts may resolve to either.
		for (Method m : COFunction.class.getDeclaredMethods()) {
			Class<?>[] t = m.getParameterTypes();
			if (m.getName().equalsIgnoreCase(name) && t.length == a.size()) {
				Object[] p = new Object[t.length];
				for (int i = 0; i < t.length; i++) {
					Object v = a.get(i);
					// Coerces by parameter type. double and int go through num, with null or blank
					// as 0 and "3.7" to int giving 3; Boolean comes from "Y" or "true"; non-null
					// values become String; other types get the raw value.
					if (t[i] == double.class)
						v = num(v);
					else if (t[i] == int.class)
						v = (int) num(v);
					else if (t[i] == Boolean.class && v != null && !(v instanceof Boolean))
						v = "Y".equals(v) || "true".equals(v);
					else if (t[i] == String.class && v != null)
						v = v.toString();
					p[i] = v;
				}
				try {
					return m.invoke(fn, p);
				} catch (InvocationTargetException e) {
					// Rethrows the function's own Exception unwrapped; a cause that is an Error
					// stays wrapped.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new Exception("公式函数不存在：" + name);
	}

	private Object op(char c, Object a, Object b) {
		if (!run)
			return null;
		// Text that is not numeric makes + concatenate: 1 + "a" gives "1a", and null + "a" gives
		// "a".
		if (c == '+' && !(isNum(a) && isNum(b)))
			return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
		double x = num(a), y = num(b);
		Double r = c == '+' ? fn.add(x, y) : c == '-' ? fn.minus(x, y) : c == '*' ? fn.multi(x, y) : fn.div(x, y);
		// Integer results come only from + - * on Integer or null operands: 7 * 2 is an Integer,
		// while 7 / 2 and "2" * 3 return fn's Double. intValue drops any fraction, and values
		// beyond the int range clamp to its limits.
		if (c != '/' && (a == null || a instanceof Integer) && (b == null || b instanceof Integer))
			return Integer.valueOf(r.intValue());
		return r;
	}

	private boolean isNum(Object v) {
		// Blank text counts as numeric through the empty alternative, as do -3, .5 and 4, but not
		// 1e3 or +2.
		return v == null || v instanceof Number || v.toString().trim().matches("|-?\\d*\\.?\\d+");
	}

	private double num(Object v) {
		// Null and blank read as 0; other non-numeric text throws NumberFormatException from
		// Double.parseDouble.
		if (v == null || v.toString().trim().length() == 0)
			return 0;
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return Double.parseDouble(v.toString().trim());
	}
}
