/*
 * Holds one holding as a plain mutable bean: each value field starts null and changes only through
 * its setter, and nothing is computed here. Figures such as the day change, its percentage, the
 * average NAV and the totals are set from outside. The class does not derive them from the latest
 * and previous NAV or from the transactions it holds. The transaction list is the one piece of
 * state built in, and it is handed out directly rather than as a copy.
 */
package au.com.drarerex.myfunds.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fund or stock in the portfolio with its latest NAV, day change, chart and transactions. The
 * totals and average NAV cover only the transactions that have a NAV.
 */
public class Scheme {
    private String schemeId;
    private String schemeName;
    private String type;
    private BigDecimal latestNav;
    private Date latestNavDate;
    private BigDecimal previousNav;
    /**
     * Stored as given; nothing here checks that it equals latestNav minus previousNav.
     */
    private BigDecimal navDayChange;
    private BigDecimal navDayChangePercent;
    /**
     * Kept as a string exactly as the setter received it; this class neither parses nor validates
     * it.
     */
    private String chartData;
    private Date chartLastUpdatedDate;
    /**
     * Set from outside like the totals, so it reflects whatever the last caller worked out, not
     * the current list.
     */
    private BigDecimal avgNav;
    private BigDecimal totalAmount;
    private BigDecimal totalUnits;
    /**
     * Final and created empty, so the list is never null and has no setter; addTransaction and
     * getTransactions both work on this same instance.
     */
    private final List<Transaction> transactions = new ArrayList<>();

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getLatestNav() {
        return latestNav;
    }

    public void setLatestNav(BigDecimal latestNav) {
        this.latestNav = latestNav;
    }

    public Date getLatestNavDate() {
        return latestNavDate;
    }

    public void setLatestNavDate(Date latestNavDate) {
        this.latestNavDate = latestNavDate;
    }

    public BigDecimal getPreviousNav() {
        return previousNav;
    }

    public void setPreviousNav(BigDecimal previousNav) {
        this.previousNav = previousNav;
    }

    public BigDecimal getNavDayChange() {
        return navDayChange;
    }

    public void setNavDayChange(BigDecimal navDayChange) {
        this.navDayChange = navDayChange;
    }

    public BigDecimal getNavDayChangePercent() {
        return navDayChangePercent;
    }

    public void setNavDayChangePercent(BigDecimal navDayChangePercent) {
        this.navDayChangePercent = navDayChangePercent;
    }

    public String getChartData() {
        return chartData;
    }

    public void setChartData(String chartData) {
        this.chartData = chartData;
    }

    public Date getChartLastUpdatedDate() {
        return chartLastUpdatedDate;
    }

    public void setChartLastUpdatedDate(Date chartLastUpdatedDate) {
        this.chartLastUpdatedDate = chartLastUpdatedDate;
    }

    public BigDecimal getAvgNav() {
        return avgNav;
    }

    public void setAvgNav(BigDecimal avgNav) {
        this.avgNav = avgNav;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalUnits() {
        return totalUnits;
    }

    public void setTotalUnits(BigDecimal totalUnits) {
        this.totalUnits = totalUnits;
    }

    /**
     * Returns the live list, so a caller's add, remove or sort changes this scheme directly.
     */
    public List<Transaction> getTransactions() {
        return transactions;
    }

    /**
     * Appends without changing avgNav, totalAmount or totalUnits. Those keep their last set values
     * until a caller sets them again. Adding the same transaction twice stores it twice.
     */
    public void addTransaction(Transaction transaction) {
        transactions.add(transaction);
    }
}
