/*
 * Maps each SIP frequency to the date of its n-th instalment by moving the start date forward in
 * whole months or weeks through Utils.
 */
package au.com.drarerex.myfunds.model;

import au.com.drarerex.myfunds.util.Utils;

import java.util.Date;

public enum SipFrequency {
    
    Quarterly {
        @Override
        public Date getTransactionDate(Date startDate, int n) {
            // Three months per instalment: n = 2 lands six months after startDate.
            return Utils.addMonths(startDate, 3 * n);
        }
    }, 
    
    Monthly {
        @Override
        public Date getTransactionDate(Date startDate, int n) {
            return Utils.addMonths(startDate, n);
        }
    }, 
    
    Fortnightly {
        @Override
        public Date getTransactionDate(Date startDate, int n) {
            // Two weeks per instalment: n = 3 lands six weeks after startDate.
            return Utils.addWeeks(startDate, 2 * n);
        }
    }, 
    
    Weekly {
        @Override
        public Date getTransactionDate(Date startDate, int n) {
            return Utils.addWeeks(startDate, n);
        }
    };

    public abstract Date getTransactionDate(Date startDate, int n);
}
