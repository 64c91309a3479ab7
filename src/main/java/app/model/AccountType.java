/*
 * Three account kinds; AccountsFragment passes CUSTOMER to ArgChecks before opening the accounts
 * screen.
 */
package app.model;

public enum AccountType {
    ALL,    // 0
    CUSTOMER,    // 1
    SUPPLIER    // 2
}
