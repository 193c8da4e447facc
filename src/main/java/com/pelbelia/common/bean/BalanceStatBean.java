/*
 * Holds a balance and income summary that fastjson fills from JSON. @JSONField maps the snake_case
 * keys onto camelCase fields, and balance uses its own name as the key.
 */
package com.pelbelia.common.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class BalanceStatBean {
    /**
     * All fields are primitive doubles, so a key missing from the JSON leaves its value at 0.0
     * rather than null.
     */
    private double balance;
    @JSONField(name = "balance_get")
    private double balanceGet;
    @JSONField(name = "today_income")
    private double todayIncome;
    @JSONField(name = "yesterday_income")
    private double yesterdayIncome;
    @JSONField(name = "month_income")
    private double monthIncome;

    public double getBalance() { return balance; }
    public void setBalance(double v) { this.balance = v; }

    public double getBalanceGet() { return balanceGet; }
    public void setBalanceGet(double v) { this.balanceGet = v; }

    public double getTodayIncome() { return todayIncome; }
    public void setTodayIncome(double v) { this.todayIncome = v; }

    public double getYesterdayIncome() { return yesterdayIncome; }
    public void setYesterdayIncome(double v) { this.yesterdayIncome = v; }

    public double getMonthIncome() { return monthIncome; }
    public void setMonthIncome(double v) { this.monthIncome = v; }
}
