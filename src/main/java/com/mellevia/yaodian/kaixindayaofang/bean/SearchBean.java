/*
 * Plain data holder for a search result's ids, login name and name.
 */
package com.mellevia.yaodian.kaixindayaofang.bean;

public class SearchBean {
    public String id;
    public String member_id;
    public String login_name;
    public String name;

}
