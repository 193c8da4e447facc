/*
 * Holder for the withdrawal rate and the balance, both doubles, with getters and setters.
 */
package com.pelbelia.common.bean;

public class WithdrawInfoBean {
    private double rate;
    private double balance;

    public double getRate() { return rate; }
    public void setRate(double v) { this.rate = v; }

    public double getBalance() { return balance; }
    public void setBalance(double v) { this.balance = v; }
}
