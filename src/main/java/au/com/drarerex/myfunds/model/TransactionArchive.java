/*
 * Final-field snapshot of one transaction as read back from a backup or cloud export. It carries
 * the scheme id and name, type, amount, NAV at the time of the transaction and the date, all set
 * once in the constructor.
 */
package au.com.drarerex.myfunds.model;

import java.math.BigDecimal;
import java.util.Date;

public class TransactionArchive {
    private final String schemeId;
    private final String schemeName;
    private final String type;
    private final BigDecimal amount;
    /**
     * This field may be null. The importer builds instances only when every other field is
     * present, so only the NAV can be missing.
     */
    private final BigDecimal navAtTx;
    private final Date txDate;

    public TransactionArchive(String schemeId, String schemeName, String type, BigDecimal amount, BigDecimal navAtTx, Date txDate) {
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        this.type = type;
        this.amount = amount;
        this.navAtTx = navAtTx;
        this.txDate = txDate;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getNavAtTx() {
        return navAtTx;
    }

    public Date getTxDate() {
        return txDate;
    }
}
