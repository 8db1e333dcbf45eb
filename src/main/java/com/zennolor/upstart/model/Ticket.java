/*
 * Holds whether a ticket is needed, its description and its fee.
 */
package com.zennolor.upstart.model;

public class Ticket {
    public boolean needTicket;
    public String ticketDesc;
    public int ticketFee;
}
