/*
 * Plain serializable holder of menu, function, bill type and display settings. Every field is a
 * String with a matching getter and setter, and there is no logic or validation.
 */
package hd.vo.muap.pub;

import java.io.Serializable;

//菜单- 单据类型 -模板
public class MenuVO implements Serializable {

    //菜单参数
    public String menuname;
    /**
     * Stored next to menuname, but this class does not tie the two together.
     */
    public String menucode;

    //菜单拥有按钮权限
    public String isbuttonpower;

    //功能参数
    public String funccode;

    //单据类型
    public String pk_billtype;

    //单据参数
    public String level;
    /**
     * uistyle, showstyle and secrect are stored exactly as given, and this class does not parse or
     * check them.
     */
    public String uistyle;
    public String showstyle;
    public String secrect;

    public String getMenucode() {
        return menucode;
    }

    public void setMenucode(String menucode) {
        this.menucode = menucode;
    }

    public String getMenuname() {
        return menuname;
    }

    public void setMenuname(String menuname) {
        this.menuname = menuname;
    }

    public String getIsbuttonpower() {
        return isbuttonpower;
    }

    public void setIsbuttonpower(String isbuttonpower) {
        this.isbuttonpower = isbuttonpower;
    }

    public String getFunccode() {
        return funccode;
    }

    public void setFunccode(String funccode) {
        this.funccode = funccode;
    }

    public String getPk_billtype() {
        return pk_billtype;
    }

    public void setPk_billtype(String pk_billtype) {
        this.pk_billtype = pk_billtype;
    }

    /**
     * Level is kept as text, so ordering or comparing levels as numbers requires parsing by the
     * reader.
     */
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getUistyle() {
        return uistyle;
    }

    public void setUistyle(String uistyle) {
        this.uistyle = uistyle;
    }

    public String getShowstyle() {
        return showstyle;
    }

    public void setShowstyle(String showstyle) {
        this.showstyle = showstyle;
    }

    public String getSecrect() {
        return secrect;
    }

    public void setSecrect(String secrect) {
        this.secrect = secrect;
    }
}
