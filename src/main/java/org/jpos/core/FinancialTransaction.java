/*
 * An authorization transaction whose only difference is its tag name and an optional initial
 * action.
 */
package org.jpos.core;

public class FinancialTransaction extends AuthorizationTransaction {
    public FinancialTransaction () {
        super ();
    }
    public FinancialTransaction (String action) {
        setAction (action);
    }
    protected String getTagName() {
        return "FinancialTransaction";
    }
}
