/*
 * Plain data holder for one menu item: icon resource, name, type and unit.
 */
package com.mellevia.yaodian.kaixindayaofang.bean;

public class ItemBean {
    public int icon;
    public String itemName;
    public int type;//1基础类 2小技巧类 3测量类 4药箱类
    public String unit;
}
