/*
 * Serializable list of cookie name/value pairs, filled by WebViewActivity from the cookie string
 * after each page load.
 */
package com.mellevia.yaodian.kaixindayaofang.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class WebViewBean implements Serializable{

    public ArrayList<WebViewBean.Cookie> cookies;

    /**
     * Non-static inner class, so each Cookie is created from a bean instance and is serialized
     * with it.
     */
    public class Cookie implements Serializable{
        public String cookieName;
        public String cookieValue;

    }

}
