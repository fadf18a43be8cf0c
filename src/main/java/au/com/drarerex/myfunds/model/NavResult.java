/*
 * Holds one scheme's NAV on a given date together with a previous NAV. All fields are final, set
 * once in the constructor, read only through getters, and not checked for null.
 */
package au.com.drarerex.myfunds.model;

import java.math.BigDecimal;
import java.util.Date;

public class NavResult {
    private final String schemeId;
    private final String schemeName;
    private final BigDecimal nav;
    private final Date date;
    private final BigDecimal prevNav;

    public NavResult(String schemeId, String schemeName, BigDecimal nav, Date date, BigDecimal prevNav) {
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        this.nav = nav;
        this.date = date;
        this.prevNav = prevNav;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public BigDecimal getNav() {
        return nav;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getPrevNav() {
        return prevNav;
    }
}
