/*
 * Shared settings: local log table limits, database name, HTTP timeouts and two fixed strings.
 */
package com.jalrolix.savelog;

public interface Const {
    /**
     * Five days: 432,000,000 ms, small enough that the int product does not overflow.
     */
    long EXP_DATE                   = 5*24*60*60*1000;//ms
    int  MAX_ROW                    = 2000;
    int  LIMIT_ROW                  = 50;
    String USER_KPI                 = "WlC88aZUBgPkSxy7pYTWWmpb3CzRR1tapgcRLTNCoaA=";
    String PASS_KPI                 = "X0nKDJK6oY5iLpA7yTGHwZvTJDC0UbiF8KsP2qGQxO8=";
    boolean LOG                     = true;
    String DB_NAME                  = "KPI_LOG";
    int HTTP_CONNECTION_TIMEOUT     = 15000;//ms
    int HTTP_SOCKET_TIMEOUT         = 20000;//ms
}
