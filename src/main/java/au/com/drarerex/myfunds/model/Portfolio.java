/*
 * Collects schemes in insertion order and classifies fund-type strings. getSchemes returns the
 * live list, so edits made by callers change this portfolio.
 */
package au.com.drarerex.myfunds.model;

import java.util.ArrayList;
import java.util.List;

public class Portfolio {

    public static final String FUND_TYPE_FUND = "FUND";
    public static final String FUND_TYPE_STOCK = "STOCK";

    private List<Scheme> schemes = new ArrayList<>();

    public List<Scheme> getSchemes() {
        return schemes;
    }

    public void addScheme(Scheme scheme) {
        this.schemes.add(scheme);
    }

    public boolean isEmpty() {
        return schemes.isEmpty();
    }

    /**
     * A null fundType gives false, because equals is called on the constant.
     */
    public static boolean isStock(String fundType) {
        return Portfolio.FUND_TYPE_STOCK.equals(fundType);
    }
}
