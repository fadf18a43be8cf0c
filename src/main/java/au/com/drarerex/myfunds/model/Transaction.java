/*
 * Mutable record of one transaction on a scheme, holding its date, NAV and amount, plus SIP
 * settings (amount, start date, frequency, cheque count) that are stored but used by none of its
 * own methods. Units are never stored. getUnits derives them as amount divided by NAV, and
 * setUnits writes back into whichever of amount or NAV the other value lets it compute.
 */
package au.com.drarerex.myfunds.model;

import au.com.drarerex.myfunds.util.Utils;

import java.math.BigDecimal;
import java.util.Date;

public class Transaction {
    private int id;
    private String type;
    private String schemeId;
    private String schemeName;
    private Date date;
    private BigDecimal nav;
    private BigDecimal amount;

    private BigDecimal sipAmount;
    private Date sipStartDate;
    private SipFrequency frequency;
    private Integer numCheques;

    public Transaction(String type, String schemeId, String schemeName) {
        // The short form sets id to -1 and leaves date, NAV and amount null, so getUnits returns
        // null until both amount and NAV are set.
        this(-1, type, schemeId, schemeName, null, null, null);
    }

    public Transaction(int id, String type, String schemeId, String schemeName, Date date, BigDecimal nav, BigDecimal amount) {
        this.id = id;
        this.type = type;
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        this.date = date;
        this.nav = nav;
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getNav() {
        return nav;
    }

    public void setNav(BigDecimal nav) {
        this.nav = nav;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Both values are needed; for example, an amount of 1000 at NAV 25 gives 40 units, rounded as
     * Utils.divide decides.
     */
    public BigDecimal getUnits() {
        if (amount != null && nav != null) {
            return Utils.divide(amount, nav);
        } else {
            return null;
        }
    }

    /**
     * NAV takes precedence. When NAV is known, the amount is recomputed, so 40 units at 25 gives
     * 1000. Only when NAV is null and the amount is set is NAV derived as amount divided by units.
     * When both are null, nothing changes.
     */
    public void setUnits(BigDecimal units) {
        if (nav != null) {
            this.amount = Utils.multiply(units, nav);
        } else if (amount != null) {
            this.nav = Utils.divide(amount, units);
        }
    }

    public BigDecimal getSipAmount() {
        return sipAmount;
    }

    public void setSipAmount(BigDecimal sipAmount) {
        this.sipAmount = sipAmount;
    }

    public Date getSipStartDate() {
        return sipStartDate;
    }

    public void setSipStartDate(Date sipStartDate) {
        this.sipStartDate = sipStartDate;
    }

    public SipFrequency getFrequency() {
        return frequency;
    }

    public void setFrequency(SipFrequency frequency) {
        this.frequency = frequency;
    }

    public Integer getNumCheques() {
        return numCheques;
    }

    public void setNumCheques(Integer numCheques) {
        this.numCheques = numCheques;
    }
}
